/*
 * Robolectric tests of the BC_Settings form, which has eight text fields: inflow and outflow for
 * each side. Each test opens the form on a grid set in setUp, types into the fields, and presses
 * Load, Start or Back. It then checks the text left in the fields, the error marker, the lists
 * built on Global.Parameter, or the next started intent. The last test uses a 10-by-8 grid to
 * trace how section numbers turn into cell indices on each side.
 */
package com.evralin.lb2m.menu;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.evralin.lb2m.R;
import com.evralin.lb2m.TestHost;
import com.evralin.lb2m.helper_classes.Global;
import com.evralin.lb2m.helper_classes.Parameter;
import com.evralin.lb2m.opengles.LB2M_Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The boundary condition form, and the parsing and fill rules behind it.
 */
@RunWith(RobolectricTestRunner.class)
public class BC_SettingsTest
{
    /**
     * The order is inflow then outflow for top, right, bottom and left; fill arguments and
     * expected rows follow it.
     */
    private static final int[] FIELDS = {R.id.i_t_cells, R.id.o_t_cells, R.id.i_r_cells, R.id.o_r_cells,
            R.id.i_b_cells, R.id.o_b_cells, R.id.i_l_cells, R.id.o_l_cells};

    @Before
    public void setUp()
    {
        Global.Parameter = new Parameter();
        // A 50-by-30 grid gives 48 non-corner cells on top and bottom, and 28 on left and right.
        Global.Parameter.setNum_x(50);
        Global.Parameter.setNum_y(30);
    }

    private BC_Settings open()
    {
        return Robolectric.buildActivity(BC_Settings.class).setup().get();
    }

    private static String text(BC_Settings a, int id)
    {
        return ((EditText) a.findViewById(id)).getText().toString();
    }

    /**
     * texts needs at least eight entries, one for each field in FIELDS.
     */
    private static void fill(BC_Settings a, String... texts)
    {
        for (int i = 0; i < FIELDS.length; i++)
        {
            ((EditText) a.findViewById(FIELDS[i])).setText(texts[i]);
        }
    }

    /**
     * assertEquals uses List.equals, so these fixed lists match any list, including a LinkedList,
     * with the same elements in the same order.
     */
    private static List<Integer> list(Integer... cells)
    {
        return Arrays.asList(cells);
    }

    @Test
    public void loadFillsFieldsFromGridSize()
    {
        BC_Settings a = open();
        // Each row is one scenario. A section "a-b(vx,vy)" is cells a to b with one velocity.
        // Scenario 3 leaves every field empty.
        String[][] expected = {
                {"1-48(0.03,0.0)", "", "", "", "", "", "", ""},
                {"", "", "", "1-28", "", "", "1-28(0.03,0.0)", ""},
                {"", "", "", "1-10", "15-35(0.00,-0.03)", "", "", "18-28"},
                {"", "", "", "", "", "", "", ""}};
        for (int s = 0; s < expected.length; s++)
        {
            // Every field is set to "x" first, so an expected "" proves Load cleared the field and
            // did not just leave it alone.
            fill(a, "x", "x", "x", "x", "x", "x", "x", "x");
            ((Spinner) a.findViewById(R.id.scenario)).setSelection(s);
            TestHost.clickText(a, R.string.load);
            for (int i = 0; i < FIELDS.length; i++)
            {
                assertEquals("scenario " + s + " field " + i, expected[s][i], text(a, FIELDS[i]));
            }
        }
    }

