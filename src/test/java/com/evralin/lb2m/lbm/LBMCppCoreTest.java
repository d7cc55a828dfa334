/*
 * The native core LBMCppCore is checked in two ways. The first test runs the whole app: the first
 * screen, then the boundary screen, then LB2M_Activity on a device that reports OpenGL ES 2.0. It
 * reads the activity's static worker and renderer by reflection and polls until the iteration
 * count passes 20. The second test builds both cores on the same Global.Parameter for three
 * scenarios. It steps them side by side, adds a rectangle halfway through, and requires identical
 * colour arrays after every step.
 */
package com.evralin.lb2m.lbm;

import com.evralin.lb2m.R;
import com.evralin.lb2m.TestHost;
import com.evralin.lb2m.Worker;
import com.evralin.lb2m.helper_classes.Global;
import com.evralin.lb2m.opengles.LB2M_Activity;
import com.evralin.lb2m.opengles.Opengl_Renderer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The native core lbmv2 runs the simulation, with the same picture as the Java core.
 */
@RunWith(RobolectricTestRunner.class)
public class LBMCppCoreTest
{
    @Test
    public void choosingCppRunsTheNativeCore()
    {
        TestHost.form(30, 30, R.id.core_cpp);
        TestHost.boundaries(0);
        LB2M_Activity activity = TestHost.startWithGles2(LB2M_Activity.class).get();
        try
        {
            // A null owner makes TestHost.field read a static field.
            Worker worker = (Worker) TestHost.field(null, LB2M_Activity.class, "worker");
            assertTrue(worker.getCore() instanceof LBMCppCore);
            assertNull(ShadowToast.getTextOfLatestToast());
            // The steps advance while the test polls; waitFor gives up with an AssertionError
            // after 20 seconds.
            TestHost.waitFor("native steps", () -> Global.Parameter.getIteration() > 20);
            Opengl_Renderer renderer = (Opengl_Renderer) TestHost.field(null, LB2M_Activity.class, "gl_renderer");
            short[] color = renderer.getRecTexture().getColorArray();
            // Cell 1 lies in the top row, where scenario 0 puts its inflow, and it is expected to
            // be painted 0xF800, the full red used for inflow cells.
            assertEquals((short) 0xF800, color[1]);
            // Index 31 + 30 = 61 is row 2, column 1 of the 30-wide grid; any non-zero value there
            // shows the fluid has been painted.
            assertTrue(color[31 + 30] != 0);
        }
        finally
        {
            // Back is pressed in finally, so the activity is left even when an assertion above
            // fails.
            activity.onBackPressed();
        }
    }

    @Test
    public void bothCoresGiveTheSamePicture()
    {
        // cavity, windtunnel and T-flow: walls, inflow and outflow on every side
        for (int scenario = 0; scenario < 3; scenario++)
        {
            // form and boundaries rebuild Global.Parameter for each scenario, so both cores below
            // see the same fresh lists.
            TestHost.form(50, 30, R.id.core_cpp);
            TestHost.boundaries(scenario);
            LBMCore java = new LBMJavaCore();
            // The native core takes the Parameter as an argument, while the Java core takes none.
            // Both are built after boundaries has filled the lists.
            LBMCore cpp = new LBMCppCore(Global.Parameter);
            short[] javaColor = new short[50 * 30], cppColor = new short[50 * 30];
            for (int step = 0; step < 300; step++)
            {
                if (step == 150)
                {
                    // The first four values are cells 520, 521, 570 and 571, a 2-by-2 block at
                    // rows 10-11, columns 20-21 of the 50-wide grid. The last two values go
                    // unchanged to both cores.
                    Integer[] rectangle = {10 * 50 + 20, 10 * 50 + 21, 11 * 50 + 20, 11 * 50 + 21, 0, 1};
                    java.setRectangle(rectangle);
                    cpp.setRectangle(rectangle);
                    // The colour percentage changes after both cores exist, so each core must pick
                    // up the new value on its next step.
                    Global.Parameter.setColorPercentage(0.3f);
                }
                java.computeTimestep(javaColor);
                cpp.computeTimestep(cppColor);
                // Arrays.equals is checked first, so the message string is only built on a
                // mismatch; the assert then reports the scenario and the step.
                if (!Arrays.equals(javaColor, cppColor))
                {
                    assertArrayEquals("scenario " + scenario + " step " + step, javaColor, cppColor);
                }
            }
        }
    }
}
