/*
 * Runs the local simulation activity under Robolectric on a 40 by 40 grid with the Java core. The
 * tests poll the shared Global.Parameter iteration and read the static renderer and worker by
 * reflection. They check the colours written into the rectangle texture, the title-bar buttons
 * (pause, start, reset, statistics), the colour slider, the camera changes from zoom and move
 * drags, and the way a drawn rectangle turns into zero-coloured wall cells. Each test starts a new
 * activity in setUp and leaves it through back in tearDown.
 */
package com.evralin.lb2m.opengles;

import android.content.Intent;
import android.view.MotionEvent;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evralin.lb2m.R;
import com.evralin.lb2m.TestHost;
import com.evralin.lb2m.Worker;
import com.evralin.lb2m.helper_classes.Global;
import com.evralin.lb2m.lbm.LBMJavaCore;
import com.evralin.lb2m.menu.Statistic;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The local simulation and the controls of its title bar.
 */
@RunWith(RobolectricTestRunner.class)
public class LB2M_ActivityTest
{
    private LB2M_Activity activity;

    @Before
    public void setUp()
    {
        // The grid, the core choice and boundaries(0) are set before the activity starts, so the
        // started simulation uses them.
        TestHost.form(40, 40, R.id.core_java);
        TestHost.boundaries(0);
        activity = TestHost.startWithGles2(LB2M_Activity.class).get();
    }

    @After
    public void tearDown()
    {
        // Leaving through back ends the visit, so the next test starts its own activity.
        activity.onBackPressed();
    }

    private short[] colors()
    {
        return renderer().getRecTexture().getColorArray();
    }

    private Opengl_Renderer renderer()
    {
        // A null target makes the reflective read take the static field of LB2M_Activity, so the
        // current renderer is read even after a reset or a new visit.
        return (Opengl_Renderer) TestHost.field(null, LB2M_Activity.class, "gl_renderer");
    }

    private Worker worker()
    {
        return (Worker) TestHost.field(null, LB2M_Activity.class, "worker");
    }

    private static long iterationAfter(long millis) throws InterruptedException
    {
        // The worker keeps advancing the shared iteration during the sleep; the value read
        // afterwards is what the callers compare.
        Thread.sleep(millis);
        return Global.Parameter.getIteration();
    }

    /** Presses pause and checks that the iteration holds; returns it. */
    private long pauseHolds() throws InterruptedException
    {
        activity.findViewById(R.id.pause_button).performClick();
        // The first 100 ms let an iteration that was already under way finish; after that, an
        // unchanged value 200 ms later shows stepping has stopped.
        long paused = iterationAfter(100);
        assertEquals(paused, iterationAfter(200));
        return paused;
    }

    @Test
    public void cavityRunsAndFillsTheTexture()
    {
        TestHost.waitFor("iterations", () -> Global.Parameter.getIteration() > 50);

        assertTrue(worker().getCore() instanceof LBMJavaCore);
        assertTrue(Global.Parameter.getMlups() > 0);
        short[] color = colors();
        // The colour array is row-major and 40 wide: indices 0 and 40 are the first cells of rows
        // 0 and 1, and indices 1 and 38 lie inside row 0.
        assertEquals(0, color[0]);
        assertEquals((short) 0xF800, color[1]);
        assertEquals((short) 0xF800, color[38]);
        assertEquals(0, color[40]);
        // Collecting the distinct values of the 38 by 38 inner cells; more than ten shows the flow
        // has spread out into varied colours.
        Set<Short> inner = new HashSet<>();
        for (int row = 1; row < 39; row++)
        {
            for (int col = 1; col < 39; col++)
            {
                inner.add(color[row * 40 + col]);
            }
        }
        assertTrue("inner colours " + inner, inner.size() > 10);
    }

    @Test
    public void pauseStartResetAndColourSlider() throws InterruptedException
    {
        TestHost.waitFor("iterations", () -> Global.Parameter.getIteration() > 20);
        long paused = pauseHolds();

        activity.findViewById(R.id.start_button).performClick();
        TestHost.waitFor("resumed", () -> Global.Parameter.getIteration() > paused + 20);

        // Waiting past 3000 iterations leaves room for the drop that shows the restart: after a
        // reset the count must fall below this value.
        TestHost.waitFor("a long run", () -> Global.Parameter.getIteration() > 3000);
        Worker before = worker();
        long beforeReset = Global.Parameter.getIteration();
        TestHost.clickText(activity, R.string.reset_sim);
        // A reset builds a new core, so the worker read again must hold a different core object.
        assertNotSame(before.getCore(), worker().getCore());
        TestHost.waitFor("a restart", () -> Global.Parameter.getIteration() < beforeReset);
        // the new worker runs, and pause still stops it
        TestHost.waitFor("restarted", () -> Global.Parameter.getIteration() > 20);
        pauseHolds();

        // a new visit starts running, so its pause button pauses again
        activity.onBackPressed();
        // A fresh start of the activity must run again by itself; pauseHolds then checks that its
        // pause button still stops it.
        activity = TestHost.startWithGles2(LB2M_Activity.class).get();
        TestHost.waitFor("new visit", () -> Global.Parameter.getIteration() > 20);
        pauseHolds();

        ((SeekBar) activity.findViewById(R.id.color_slider)).setProgress(45);
        // Progress 45 is shown as "45 %" and stored as the fraction 0.45.
        assertEquals("45 %", ((TextView) activity.findViewById(R.id.color_value)).getText().toString());
        assertEquals(0.45f, Global.Parameter.getColorPercentage(), 1e-6f);
    }

