/*
 * Robolectric tests drive the launcher activity lb2m_main through its real layout. Each test
 * builds a fresh activity, fills its fields and presses Next by its label through TestHost. The
 * test then checks the latest alert dialog, the values left in the shared Global.Parameter, or the
 * next started intent. setUp replaces Global.Parameter before every test, so values stored by one
 * test cannot leak into another.
 */
package com.evralin.lb2m;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.evralin.lb2m.helper_classes.Global;
import com.evralin.lb2m.helper_classes.Parameter;
import com.evralin.lb2m.menu.BC_Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The launcher activity, its warning and the parameter form.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest
{
    @Before
    public void setUp()
    {
        // Global.Parameter is static and shared by every screen, so each test starts from an empty
        // one.
        Global.Parameter = new Parameter();
    }

    @Test
    public void startShowsFormAndWarning()
    {
        // setup() takes the activity through create, start and resume, so the form and the warning
        // dialog exist before the asserts run.
        lb2m_main activity = Robolectric.buildActivity(lb2m_main.class).setup().get();

        assertNotNull(activity.findViewById(R.id.value_x));
        // The latest alert dialog is taken as the warning; the test expects it to be showing with
        // the warning string as its message.
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(warning.isShowing());
        assertEquals(activity.getString(R.string.warning), shadowOf(warning).getMessage().toString());
    }

    @Test
    public void continueStoresParametersAndOpensBoundaryScreen()
    {
        lb2m_main activity = Robolectric.buildActivity(lb2m_main.class).setup().get();
        ((EditText) activity.findViewById(R.id.value_x)).setText("64");
        ((EditText) activity.findViewById(R.id.value_y)).setText("32.7");
        ((EditText) activity.findViewById(R.id.tau)).setText("0.8");
        ((EditText) activity.findViewById(R.id.ompThreads)).setText("3");
        activity.findViewById(R.id.smooth_pixel).performClick();
        ((RadioGroup) activity.findViewById(R.id.lbm_core)).check(R.id.core_cpp);

        TestHost.clickText(activity, R.string.next);

        assertEquals(64, Global.Parameter.getNum_x());
        // The text "32.7" must arrive as 32, so the fraction is dropped rather than rounded, since
        // rounding would give 33.
        assertEquals(32, Global.Parameter.getNum_y());
        assertEquals(0.8f, Global.Parameter.getTau(), 0f);
        // The expected viscosity fits (tau - 0.5) / 3 with tau 0.8: (0.8 - 0.5) / 3 = 0.1, checked
        // to within 1e-6.
        assertEquals(0.1f, Global.Parameter.getViscosity(), 1e-6f);
        assertEquals(3, Global.Parameter.getOmpThreads());
        assertTrue(Global.Parameter.getSmooth());
        assertEquals(Parameter.core.cpp, Global.Parameter.getLbmCore());
        // getNextStartedActivity hands back the next recorded intent, or null if nothing was
        // started.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(BC_Settings.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void continueWithAnEmptyFieldShowsAToastAndStays()
    {
        lb2m_main activity = Robolectric.buildActivity(lb2m_main.class).setup().get();
        ((EditText) activity.findViewById(R.id.tau)).setText("");

        TestHost.clickText(activity, R.string.next);

        // The toast text is compared exactly, so any change to the activity's message must be made
        // here too.
        assertEquals("Size, tau and threads must be numbers!", ShadowToast.getTextOfLatestToast());
        // A null intent means Next stopped on the empty tau field and the form stayed open.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
