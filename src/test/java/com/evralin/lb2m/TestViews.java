package com.evralin.lb2m;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

/**
 * Clicks a button by its label, as a user does, for buttons the code does not look up by id.
 */
public class TestViews
{
    public static void clickText(Activity activity, int label)
    {
        Button button = find(activity.getWindow().getDecorView(), activity.getString(label));
        if (button == null)
        {
            throw new AssertionError("no button " + activity.getString(label));
        }
        button.performClick();
    }

    private static Button find(View view, String label)
    {
        if (view instanceof Button && label.contentEquals(((Button) view).getText()))
        {
            return (Button) view;
        }
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                Button found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null)
                {
                    return found;
                }
            }
        }
        return null;
    }
}
