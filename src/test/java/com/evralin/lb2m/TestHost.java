package com.evralin.lb2m;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.evralin.lb2m.helper_classes.Global;
import com.evralin.lb2m.helper_classes.Parameter;
import com.evralin.lb2m.menu.BC_Settings;
import com.evralin.lb2m.opengles.Opengl_Renderer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests need of the host: a device with OpenGL ES 2.0, the earlier screens filled in
 * as a user fills them, buttons clicked by their label, and a look at private state.
 */
public class TestHost
{
    /** Fills the first screen with a grid size and a core (the id of its radio button). */
    public static void form(int num_x, int num_y, int core)
    {
        Global.Parameter = new Parameter();
        lb2m_main main = Robolectric.buildActivity(lb2m_main.class).setup().get();
        ((EditText) main.findViewById(R.id.value_x)).setText(Integer.toString(num_x));
        ((EditText) main.findViewById(R.id.value_y)).setText(Integer.toString(num_y));
        ((RadioGroup) main.findViewById(R.id.lbm_core)).check(core);
        clickText(main, R.string.next);
    }

    /** Fills the boundary screen: a scenario loaded, then the local START. */
    public static void boundaries(int scenario)
    {
        BC_Settings bc = Robolectric.buildActivity(BC_Settings.class).setup().get();
        ((Spinner) bc.findViewById(R.id.scenario)).setSelection(scenario);
        clickText(bc, R.string.load);
        bc.findViewById(R.id.start_lb2m).performClick();
    }

    /** Starts an activity on a device that reports OpenGL ES 2.0. */
    public static <T extends Activity> ActivityController<T> startWithGles2(Class<T> activity)
    {
        ActivityController<T> controller = Robolectric.buildActivity(activity);
        ConfigurationInfo info = new ConfigurationInfo();
        info.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) controller.get().getSystemService(Context.ACTIVITY_SERVICE))
                .setDeviceConfigurationInfo(info);
        return controller.setup();
    }

    /**
     * Presses Draw, types the size into the dialog and presses OK. Returns the width the dialog
     * was prefilled with.
     */
    public static String chooseSize(Activity activity, String width, String height)
    {
        activity.findViewById(R.id.draw_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        String prefilled = ((EditText) chooser.findViewById(R.id.shape_p1)).getText().toString();
        ((EditText) chooser.findViewById(R.id.shape_p1)).setText(width);
        ((EditText) chooser.findViewById(R.id.shape_p2)).setText(height);
        chooser.getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return prefilled;
    }

    /**
     * Draws a rectangle as a user does: its size chosen, then, once the GL host has drawn a
     * frame, a tap. Returns the width the dialog was prefilled with.
     */
    public static String drawRectangle(Activity activity, Opengl_Renderer renderer, int width, int height)
    {
        String prefilled = chooseSize(activity, Integer.toString(width), Integer.toString(height));
        assertTrue(Global.Parameter.getDrawShape());

        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 480, 800);
        renderer.onDrawFrame(null);
        touch(activity, MotionEvent.ACTION_DOWN, 300, 300);
        touch(activity, MotionEvent.ACTION_UP, 300, 300);
        return prefilled;
    }

    public static void touch(Activity activity, int action, float x, float y)
    {
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    public static Object field(Object owner, Class<?> type, String name)
    {
        try
        {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        }
        catch (ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }
    }

    public static void waitFor(String what, java.util.function.BooleanSupplier condition)
    {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.yield();
        }
    }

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
