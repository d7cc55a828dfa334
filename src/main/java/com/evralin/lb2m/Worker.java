package com.evralin.lb2m;

import android.content.Context;
import android.widget.Toast;

import com.evralin.lb2m.helper_classes.Global;
import com.evralin.lb2m.helper_classes.Parameter;
import com.evralin.lb2m.lbm.LBMCore;
import com.evralin.lb2m.lbm.LBMCppCore;
import com.evralin.lb2m.lbm.LBMJavaCore;
import com.evralin.lb2m.opengles.LB2M_Activity;
import com.evralin.lb2m.opengles.Opengl_Renderer;
import com.evralin.lb2m.opengles.Rectangle_Texture;

/**
 * The Worker class runs as a thread to run the core at the best possible
 * speed.
 */
public class Worker implements Runnable
{
    /**
     * Holds the summed duration of all timesteps in nanoseconds. It is only ever added to.
     */
    float                   summedDuration = 0.0f;
    // reference to GL content
    private final Rectangle_Texture recTexture;
    protected int                   amountCells;
    // reference to LBM core
    private final LBMCore           core;
    // volatile, since the UI thread sets running and pause and reads computing while run loops
    private volatile boolean        computing;
    private volatile boolean        running = true, pause = false;
    
    /**
     * Constructor
     * 
     * @param renderer
     *            Reference to GL content
     */
    public Worker(Opengl_Renderer renderer, Context context)
    {
        
        // Fixed when the worker is built, so later changes to num_x or num_y do not change the
        // MLUPS figure.
        amountCells = Global.Parameter.getNum_x() * Global.Parameter.getNum_y();
        // create core
        LBMCore tmpcore;
        // If the native library cannot be loaded, the Java core is used and the user sees a toast.
        // A null core setting also selects the Java core.
        if (Global.Parameter.getLbmCore() == Parameter.core.cpp)
        {
            try
            {
                tmpcore = new LBMCppCore(Global.Parameter);
            }
            catch (UnsatisfiedLinkError ex)
            {
                tmpcore = new LBMJavaCore();
                Toast.makeText(context, "Failed to start C++ core. Java core will be used.", Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            tmpcore = new LBMJavaCore();
        }
        core = tmpcore;
        // get access to the rectangles
        recTexture = renderer.getRecTexture();
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run()
    {
        // Starts at 1 so that the first MLUPS value divides one counted timestep by one timed
        // duration.
        Global.Parameter.setIteration(1);
        while (running)
        {
            if (!pause)
            {
                computing = true;
                long start = System.nanoTime();
                core.computeTimestep(recTexture.getColorArray());
                long end = System.nanoTime();
                long iteration = Global.Parameter.getIteration();

                summedDuration += end - start;
                // Gives cells times iterations per nanosecond, times 1000, which is million
                // updates per second. For example, 10000 cells after 100 iterations taking 1e8 ns
                // in total gives 1000*1e6/1e8 = 10.
                Global.Parameter.setMlups(1000 * (float) amountCells * iteration / summedDuration);
                Global.Parameter.setIteration(iteration + 1);
                computing = false;
            }
            // Rendering is requested on every pass, even while paused, so the display keeps
            // refreshing.
            LB2M_Activity.render();
        }
    }
    
    /**
     * Stops the thread.
     */
    public void stop()
    {
        running = false;
    }
    
    /**
     * Switches between running and pausing the thread.
     */
    public void switch_state()
    {
        pause = !pause;
    }
    
    /**
     * Returns the core for synchronization
     * 
     * @return reference to the core
     */
    public LBMCore getCore()
    {
        return core;
    }
    
    /**
     * Returns computing boolean.
     * 
     * @return true while a timestep is being computed
     */
    public boolean getComputingState()
    {
        return computing;
    }
    
}
