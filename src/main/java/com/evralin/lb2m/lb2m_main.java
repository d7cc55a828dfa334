/*
 * Shows the first setup screen and moves its inputs into the shared Global.Parameter. onCreate
 * shows a warning dialog and then sets the parameter layout. continue_bc is the button handler: it
 * parses grid size, tau and thread count, then reads the smoothing checkbox and the core radio
 * button. It stores everything and only then starts the boundary settings screen. Nothing is
 * stored if any number fails to parse.
 */
package com.evralin.lb2m;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.evralin.lb2m.helper_classes.Global;
import com.evralin.lb2m.helper_classes.LB2M_Warning;
import com.evralin.lb2m.helper_classes.Parameter;
import com.evralin.lb2m.menu.BC_Settings;

public class lb2m_main extends Activity
{
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        DialogFragment warning = new LB2M_Warning();
        warning.show(getFragmentManager(), "Lb2m_warning");
        setContentView(R.layout.layout_sim_para);
    }
    
    public void continue_bc(View v)
    {
        // Parsed as floats and truncated when stored, so "12.7" cells becomes 12 and "4.9" threads
        // becomes 4. Negative values are not rejected.
        float x_num, y_num, tau;
        int ompThreads;
        // Float.parseFloat throws NumberFormatException on empty or non-numeric text; then a toast
        // asks for numbers and this screen stays.
        try
        {
            EditText x = (EditText) findViewById(R.id.value_x);
            x_num = Float.parseFloat(x.getText().toString());
            EditText y = (EditText) findViewById(R.id.value_y);
            y_num = Float.parseFloat(y.getText().toString());
            EditText t = (EditText) findViewById(R.id.tau);
            tau = Float.parseFloat(t.getText().toString());
            EditText ompThreads_txt = (EditText) findViewById(R.id.ompThreads);
            ompThreads = (int) Float.parseFloat(ompThreads_txt.getText().toString());
        }
        catch (NumberFormatException e)
        {
            Toast.makeText(this, "Size, tau and threads must be numbers!", Toast.LENGTH_LONG).show();
            // Returns before any setter runs, so earlier values in Global.Parameter are left
            // unchanged.
            return;
        }
        CheckBox checkSmooth = (CheckBox) findViewById(R.id.smooth_pixel);
        boolean smooth_pixel = checkSmooth.isChecked();
        RadioGroup core = (RadioGroup) findViewById(R.id.lbm_core);
        int selected_core = core.getCheckedRadioButtonId();
        RadioButton core_button = (RadioButton) findViewById(selected_core);
        String core_text = core_button.getText().toString();
        
        // Matches the button's label text exactly. Any other label leaves the core setting as it
        // was, which is null on first use, and Worker then picks the Java core.
        if (core_text.equals("Java"))
        {
            Global.Parameter.setLBMCore(Parameter.core.java);
        }
        else if (core_text.equals("C++"))
        {
            Global.Parameter.setLBMCore(Parameter.core.cpp);
        }
        
        Global.Parameter.setNum_x((int) x_num);
        Global.Parameter.setNum_y((int) y_num);
        // Also recomputes viscosity from the new tau.
        Global.Parameter.setTau(tau);
        Global.Parameter.setOMPThreads(ompThreads);
        Global.Parameter.setSmooth(smooth_pixel);
        
        // Started last, so the next screen sees every value stored above.
        startActivity(new Intent(this, BC_Settings.class));
        
    }
}