    @Test
    public void zoomAndMoveChangeTheCamera()
    {
        Opengl_Renderer renderer = renderer();
        // In zoom mode a drag of 50 px to the left gives zoom 12, and a later move to x 2800
        // leaves it at 12.
        activity.findViewById(R.id.zoom_button).performClick();
        TestHost.touch(activity, MotionEvent.ACTION_DOWN, 300, 300);
        TestHost.touch(activity, MotionEvent.ACTION_MOVE, 250, 300);
        assertEquals(12f, (Float) TestHost.field(renderer, Opengl_Renderer.class, "zoom"), 1e-5f);
        TestHost.touch(activity, MotionEvent.ACTION_MOVE, 2800, 300);
        assertEquals(12f, (Float) TestHost.field(renderer, Opengl_Renderer.class, "zoom"), 1e-5f);
        TestHost.touch(activity, MotionEvent.ACTION_UP, 2800, 300);
        // a tap in zoom mode places nothing and keeps zoom mode
        TestHost.touch(activity, MotionEvent.ACTION_DOWN, 300, 300);
        TestHost.touch(activity, MotionEvent.ACTION_UP, 300, 300);
        TestHost.touch(activity, MotionEvent.ACTION_MOVE, 275, 300);
        // After the tap, a 25 px move to the left raises zoom to 13, so zoom mode was kept.
        assertEquals(13f, (Float) TestHost.field(renderer, Opengl_Renderer.class, "zoom"), 1e-5f);

        activity.findViewById(R.id.move_button).performClick();
        TestHost.touch(activity, MotionEvent.ACTION_DOWN, 300, 300);
        // In move mode a drag of −100 px in x and +100 px in y sets camera x and y to 2 each and
        // leaves zoom at 13.
        TestHost.touch(activity, MotionEvent.ACTION_MOVE, 200, 400);
        TestHost.touch(activity, MotionEvent.ACTION_UP, 200, 400);
        assertEquals(2f, (Float) TestHost.field(renderer, Opengl_Renderer.class, "x"), 1e-5f);
        assertEquals(2f, (Float) TestHost.field(renderer, Opengl_Renderer.class, "y"), 1e-5f);
        assertEquals(13f, (Float) TestHost.field(renderer, Opengl_Renderer.class, "zoom"), 1e-5f);
    }

    @Test
    public void drawnRectangleBecomesWall() throws InterruptedException
    {
        TestHost.waitFor("iterations", () -> Global.Parameter.getIteration() > 20);
        // a size that is not a number is refused with a toast, and nothing is drawn
        TestHost.chooseSize(activity, "", "3");
        assertEquals("Width and height must be whole numbers!", ShadowToast.getTextOfLatestToast());
        assertFalse(Global.Parameter.getDrawShape());
        // The draw button is pressed again after the failed size, and this time drawRectangle is
        // expected to return "10".
        activity.findViewById(R.id.draw_button).performClick();

        assertEquals("10", TestHost.drawRectangle(activity, renderer(), 4, 3));
        long placed = Global.Parameter.getIteration();
        // Waits 20 more steps so the placed wall shows in the texture.
        TestHost.waitFor("steps", () -> Global.Parameter.getIteration() > placed + 20);

        short[] color = colors();
        // Minimums start at 40 and maximums at 0, so the first wall cell found sets all four
        // bounds.
        int count = 0, minRow = 40, maxRow = 0, minCol = 40, maxCol = 0;
        for (int row = 1; row < 39; row++)
        {
            for (int col = 1; col < 39; col++)
            {
                // Only inner cells with colour 0 are counted, so the border rows and columns are
                // left out.
                if (color[row * 40 + col] == 0)
                {
                    count++;
                    minRow = Math.min(minRow, row);
                    maxRow = Math.max(maxRow, row);
                    minCol = Math.min(minCol, col);
                    maxCol = Math.max(maxCol, col);
                }
            }
        }
        // a 4 by 3 block around the centre: x -0.4..0.4 and y -0.2..0.4 of the -4..4 domain
        assertEquals(12, count);
        // Columns 18 to 21 give four cells and rows 18 to 20 give three, so 4 × 3 = 12 cells.
        assertEquals(18, minCol);
        assertEquals(21, maxCol);
        assertEquals(18, minRow);
        assertEquals(20, maxRow);
        // Placing the rectangle switches the draw-shape flag off again.
        assertFalse(Global.Parameter.getDrawShape());
    }

    @Test
    public void statisticsButtonOpensStatistic()
    {
        TestHost.clickText(activity, R.string.statistic);
        // The shadow records the intent of the activity that was started, so no second activity
        // needs to run.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(Statistic.class.getName(), next.getComponent().getClassName());
    }
}