    @Test
    public void malformedFieldTurnsRedAndNothingStarts()
    {
        BC_Settings a = open();
        // "3-4," in the right outflow field ends with a comma; it is the only malformed field, and
        // the valid top field must stay unmarked.
        fill(a, "1-5(0.1,0.0)", "7-9", "", "3-4,", "", "", "", "");

        a.findViewById(R.id.start_lb2m).performClick();

        Drawable bad = a.findViewById(R.id.o_r_cells).getBackground();
        assertTrue(bad instanceof ColorDrawable);
        assertEquals(Color.RED, ((ColorDrawable) bad).getColor());
        assertFalse(a.findViewById(R.id.i_t_cells).getBackground() instanceof ColorDrawable);
        assertEquals(View.VISIBLE, a.findViewById(R.id.bc_error).getVisibility());
        assertNull(shadowOf(a).getNextStartedActivity());
        // The top inflow list is still null, so no list is stored when any field fails, even the
        // valid ones.
        assertNull(Global.Parameter.getTop_inflow());
    }

    @Test
    public void validFieldsBuildListsAndStartBothModes()
    {
        BC_Settings a = open();

        // No text is typed; the form opens with the first scenario's text, so the top gets 48
        // inflow cells.
        a.findViewById(R.id.start_lb2m).performClick();

        assertEquals(48, Global.Parameter.getTop_inflow().size());
        // The top wall is empty because all 48 top cells became inflow; the left side keeps all 28
        // as walls.
        assertTrue(Global.Parameter.getTop_wall().isEmpty());
        assertEquals(28, Global.Parameter.getLeft_wall().size());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.bc_error).getVisibility());
        Intent local = shadowOf(a).getNextStartedActivity();
        assertEquals(LB2M_Activity.class.getName(), local.getComponent().getClassName());

        // The server button goes to Server_Settings instead of the local simulation.
        a.findViewById(R.id.start_lb2m_server).performClick();
        Intent server = shadowOf(a).getNextStartedActivity();
        assertEquals(Server_Settings.class.getName(), server.getComponent().getClassName());
    }

    @Test
    public void backStoresScenarioAndRawText()
    {
        BC_Settings a = open();
        ((Spinner) a.findViewById(R.id.scenario)).setSelection(2);
        fill(a, "a", "b", "c", "d", "e", "f", "g", "h");

        // Back stores the raw text of every field unparsed, even "a" to "h", and finishes the
        // activity.
        a.onBackPressed();

        assertEquals(Parameter.Scenario.tFlow, Global.Parameter.getScenario());
        assertEquals("a", Global.Parameter.getTmp_top_inflow());
        assertEquals("b", Global.Parameter.getTmp_top_outflow());
        assertEquals("d", Global.Parameter.getTmp_right_outflow());
        assertEquals("e", Global.Parameter.getTmp_bot_inflow());
        assertEquals("h", Global.Parameter.getTmp_left_outflow());
        assertTrue(a.isFinishing());

        // the stored scenario is selected again on the next visit
        assertEquals("T-Flow", ((Spinner) open().findViewById(R.id.scenario)).getSelectedItem());
    }

    @Test
    public void formatChecksAcceptSectionsAndRejectOtherText()
    {
        // Accepted forms include spaces, a newline after a comma, ".5" and "0." as numbers, and "
        // - " around a range.
        String[][] good = {
                {" 1-2(0.1,-0.2),\n4-5(.5,0.)", "1 - 2,3-4"},
                {"3-3(-1.0,0.0)", ""}};
        // Rejected forms: an integer velocity "1", a trailing comma, an inflow without a velocity,
        // a leading minus, and an outflow with a velocity.
        String[][] bad = {
                {"1-2(1,0.0)", ""}, {"1-2(0.1,0.0),", ""}, {"1-2", ""},
                {"", "1-2,"}, {"", "-1-2"}, {"", "1-2(0.1,0.0)"}};
        BC_Settings a = open();
        // The same activity is reused, so each press must set the error marker again from the
        // current text alone.
        for (String[] t : good)
        {
            fill(a, t[0], t[1], "", "", "", "", "", "");
            a.findViewById(R.id.start_lb2m).performClick();
            assertEquals(t[0], View.INVISIBLE, a.findViewById(R.id.bc_error).getVisibility());
        }
        for (String[] t : bad)
        {
            fill(a, t[0], t[1], "", "", "", "", "", "");
            a.findViewById(R.id.start_lb2m).performClick();
            assertEquals(t[0] + "|" + t[1], View.VISIBLE, a.findViewById(R.id.bc_error).getVisibility());
        }
    }

    @Test
    public void fillRulesNumberSidesClockwiseAndLetInflowWin()
    {
        // On a 10-by-8 grid, top and bottom sections are numbered 1-8 and left and right sections
        // 1-6.
        Global.Parameter.setNum_x(10);
        Global.Parameter.setNum_y(8);
        BC_Settings a = open();
        // top: outflow 3-6, then inflow takes 2 from the wall and 3 and 5 from the outflow
        // right: outflow 1-2 numbered from the top; bottom: inflow 1 numbered from the right;
        // left: both sections leave the range 1..6 and are skipped
        fill(a, "2-3(0.1,0.0),5-5(0.2,0.0)", "3-6", "", "1-2", "1-1(0.0,0.1)", "", "0-3(0.1,0.0)", "2-7");

        a.findViewById(R.id.start_lb2m).performClick();

        Parameter p = Global.Parameter;
        // Top cell k is index k. Inflow 2-3 and 5-5 gives 2, 3 and 5. Outflow 3-6 minus the inflow
        // cells leaves 4 and 6, and the wall keeps 1, 7 and 8.
        assertEquals(list(2, 3, 5), p.getTop_inflow());
        assertEquals(list(4, 6), p.getTop_outflow());
        assertEquals(list(1, 7, 8), p.getTop_wall());
        assertEquals(2, p.getTop_inflow_velo().size());
        // The velocities are flattened in section order, two floats per section.
        assertArrayEquals(new float[]{0.1f, 0.0f, 0.2f, 0.0f}, p.getTop_inflow_veloArray(), 0f);

        // Right cell k, counted from the top, is NX-1 + k*NX, so 1 gives 19 and 2 gives 29. The
        // wall keeps 3-6.
        assertEquals(list(19, 29), p.getRight_outflow());
        assertEquals(list(39, 49, 59, 69), p.getRight_wall());

        // Bottom cell k, counted from the right, is NX*NY-1-k, so 1 gives 78. The bottom wall
        // keeps the other 7 cells.
        assertEquals(list(78), p.getBottom_inflow());
        assertEquals(7, p.getBottom_wall().size());

        // Left cell k, counted from the bottom, is (NY-1-k)*NX, so 1 gives 60 and 6 gives 10. The
        // sections 0-3 and 2-7 are dropped whole, not clipped, so all six stay walls.
        assertEquals(list(60, 50, 40, 30, 20, 10), p.getLeft_wall());
        assertTrue(p.getLeft_inflow().isEmpty());
        assertTrue(p.getLeft_outflow().isEmpty());
        // The dropped inflow section still adds its velocity.
        assertEquals(1, p.getLeft_inflow_velo().size());

        // overlapping outflow sections take each cell once, on every side
        fill(a, "", "2-4,3-5", "", "1-3,2-4", "", "1-3,3-5", "", "2-3,1-2");
        a.findViewById(R.id.start_lb2m).performClick();
        // Overlapping sections 2-4 and 3-5 give 2 to 5, each once, in order of first appearance.
        assertEquals(list(2, 3, 4, 5), p.getTop_outflow());
        assertEquals(list(19, 29, 39, 49), p.getRight_outflow());
        assertEquals(list(78, 77, 76, 75, 74), p.getBottom_outflow());
        // "2-3,1-2" gives cells 50 and 40, then 60 for section 1. The repeated 2 is not added
        // again, and the wall keeps 30, 20 and 10.
        assertEquals(list(50, 40, 60), p.getLeft_outflow());
        assertEquals(list(30, 20, 10), p.getLeft_wall());
    }
}
