/*
 * Drives the statistics activity under Robolectric, with a fresh Global.Parameter filled in before
 * launch. It then checks the text fields and the first graph series, and checks that destroying
 * the activity ends its refresh thread. Each check first sleeps, so the refresh thread can run
 * past a second, and then idles the main looper, so that anything it posted to the UI has run
 * before views are read.
 */
package com.evralin.lb2m.menu;

import android.os.Looper;
import android.widget.TextView;

import com.evralin.lb2m.R;
import com.evralin.lb2m.TestHost;
import com.evralin.lb2m.helper_classes.Global;
import com.evralin.lb2m.helper_classes.Parameter;
import com.jjoe64.graphview.GraphView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The statistics screen shows the figures of the running simulation and graphs MLUPS.
 */
@RunWith(RobolectricTestRunner.class)
public class StatisticTest
{
    /**
     * Reads the shown text of the TextView with the given id; a view of any other type would fail
     * the cast.
     */
    private static String text(Statistic s, int id)
    {
        return ((TextView) s.findViewById(id)).getText().toString();
    }

    @Test
    public void showsFiguresAndAddsAGraphPointEverySecond() throws InterruptedException
    {
        Global.Parameter = new Parameter();
        Global.Parameter.setNum_x(40);
        Global.Parameter.setNum_y(30);
        Global.Parameter.setTau(0.8f);
        Global.Parameter.setMlups(12.5f);
        Global.Parameter.setIteration(42);

        ActivityController<Statistic> controller = Robolectric.buildActivity(Statistic.class).setup();
        Statistic s = controller.get();
        // Waits a little over one second, then runs the queued main-looper work so the refreshed
        // texts and graph are visible to the asserts.
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("12.5", text(s, R.id.stat_mlups));
        // The cell count is num_x times num_y: 40 × 30 = 1200.
        assertEquals("1200", text(s, R.id.stat_amount_cells));
        assertEquals("42", text(s, R.id.stat_iteration));
        assertEquals("0.8", text(s, R.id.stat_tau));
        // Compared as a number with a tolerance rather than as text; 0.1 equals (tau − 0.5) / 3
        // for tau 0.8.
        assertEquals(0.1f, Float.parseFloat(text(s, R.id.stat_viscosity)), 1e-6f);
        GraphView graph = (GraphView) s.findViewById(R.id.graph);
        // The highest X of the first series is the baseline for counting the points added later.
        double points = graph.getSeries().get(0).getHighestValueX();
        assertEquals(12.5, graph.getSeries().get(0).getHighestValueY(), 1e-6);

        Global.Parameter.setIteration(43);
        // About two seconds pass, so one to three new points are accepted to allow for timing
        // jitter.
        Thread.sleep(2050);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("43", text(s, R.id.stat_iteration));
        double added = graph.getSeries().get(0).getHighestValueX() - points;
        assertTrue("points added in two seconds: " + added, added >= 1 && added <= 3);

        // leaving the screen ends its refresh thread
        Thread refresh = (Thread) TestHost.field(s, Statistic.class, "refresh");
        controller.destroy();
        // The join has a timeout, so a thread that never stops fails the assert instead of hanging
        // the test.
        refresh.join(2000);
        assertFalse(refresh.isAlive());
    }
}
