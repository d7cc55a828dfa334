package com.evralin.lb2m.menu;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.evralin.lb2m.R;
import com.evralin.lb2m.helper_classes.Global;
import com.evralin.lb2m.helper_classes.Parameter;
import com.evralin.lb2m.opengles.LB2M_Activity;

import java.lang.reflect.Array;
import java.util.LinkedList;
import java.util.StringTokenizer;

/**
 * Form for the boundary conditions of the four domain sides. Each side has an inflow and an
 * outflow field. On start the text is parsed into grid cell indices, which are stored in
 * Global.Parameter as wall, inflow and outflow lists. Together the sides number their cells
 * clockwise around the domain.
 */
public class BC_Settings extends Activity {

    /**
     * Background of the first field, captured before any highlighting. It is reused to clear the
     * red marking on every field.
     */
    Drawable default_et_bg;
    /**
     * Set by start_lb2m and false while any field fails its format check.
     */
    boolean valid = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_bc_settings);

        default_et_bg = findViewById(R.id.i_t_cells).getBackground();
        // Enum names are lowercase while the spinner labels are capitalised, so this switch and
        // the one in onBackPressed map between the two. The positions 0 to 3 must follow the order
        // of the spinner entries.
        String tmp_scenario = Global.Parameter.getScenario().name();

        switch (tmp_scenario) {
            case "cavity":
                ( (Spinner)findViewById(R.id.scenario) ).setSelection(0);
                break;

            case "windtunnel":
                ( (Spinner)findViewById(R.id.scenario) ).setSelection(1);
                break;

            case "tFlow":
                ( (Spinner)findViewById(R.id.scenario) ).setSelection(2);
                break;

            case "reset":
                ( (Spinner)findViewById(R.id.scenario) ).setSelection(3);
                break;
        }

        // Runs after the selection so the fields show the defaults of the restored scenario. Any
        // other enum name leaves the spinner at its layout default.
        configureScenario();
    }

    @Override
    public void onBackPressed() {
        // The scenario and the raw field text are stored without a format check; only start_lb2m
        // validates them and builds the cell lists.
        String scenario = ((Spinner) findViewById(R.id.scenario)).getSelectedItem().toString();

        switch (scenario) {
            case "Cavity":
                Global.Parameter.setScenario(Parameter.Scenario.cavity);
                break;

            case "Windtunnel":
                Global.Parameter.setScenario(Parameter.Scenario.windtunnel);
                break;

            case "T-Flow":
                Global.Parameter.setScenario(Parameter.Scenario.tFlow);
                break;

            case "Reset":
                Global.Parameter.setScenario(Parameter.Scenario.reset);
                break;
        }

        saveSettings();
        finish();
    }

    /**
     * Saves all entries of the boundary condition form
     * to the storage class
     */
    public void saveSettings() {
        // Stores the raw text of each field, not parsed cells.
        Global.Parameter.setTmp_top_inflow( ((EditText) findViewById(R.id.i_t_cells)).getText().toString() );
        Global.Parameter.setTmp_bot_inflow( ((EditText) findViewById(R.id.i_b_cells)).getText().toString() );
        Global.Parameter.setTmp_left_inflow( ((EditText) findViewById(R.id.i_l_cells)).getText().toString() );
        Global.Parameter.setTmp_right_inflow( ((EditText) findViewById(R.id.i_r_cells)).getText().toString() );

        Global.Parameter.setTmp_top_outflow( ((EditText) findViewById(R.id.o_t_cells)).getText().toString() );
        Global.Parameter.setTmp_bot_outflow( ((EditText) findViewById(R.id.o_b_cells)).getText().toString() );
        Global.Parameter.setTmp_left_outflow( ((EditText) findViewById(R.id.o_l_cells)).getText().toString() );
        Global.Parameter.setTmp_right_outflow( ((EditText) findViewById(R.id.o_r_cells)).getText().toString() );
    }

    /**
     * Is called when Button "Load"
     * is pressed. Fills the entries
     * depending on the selected scenario
     * @param v - reference to Button "Load"
     */
    public void load_scenario(View v) {
        configureScenario();
    }

    /**
     * Configuration for scenario
     * given in Spinner with ID scenario
     */
    public void configureScenario() {
        // The default sections below are derived from the grid size, and corner cells (index 0 and
        // n-1) are left out of every side.
        String scenario = ((Spinner) findViewById(R.id.scenario)).getSelectedItem().toString();
        // An empty label shows the error and leaves the fields as they are.
        if (scenario.isEmpty()) {
            findViewById(R.id.error_scenario).setVisibility(View.VISIBLE);
        } else {
            int x = Global.Parameter.getNum_x();
            int y = Global.Parameter.getNum_y();

            findViewById(R.id.error_scenario).setVisibility(View.INVISIBLE);
            switch (scenario) {
                // Top inflow over all non-corner cells, which is the largest range fillTop
                // accepts. With num_x = 64 the text is "1-62(0.03,0.0)".
                case "Cavity":
                    ((EditText) findViewById(R.id.i_t_cells)).setText("1-" + (x - 2) + "(0.03,0.0)");
                    ((EditText) findViewById(R.id.o_t_cells)).setText("");
                    ((EditText) findViewById(R.id.i_r_cells)).setText("");
                    ((EditText) findViewById(R.id.o_r_cells)).setText("");
                    ((EditText) findViewById(R.id.i_b_cells)).setText("");
                    ((EditText) findViewById(R.id.o_b_cells)).setText("");
                    ((EditText) findViewById(R.id.i_l_cells)).setText("");
                    ((EditText) findViewById(R.id.o_l_cells)).setText("");
                    break;

                // Inflow over the whole left side and outflow over the whole right side. With
                // num_y = 50 both ranges are "1-48".
                case "Windtunnel":
                    ((EditText) findViewById(R.id.i_t_cells)).setText("");
                    ((EditText) findViewById(R.id.o_t_cells)).setText("");
                    ((EditText) findViewById(R.id.i_b_cells)).setText("");
                    ((EditText) findViewById(R.id.o_b_cells)).setText("");
                    ((EditText) findViewById(R.id.i_r_cells)).setText("");
                    ((EditText) findViewById(R.id.o_l_cells)).setText("");
                    ((EditText) findViewById(R.id.i_l_cells)).setText("1-" + (y-2) + "(0.03,0.0)");
                    ((EditText) findViewById(R.id.o_r_cells)).setText("1-" + (y-2));
                    break;

                // Worked values for num_x = 50 and num_y = 30: bottom inflow "15-35(0.00,-0.03)",
                // right outflow "1-10", left outflow "18-28". With num_x below 23 the bottom range
                // is either rejected by validation or skipped by fillBottom.
                case "T-Flow":
                    ((EditText) findViewById(R.id.i_t_cells)).setText("");
                    ((EditText) findViewById(R.id.o_t_cells)).setText("");
                    ((EditText) findViewById(R.id.i_b_cells)).setText(x/2-10+"-"+(x/2+10)+"(0.00,-0.03)");
                    ((EditText) findViewById(R.id.o_b_cells)).setText("");
                    ((EditText) findViewById(R.id.i_r_cells)).setText("");
                    ((EditText) findViewById(R.id.o_r_cells)).setText("1-"+(y/3));
                    ((EditText) findViewById(R.id.i_l_cells)).setText("");
                    ((EditText) findViewById(R.id.o_l_cells)).setText((y-2-y/3)+"-"+(y-2));
                    break;

                case "Reset":
                    ((EditText) findViewById(R.id.i_t_cells)).setText("");
                    ((EditText) findViewById(R.id.o_t_cells)).setText("");
                    ((EditText) findViewById(R.id.i_b_cells)).setText("");
                    ((EditText) findViewById(R.id.o_b_cells)).setText("");
                    ((EditText) findViewById(R.id.i_r_cells)).setText("");
                    ((EditText) findViewById(R.id.o_r_cells)).setText("");
                    ((EditText) findViewById(R.id.i_l_cells)).setText("");
                    ((EditText) findViewById(R.id.o_l_cells)).setText("");
                    break;

                // This text fails both format checks, so start_lb2m stays on this screen until the
                // fields are edited.
                default:
                    ((EditText) findViewById(R.id.i_t_cells)).setText("Not Supported yet!");
                    ((EditText) findViewById(R.id.o_t_cells)).setText("Not Supported yet!");
                    ((EditText) findViewById(R.id.i_l_cells)).setText("Not Supported yet!");
                    ((EditText) findViewById(R.id.o_l_cells)).setText("Not Supported yet!");
                    ((EditText) findViewById(R.id.i_b_cells)).setText("Not Supported yet!");
                    ((EditText) findViewById(R.id.o_b_cells)).setText("Not Supported yet!");
                    ((EditText) findViewById(R.id.i_r_cells)).setText("Not Supported yet!");
                    ((EditText) findViewById(R.id.o_r_cells)).setText("Not Supported yet!");
                    break;
            }
        }
    }

    /**
     * Is called when one of the "START" Buttons is clicked
     * and stores all values to the storage class, processes them
     * and then hands over to the LB2M activity or the server settings
     * @param v - references to the "START" Button (either with id start_lb2m or start_lb2m_server)
     */
    public void start_lb2m(View v) {
        String[][] strings_top_inflow;
        String[][] strings_top_outflow;
        String[][] strings_bottom_inflow;
        String[][] strings_bottom_outflow;
        String[][] strings_left_inflow;
        String[][] strings_left_outflow;
        String[][] strings_right_inflow;
        String[][] strings_right_outflow;

        String top_inflow = ((EditText) findViewById(R.id.i_t_cells)).getText().toString();
        String top_outflow = ((EditText) findViewById(R.id.o_t_cells)).getText().toString();
        String right_inflow = ((EditText) findViewById(R.id.i_r_cells)).getText().toString();
        String right_outflow = ((EditText) findViewById(R.id.o_r_cells)).getText().toString();
        String bottom_inflow = ((EditText) findViewById(R.id.i_b_cells)).getText().toString();
        String bottom_outflow = ((EditText) findViewById(R.id.o_b_cells)).getText().toString();
        String left_inflow = ((EditText) findViewById(R.id.i_l_cells)).getText().toString();
        String left_outflow = ((EditText) findViewById(R.id.o_l_cells)).getText().toString();

        // Hidden first; each failing check below shows it again.
        findViewById(R.id.bc_error).setVisibility(View.INVISIBLE);
        // The &= operator does not short-circuit, so every field is checked and highlighted, not
        // only the first bad one.
        valid = true;
        valid &= validInflow(R.id.i_t_cells, top_inflow);
        valid &= validInflow(R.id.i_r_cells, right_inflow);
        valid &= validInflow(R.id.i_b_cells, bottom_inflow);
        valid &= validInflow(R.id.i_l_cells, left_inflow);

        valid &= validOutflow(R.id.o_t_cells, top_outflow);
        valid &= validOutflow(R.id.o_r_cells, right_outflow);
        valid &= validOutflow(R.id.o_b_cells, bottom_outflow);
        valid &= validOutflow(R.id.o_l_cells, left_outflow);


        // The split methods assume the validated format, so they are only reached when all eight
        // fields passed.
        if (valid) {
            strings_top_inflow = splitInflow(top_inflow);
            strings_top_outflow = splitOutflow(top_outflow);
            strings_bottom_inflow = splitInflow(bottom_inflow);
            strings_bottom_outflow = splitOutflow(bottom_outflow);
            strings_left_inflow = splitInflow(left_inflow);
            strings_left_outflow = splitOutflow(left_outflow);
            strings_right_inflow = splitInflow(right_inflow);
            strings_right_outflow = splitOutflow(right_outflow);

            // Each side builds its own lists, so the order of these calls does not matter.
            fillTop(strings_top_inflow, strings_top_outflow);
            fillBottom(strings_bottom_inflow, strings_bottom_outflow);
            fillLeft(strings_left_inflow, strings_left_outflow);
            fillRight(strings_right_inflow, strings_right_outflow);

            saveSettings();

            // Both START buttons share this handler; any other view id throws.
            switch (v.getId()) {
                case R.id.start_lb2m:
                    Intent intent = new Intent(this, LB2M_Activity.class);
                    startActivity(intent);
                    break;

                case R.id.start_lb2m_server:
                    Intent intent_server_settings = new Intent(this, Server_Settings.class);
                    startActivity(intent_server_settings);
                    break;

                default:
                    throw new RuntimeException("Unknow button ID");
            }
        }
    }




    /**
     * Left side cells are numbered from the bottom: section cell j is grid index (num_y-1-j)*num_x
     * in column 0. With num_x = 10 and num_y = 8, cell 1 is index 60 and cell 6 is index 10. Cells
     * 1..num_y-2 start as wall. Outflow sections are applied first and inflow sections last, so
     * inflow takes a cell from either list.
     */
    private void fillLeft(String[][] inflow, String[][] outflow) {
        LinkedList<Integer> left_wall = new LinkedList<>();
        LinkedList<Integer> left_inflow = new LinkedList<>();
        LinkedList<Integer> left_outflow = new LinkedList<>();
        LinkedList<Float[]> left_inflow_seg_velo = new LinkedList<>();

        int seg_start;
        int seg_end;
        Float[] seg_velo;
        int num_x = Global.Parameter.getNum_x();
        int num_y = Global.Parameter.getNum_y();

        for (int i=1; i<Global.Parameter.getNum_y()-1; i++) {
            left_wall.add((num_y - 1 - i)*num_x);
        }

        for (String[] anOutflow : outflow) {
            seg_start = Integer.parseInt(anOutflow[0]);
            seg_end = Integer.parseInt(anOutflow[1]);

            // A section is used only when it lies inside 1..num_y-2; otherwise its cells are
            // skipped without error. A start greater than the end adds nothing.
            if (seg_start > 0 && seg_end < Global.Parameter.getNum_y() - 1) {
                for (int j = seg_start; j <= seg_end; j++) {
                    // indexOf returns an int, so remove(int) drops by position rather than by
                    // value. A cell already taken by an earlier, overlapping outflow section is no
                    // longer in the wall list and stays in the outflow list once.
                    if (left_wall.contains((num_y-1-j)*num_x)) {
                        left_wall.remove(left_wall.indexOf((num_y-1-j)*num_x));
                        left_outflow.add((num_y-1-j)*num_x);
                    }
                }
            }
        }

        for (String[] anInflow : inflow) {
            seg_start = Integer.parseInt(anInflow[0]);
            seg_end = Integer.parseInt(anInflow[1]);
            seg_velo = new Float[2];
            seg_velo[0] = Float.parseFloat(anInflow[2]);
            seg_velo[1] = Float.parseFloat(anInflow[3]);

            // Appended before the range check, so the velocity list has one entry per inflow
            // section even when that section's cells are skipped.
            left_inflow_seg_velo.add(seg_velo);

            if (seg_start > 0 && seg_end < Global.Parameter.getNum_y()-1) {
                for (int j=seg_start; j<=seg_end; j++) {
                    // Inflow overrides the other lists: the cell is taken from the wall, or from
                    // the outflow list if an outflow section claimed it. A cell covered by two
                    // inflow sections is added to the inflow list twice.
                    if (left_wall.contains((num_y-1-j)*num_x)) {
                        left_wall.remove(left_wall.indexOf((num_y-1-j)*num_x));
                    } else {
                        if (left_outflow.contains((num_y - 1 - j)*num_x)) {
                            left_outflow.remove(left_outflow.indexOf((num_y-1-j)*num_x));
                        }
                    }
                    left_inflow.add((num_y - 1 - j)*num_x);
                }
            }
        }

        Global.Parameter.setLeft_wall(left_wall);
        Global.Parameter.setLeft_inflow(left_inflow);
        Global.Parameter.setLeft_inflow_velo(left_inflow_seg_velo);
        Global.Parameter.setLeft_outflow(left_outflow);
    }

    /**
     * Processes all Strings and write them into
     * a Linked list which is stored to the
     * storage class afterwards
     * @param inflow   - Strings representing the inflow section on the right side
     * @param outflow  - Strings representing the outflow section on the right side
     */
    private void fillRight(String[][] inflow, String[][] outflow)    {
        LinkedList<Integer> right_wall = new LinkedList<>();
        LinkedList<Integer> right_inflow = new LinkedList<>();
        LinkedList<Integer> right_outflow = new LinkedList<>();
        LinkedList<Float[]> right_inflow_seg_velo = new LinkedList<>();

        int seg_start;
        int seg_end;
        Float[] seg_velo;
        int num_x = Global.Parameter.getNum_x();

        // Right side cells run from the top: cell j is grid index (num_x-1)+j*num_x. With num_x =
        // 10, cell 1 is 19 and cell 3 is 39.
        for (int i=1; i<Global.Parameter.getNum_y()-1; i++) {
            right_wall.add((num_x - 1)+i*num_x);
        }

        for (String[] anOutflow : outflow) {
            seg_start = Integer.parseInt(anOutflow[0]);
            seg_end = Integer.parseInt(anOutflow[1]);

            // Same range check, removal rule and inflow override as in fillLeft.
            if (seg_start > 0 && seg_end < Global.Parameter.getNum_y() - 1) {
                for (int j = seg_start; j <= seg_end; j++) {
                    if (right_wall.contains((num_x-1)+j*num_x)) {
                        right_wall.remove(right_wall.indexOf((num_x-1)+j*num_x));
                        right_outflow.add((num_x - 1)+j*num_x);
                    }
                }
            }
        }

        for (String[] anInflow : inflow) {
            seg_start = Integer.parseInt(anInflow[0]);
            seg_end = Integer.parseInt(anInflow[1]);
            seg_velo = new Float[2];
            seg_velo[0] = Float.parseFloat(anInflow[2]);
            seg_velo[1] = Float.parseFloat(anInflow[3]);

            right_inflow_seg_velo.add(seg_velo);

            if (seg_start > 0 && seg_end < Global.Parameter.getNum_y()-1) {
                for (int j=seg_start; j<=seg_end; j++) {
                    if (right_wall.contains((num_x - 1) + j * num_x)) {
                        right_wall.remove(right_wall.indexOf((num_x - 1) + j * num_x));
                    } else {
                        if (right_outflow.contains((num_x - 1) + j * num_x)) {
                            right_outflow.remove(right_outflow.indexOf((num_x - 1) + j * num_x));
                        }
                    }
                    right_inflow.add((num_x - 1)+j*num_x);
                }
            }
        }

        Global.Parameter.setRight_wall(right_wall);
        Global.Parameter.setRight_inflow(right_inflow);
        Global.Parameter.setRight_inflow_velo(right_inflow_seg_velo);
        Global.Parameter.setRight_outflow(right_outflow);
    }


    /**
     * Processes all Strings and write them into
     * a Linked list which is stored to the
     * storage class afterwards
     * @param inflow   - Strings representing the inflow section on the bottom
     * @param outflow  - Strings representing the outflow section on the bottom
     */
    private void fillBottom(String[][] inflow, String[][] outflow) {
        LinkedList<Integer> bottom_wall = new LinkedList<>();
        LinkedList<Integer> bottom_inflow = new LinkedList<>();
        LinkedList<Integer> bottom_outflow = new LinkedList<>();
        LinkedList<Float[]> bottom_inflow_seg_velo = new LinkedList<>();

        int seg_start;
        int seg_end;
        Float[] seg_velo;
        int num_x = Global.Parameter.getNum_x();
        int num_y = Global.Parameter.getNum_y();

        // Bottom cells run from the right: cell j is num_x*num_y-1-j. With num_x = 10 and num_y =
        // 8, cell 1 is 78 and cell 8 is 71. The valid range here is 1..num_x-2.
        for (int i=1; i<Global.Parameter.getNum_x()-1; i++) {
            bottom_wall.add(num_x * num_y - 1 - i);
        }

        for (String[] anOutflow : outflow) {
            seg_start = Integer.parseInt(anOutflow[0]);
            seg_end = Integer.parseInt(anOutflow[1]);

            // Same range check, removal rule and inflow override as in fillLeft.
            if (seg_start > 0 && seg_end < Global.Parameter.getNum_x() - 1) {
                for (int j = seg_start; j <= seg_end; j++) {
                    if (bottom_wall.contains(num_x * num_y - 1 - j)) {
                        bottom_wall.remove(bottom_wall.indexOf(num_x * num_y - 1 - j));
                        bottom_outflow.add(num_x * num_y - 1 - j);
                    }
                }
            }
        }

        for (String[] anInflow : inflow) {
            seg_start = Integer.parseInt(anInflow[0]);
            seg_end = Integer.parseInt(anInflow[1]);
            seg_velo = new Float[2];
            seg_velo[0] = Float.parseFloat(anInflow[2]);
            seg_velo[1] = Float.parseFloat(anInflow[3]);

            bottom_inflow_seg_velo.add(seg_velo);

            if (seg_start > 0 && seg_end < Global.Parameter.getNum_x()-1) {
                for (int j=seg_start; j<=seg_end; j++) {
                    if (bottom_wall.contains(num_x * num_y - 1 - j)) {
                        bottom_wall.remove(bottom_wall.indexOf(num_x * num_y - 1 - j));
                    } else {
                        if (bottom_outflow.contains(num_x * num_y - 1 - j)) {
                            bottom_outflow.remove(bottom_outflow.indexOf(num_x *num_y - 1 - j));
                        }
                    }
                    bottom_inflow.add(num_x * num_y - 1 - j);
                }
            }
        }
        Global.Parameter.setBottom_wall(bottom_wall);
        Global.Parameter.setBottom_inflow(bottom_inflow);
        Global.Parameter.setBottom_inflow_velo(bottom_inflow_seg_velo);
        Global.Parameter.setBottom_outflow(bottom_outflow);
    }


    /**
     * Processes all Strings and write them into
     * a Linked list which is stored to the
     * storage class afterwards
     * @param inflow   - Strings representing the inflow section on the top
     * @param outflow  - Strings representing the outflow section on the top
     */
    private void fillTop(String[][] inflow, String[][] outflow) {
        LinkedList<Integer> top_wall = new LinkedList<>();
        LinkedList<Integer> top_inflow = new LinkedList<>();
        LinkedList<Integer> top_outflow = new LinkedList<>();
        LinkedList<Float[]> top_inflow_seg_velo = new LinkedList<>();

        int seg_start;
        int seg_end;
        Float[] seg_velo;

        // Top cells are row 0, so section cell j is grid index j.
        for (int i=1; i<Global.Parameter.getNum_x()-1; i++) {
            top_wall.add(i);
        }

        for (String[] anOutflow : outflow) {
            seg_start = Integer.parseInt(anOutflow[0]);
            seg_end = Integer.parseInt(anOutflow[1]);

            // Same range check, removal rule and inflow override as in fillLeft.
            if (seg_start > 0 && seg_end < Global.Parameter.getNum_x() - 1) {
                for (int j = seg_start; j <= seg_end; j++) {
                    if (top_wall.contains(j)) {
                        top_wall.remove(top_wall.indexOf(j));
                        top_outflow.add(j);
                    }
                }
            }
        }

        for (String[] anInflow : inflow) {
            seg_start = Integer.parseInt(anInflow[0]);
            seg_end = Integer.parseInt(anInflow[1]);
            seg_velo = new Float[2];
            seg_velo[0] = Float.parseFloat(anInflow[2]);
            seg_velo[1] = Float.parseFloat(anInflow[3]);

            top_inflow_seg_velo.add(seg_velo);

            if (seg_start > 0 && seg_end < Global.Parameter.getNum_x()-1) {
                for (int j=seg_start; j<=seg_end; j++) {
                    if (top_wall.contains(j)) {
                        top_wall.remove(top_wall.indexOf(j));
                    } else {
                        if (top_outflow.contains(j)) {
                            top_outflow.remove(top_outflow.indexOf(j));
                        }
                    }
                    top_inflow.add(j);
                }
            }
        }
        Global.Parameter.setTop_wall(top_wall);
        Global.Parameter.setTop_outflow(top_outflow);
        Global.Parameter.setTop_inflow(top_inflow);
        Global.Parameter.setTop_inflow_velo(top_inflow_seg_velo);
    }

    /**
     * Extracts data from a specific outflow String. This String has to have the following
     * form:
     * (numCell)-(numCell)
     * To concatenate multiple sections, separate them by a comma.
     *
     * @param text String to be extracted
     * @return splitted_text 2-dim array String, structured in sections and their start and end cell
     */
    private String[][] splitOutflow(String text) {
        String[][] splitted_text;
        int[] sizes = new int[2];
        int counter = 0;

        //Remove {' ', '\t', '\n'}
        String tmp = text.replace(" ", "");
        tmp = tmp.replace("\t", "");
        tmp = tmp.replace("\n", "");

        // Empty text gives zero tokens and a 0x2 array. "3-7,10-12" becomes {"3","7"} and
        // {"10","12"}. The first '-' splits each token, which is enough because the format allows
        // no signs.
        StringTokenizer st = new StringTokenizer(tmp, ",",false);
        sizes[0] = st.countTokens();
        sizes[1] = 2;
        // Array.newInstance with a dimension array builds a rectangular
        // String[sizes[0]][sizes[1]].
        splitted_text = (String[][]) Array.newInstance(String.class, sizes);

        while (st.hasMoreTokens()) {
            tmp = st.nextToken();
            splitted_text[counter][0] = tmp.substring(0, tmp.indexOf("-"));
            splitted_text[counter][1] = tmp.substring(tmp.indexOf("-") + 1);
            counter++;
        }

        return splitted_text;
    }


    /**
     * Extracts data from a specific inflow String. This String has to have the following
     * form:
     * (numCell)-(numCell)(floatvalue,floatvalue)
     * To concatenate multiple sections, separate them by a comma.
     *
     * @param text String to be extracted
     * @return splitted_text 2-dim array String, structured in sections and their start cell, end cell and velocities
     */
    private String[][] splitInflow(String text) {
        String cell_text;
        String velo_text;
        String[] tmp_array;
        String[][] splitted_text;

        int[] sizes = new int[2];

        //Remove {' ', '\t', '\n'}
        String tmp = text.replace(" ", "");
        tmp = tmp.replace("\t", "");
        tmp = tmp.replace("\n", "");

        // Empty text gives a 0x0 array, so the fill loops add no cells or velocities.
        if (tmp.isEmpty()) {
            sizes[0] = 0;
            sizes[1] = 0;
            splitted_text = (String[][]) Array.newInstance(String.class, sizes);
        } else {
            // After dropping the final ')' the sections are split on "),". For example,
            // "1-5(0.1,0.0),7-9(0.0,-0.2)" gives "1-5(0.1,0.0" and "7-9(0.0,-0.2", which become
            // {"1","5","0.1","0.0"} and {"7","9","0.0","-0.2"}.
            tmp = tmp.substring(0, tmp.length() - 1); //Remove last ')'
            tmp_array = tmp.split("[)][,]");
            sizes[0] = tmp_array.length;
            sizes[1] = 4;
            splitted_text = (String[][]) Array.newInstance(String.class, sizes);

            for (int i=0; i<tmp_array.length; i++) {
                cell_text = tmp_array[i].substring(0,tmp_array[i].indexOf("("));
                velo_text = tmp_array[i].substring(tmp_array[i].indexOf("(")+1);

                // Cell numbers carry no sign, so the first '-' is the range separator. A negative
                // velocity's sign sits after the '(' and stays in velo_text.
                splitted_text[i][0] = cell_text.substring(0,cell_text.indexOf("-"));
                splitted_text[i][1] = cell_text.substring(cell_text.indexOf("-")+1);

                splitted_text[i][2] = velo_text.substring(0,velo_text.indexOf(","));
                splitted_text[i][3] = velo_text.substring(velo_text.indexOf(",")+1);
            }
        }
        return splitted_text;
    }


    /**
     * Checks for empty string or a valid format according to validInflowInput(text).
     * And marks the entry as invalid.
     * @param id - id of the entry to be marked as invalid (red highlighted)
     * @param text - text to be checked
     * @return true if the text is valid
     */
    private boolean validInflow(int id, String text) {
        boolean result = false;

        //Reset background and Errors
        findViewById(id).setBackground(default_et_bg);

        // A field that passes keeps the default background restored above, which clears red from
        // an earlier attempt.
        if (!validInflowInput(text)) {
            findViewById(id).setBackgroundColor(Color.RED);
            findViewById(R.id.bc_error).setVisibility(View.VISIBLE);
        } else {
            result = true;
        }

        return result;
    }




    /**
     * Checks for empty string or a valid format according to validOutflowInput(text).
     * And marks the entry as invalid.
     * @param id - id of the entry to be marked as invalid (red highlighted)
     * @param text - text to be checked
     * @return true if the text is valid
     */
    private boolean validOutflow(int id, String text) {
        boolean result = false;

        //Reset background and Errors
        findViewById(id).setBackground(default_et_bg);

        if (!validOutflowInput(text)) {
            findViewById(id).setBackgroundColor(Color.RED);
            findViewById(R.id.bc_error).setVisibility(View.VISIBLE);
        } else {
            result = true;
        }

        return result;
    }



    /**
     * Checks the Outflow section on a correct format and allowed values.
     * Empty string allowed
     * @param text - text to be checked
     * @return true if the text is empty or has a valid format
     */
    private boolean validOutflowInput(String text) {
        boolean result = false;
        String tmp = text.replace(" ", "");
        tmp = tmp.replace("\t", "");
        tmp = tmp.replace("\n", "");

        if (tmp.isEmpty()){ //Empty input is allowed --> user deactivates this boundary
            result = true;  //Valid entry
        } else { //Nonempty input required format
            // Accepts one "a-b" section, or several joined by commas with no trailing comma and no
            // sign on the numbers.
            if (tmp.matches("(^\\d\\d*[-]\\d\\d*$)|^(\\d\\d*[-]\\d\\d*[,])(\\d\\d*[-]\\d\\d*[,])*(\\d\\d*[-]\\d\\d*)$")) {
                result = true;
            } else {
                //invalid
                result = false;
            }
        }


        return result;
    }


    /**
     * Checks the Inflow section on a correct format and allowed values.
     * Empty string allowed
     * @param text - text to be checked
     * @return true if the text is empty or has a valid format
     */
    private boolean validInflowInput(String text) {
        boolean result = false;
        String tmp = text.replace(" ", "");
        tmp = tmp.replace("\t", "");
        tmp = tmp.replace("\n", "");

        if (tmp.isEmpty()){ //Empty input is allowed --> user deactivates this boundary
            result = true;  //Valid entry
        } else { //Nonempty input should match specific expression
            // A single section needs digits on both sides of each decimal point and allows '-'
            // only before a velocity; the second pattern covers two or more sections joined by
            // commas. Velocities without a point, such as "1", are rejected.
            if (tmp.matches("^(\\d\\d*[-]\\d\\d*[(][-]?\\d\\d*[.]\\d\\d*[,][-]?\\d\\d*[.]\\d\\d*[)])$")) {
                //valid
                result = true;
            } else if (tmp.matches("^(\\d\\d*[-]\\d\\d*[(][-]?\\d*[.]\\d*[,][-]?\\d*[.]\\d*[)][,])(\\d\\d*[-]\\d\\d*[(][-]?\\d*[.]\\d*[,][-]?\\d*[.]\\d*[)][,])*(\\d\\d*[-]\\d\\d*[(][-]?\\d*[.]\\d*[,][-]?\\d*[.]\\d*[)])$")) {
                //valid
                result = true;
            } else {
                //invalid
                result = false;
            }
        }
        return result;
    }

}
