/*
 * Builds a dialog that edits the two integer shape parameters kept in the shared Global.Parameter.
 * onCreateDialog inflates the layout and wires the OK button to parse both fields. It then fills
 * the fields with the current values and selects the rectangle shape. Pressing OK stores the new
 * width and height and only then turns shape drawing on. If parsing fails, a toast appears and
 * drawing stays as it was.
 */
package com.evralin.lb2m.helper_classes;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.evralin.lb2m.R;

public class LB2M_ShapeChooser extends DialogFragment
{
    /**
     * Kept as a field so the OK listener can still find both EditTexts after onCreateDialog has
     * returned.
     */
    View sc_view;
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated with a null parent because the AlertDialog, not a view group, hosts the layout.
        sc_view = inflater.inflate(R.layout.layout_shape_chooser, null);
        
        builder.setView(sc_view).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {

            @Override
            public void onClick(DialogInterface dialog, int id)
            {
                // Integer.parseInt throws NumberFormatException on empty or non-integer text; then
                // a toast asks for whole numbers and drawing stays off.
                try
                {
                    // Each value is stored as soon as it parses. If p1 is "12" and p2 is "x", p1
                    // becomes 12 while p2 and drawShape keep their old values.
                    int tmp = Integer.parseInt(((EditText) sc_view.findViewById(R.id.shape_p1)).getText().toString());
                    Global.Parameter.setShape_p1(tmp);
                    tmp = Integer.parseInt(((EditText) sc_view.findViewById(R.id.shape_p2)).getText().toString());
                    Global.Parameter.setShape_p2(tmp);
                    // Reached only when both fields parsed, so drawing is never enabled with a
                    // half-entered pair.
                    Global.Parameter.setDrawShape(true);
                }
                catch (NumberFormatException e)
                {
                    Toast.makeText(getActivity(), "Width and height must be whole numbers!", Toast.LENGTH_LONG).show();
                }
            }
        });

        ((EditText)sc_view.findViewById(R.id.shape_p1)).setText(Integer.toString(Global.Parameter.getShape_p1()));
        ((EditText)sc_view.findViewById(R.id.shape_p2)).setText(Integer.toString(Global.Parameter.getShape_p2()));
        // Runs on every dialog creation, before and regardless of OK, so cancelling still leaves
        // RECTANGLE selected.
        Global.Parameter.setShape(Parameter.Shape.RECTANGLE);

        return builder.create();
    }
}
