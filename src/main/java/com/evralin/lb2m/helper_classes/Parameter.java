/*
 * Holds the mutable simulation settings that the app shares through the single Global.Parameter
 * instance: grid size, relaxation time, core choice, thread count, boundary cell lists, shape and
 * scenario choices, and server settings. Screens write values through the setters, and later
 * stages such as Worker read them back. Worker also writes iteration and MLUPS from its loop.
 * setTau is the one setter that derives a second field, viscosity. The boundary lists are stored
 * as given and turned into new primitive arrays by toIntArray and tofloatArray; each velocity pair
 * is flattened into two consecutive floats. No field is volatile and no method is synchronized.
 */
package com.evralin.lb2m.helper_classes;

import java.util.LinkedList;

/**
 * The Parameter class holds all changeable variables and gives the other
 * classes access to them.
 */
public class Parameter
{
    //==========================================================PARAMETER SIZE AND CELL SHAPE======================================================================
    protected int    num_x = 0; //number of cells in x & y direction
    /**
     * Worker multiplies num_x by num_y to get the cell count used in the MLUPS figure, so both
     * stay 0 until the parameter screen sets them.
     */
    protected int    num_y = 0;
    /**
     * Both default to 0 and change only through setSrv_x and setSrv_y.
     */
    protected int    srv_x = 0, srv_y = 0;
    
    /**
     * This class has no setter for it, so getCellSize returns 0.2 unless a subclass assigns it.
     */
    protected float  cell_size   = 0.2f; //single cell size
    protected float  tau         = 1.0f; //relaxation time
    /**
     * Left at 0 until setTau is called, so getViscosity returns 0 even though tau starts at 1.0,
     * for which setTau would give about 0.1667.
     */
    protected float  viscosity;         //viscosity
    protected float  color_percentage = 0.5f;
    /**
     * Worker stores 1000 * cells * iteration / summed nanoseconds here. For example, 10000 cells
     * over 5 iterations in 50,000,000 ns gives 1.0.
     */
    protected float  MLUPS;             //MLUPS of the core
    /**
     * Worker resets this to 1 at the start of its run and increments it after every computed
     * timestep.
     */
    protected long   iteration   = 1;   //current iteration counter
    /**
     * Defaults to 0 until the parameter screen stores the parsed thread count.
     */
    protected int    ompThreads;        //number of OpenMP threads
    /**
     * Null until setLBMCore is called. Worker builds the C++ core only when this equals core.cpp,
     * so null yields the Java core.
     */
    protected core   lbm_core;          //currently set core
    
    /**
     * All eight strings start as null and are only stored and returned here, never parsed.
     */
    protected String tmp_top_inflow, tmp_bot_inflow, tmp_left_inflow, tmp_right_inflow;
    protected String tmp_top_outflow, tmp_bot_outflow, tmp_left_outflow, tmp_right_outflow;
    
    // Scenarios for simulation and stream
    protected Scenario selected_scenario = Scenario.none;
    
    // Server & Client parameters
    private int srv_port, srv_send_interval;
    /**
     * Null until setSrv_ip is called. The port and send interval default to 0.
     */
    private String srv_ip;
    
    // List for all cell boundary components
    protected LinkedList<Integer> top_wall;
    /**
     * Each boundary list is null until its setter runs. The matching array getter calls size() on
     * it, so it must be set before that getter is used.
     */
    protected LinkedList<Integer> top_inflow;
    protected LinkedList<Integer> top_outflow;
    /**
     * Each element is read as a pair: index 0 and index 1 are copied by tofloatArray, so every
     * array needs at least two entries.
     */
    protected LinkedList<Float[]> top_inflow_velo;
    protected LinkedList<Integer> bottom_wall;
    protected LinkedList<Integer> bottom_inflow;
    protected LinkedList<Integer> bottom_outflow;
    protected LinkedList<Float[]> bottom_inflow_velo;
    protected LinkedList<Integer> left_wall;
    protected LinkedList<Integer> left_inflow;
    protected LinkedList<Integer> left_outflow;
    protected LinkedList<Float[]> left_inflow_velo;
    protected LinkedList<Integer> right_wall;
    protected LinkedList<Integer> right_inflow;
    protected LinkedList<Integer> right_outflow;
    protected LinkedList<Float[]> right_inflow_velo;
    
    protected boolean             smooth_pixels  = false;
    
    /**
     * NONE until the shape chooser dialog is created, which sets RECTANGLE. Width and height both
     * start at 10.
     */
    protected Shape               selected_shape = Shape.NONE;
    protected int                 shape_p1       = 10;
    protected int                 shape_p2       = 10;
    /**
     * Set true only after both shape fields parse in the chooser's OK handler.
     */
    protected boolean             drawShape      = false;
    
    //===========================================================================GETTER AND SETTER==================================================================
    public void setNum_x(int p_num_x)
    {
        this.num_x = p_num_x;
    }
    
    public void setNum_y(int p_num_y)
    {
        this.num_y = p_num_y;
    }
    
    public void setSrv_x(int p_srv_x)
    {
        this.srv_x = p_srv_x;
    }
    
    public void setSrv_y(int p_srv_y)
    {
        this.srv_y = p_srv_y;
    }
    
    public void setTau(float p_tau)
    {
        this.tau = p_tau;
        // Viscosity follows (1/3)(tau - 1/2). For example, tau 1.0 gives 0.1667 and tau 0.8 gives
        // 0.1. Tau 0.5 gives 0, and any tau below 0.5 gives a negative value, since no range is
        // checked.
        this.viscosity = (1.0f / 3.0f) * (p_tau - 0.5f);
    }
    
    public void setColorPercentage(float p_color_percentage)
    {
        this.color_percentage = p_color_percentage;
    }
    
    public void setMlups(float p_MLUPS)
    {
        this.MLUPS = p_MLUPS;
    }
    
    public void setIteration(long p_iteration)
    {
        // Called both by the simulation loop and at loop start, so any other writer races with
        // Worker's read-then-increment.
        this.iteration = p_iteration;
    }
    
    public void setSmooth(boolean p_smooth)
    {
        this.smooth_pixels = p_smooth;
    }
    
    public void setLBMCore(Parameter.core p_core)
    {
        // lb2m_main calls this only when the radio label is exactly "Java" or "C++", so any other
        // label keeps the previous value.
        this.lbm_core = p_core;
    }
    
    public void setTop_wall(LinkedList<Integer> list)
    {
        // Stores the caller's list reference itself, so later changes to that list show up in the
        // getters and the next array conversion. The same holds for every list setter below.
        this.top_wall = list;
    }
    
    public void setTop_inflow(LinkedList<Integer> list)
    {
        this.top_inflow = list;
    }
    
    public void setTop_outflow(LinkedList<Integer> list)
    {
        this.top_outflow = list;
    }
    
    public void setTop_inflow_velo(LinkedList<Float[]> list)
    {
        this.top_inflow_velo = list;
    }
    
    public void setBottom_wall(LinkedList<Integer> list)
    {
        this.bottom_wall = list;
    }
    
    public void setBottom_inflow(LinkedList<Integer> list)
    {
        this.bottom_inflow = list;
    }
    
    public void setBottom_outflow(LinkedList<Integer> list)
    {
        this.bottom_outflow = list;
    }
    
    public void setBottom_inflow_velo(LinkedList<Float[]> list)
    {
        this.bottom_inflow_velo = list;
    }
    
    public void setLeft_wall(LinkedList<Integer> list)
    {
        this.left_wall = list;
    }
    
    public void setLeft_inflow(LinkedList<Integer> list)
    {
        this.left_inflow = list;
    }
    
    public void setLeft_outflow(LinkedList<Integer> list)
    {
        this.left_outflow = list;
    }
    
    public void setLeft_inflow_velo(LinkedList<Float[]> list)
    {
        this.left_inflow_velo = list;
    }
    
    public void setRight_wall(LinkedList<Integer> list)
    {
        this.right_wall = list;
    }
    
    public void setRight_inflow(LinkedList<Integer> list)
    {
        this.right_inflow = list;
    }
    
    public void setRight_outflow(LinkedList<Integer> list)
    {
        this.right_outflow = list;
    }
    
    public void setRight_inflow_velo(LinkedList<Float[]> list)
    {
        this.right_inflow_velo = list;
    }
    
    public void setShape(Shape shape)
    {
        // Replaces the selection without touching shape_p1, shape_p2 or drawShape.
        this.selected_shape = shape;
    }
    
    public void setShape_p1(int p1)
    {
        this.shape_p1 = p1;
    }
    
    public void setShape_p2(int p2)
    {
        this.shape_p2 = p2;
    }
    
    public void setDrawShape(boolean status)
    {
        this.drawShape = status;
    }
    
    public void setScenario(Scenario scen)
    {
        this.selected_scenario = scen;
    }
    
    public void setTmp_top_inflow(String tmp)
    {
        this.tmp_top_inflow = tmp;
    }
    
    public void setTmp_bot_inflow(String tmp)
    {
        this.tmp_bot_inflow = tmp;
    }
    
    public void setTmp_left_inflow(String tmp)
    {
        this.tmp_left_inflow = tmp;
    }
    
    public void setTmp_right_inflow(String tmp)
    {
        this.tmp_right_inflow = tmp;
    }
    
    public void setTmp_top_outflow(String tmp)
    {
        this.tmp_top_outflow = tmp;
    }
    
    public void setTmp_bot_outflow(String tmp)
    {
        this.tmp_bot_outflow = tmp;
    }
    
    public void setTmp_left_outflow(String tmp)
    {
        this.tmp_left_outflow = tmp;
    }
    
    public void setTmp_right_outflow(String tmp)
    {
        this.tmp_right_outflow = tmp;
    }
    
    public void setOMPThreads(int omp_Threads)
    {
        this.ompThreads = omp_Threads;
    }
    
    public void setSrv_ip(String _srv_ip)
    {
        this.srv_ip = _srv_ip;
    }
    
    public void setSrv_port(int _srv_port)
    {
        this.srv_port = _srv_port;
    }
    
    public void setSrv_send_interval(int _Srv_send_interval)
    {
        this.srv_send_interval = _Srv_send_interval;
    }
    
    public int getNum_x()
    {
        return this.num_x;
    }
    
    public int getNum_y()
    {
        return this.num_y;
    }
    
    public int getSrv_x()
    {
        return this.srv_x;
    }
    
    public int getSrv_y()
    {
        return this.srv_y;
    }
    
    public float getCellSize()
    {
        // Always returns the initial 0.2 unless a subclass has changed the field.
        return this.cell_size;
    }
    
    public float getTau()
    {
        return this.tau;
    }
    
    public float getColorPercentage()
    {
        return this.color_percentage;
    }
    
    public float getMlups()
    {
        return this.MLUPS;
    }
    
    public long getIteration()
    {
        return this.iteration;
    }
    
    public float getViscosity()
    {
        // Returns the value last derived in setTau, not one computed from the current tau.
        return this.viscosity;
    }
    
    public boolean getSmooth()
    {
        return this.smooth_pixels;
    }
    
    public Shape getSelected_shape()
    {
        return this.selected_shape;
    }
    
    public int getShape_p1()
    {
        return this.shape_p1;
    }
    
    public int getShape_p2()
    {
        return this.shape_p2;
    }
    
    public boolean getDrawShape()
    {
        return this.drawShape;
    }
    
    public Parameter.core getLbmCore()
    {
        // May return null if no core was ever chosen.
        return this.lbm_core;
    }
    
    public Scenario getScenario()
    {
        return this.selected_scenario;
    }
    
    public int getOmpThreads()
    {
        return this.ompThreads;
    }
    
    public String getSrv_ip()
    {
        return this.srv_ip;
    }
    
    public int getSrv_port()
    {
        return this.srv_port;
    }
    
    public int getSrv_send_interval()
    {
        return this.srv_send_interval;
    }
    
    public LinkedList<Integer> getTop_wall()
    {
        // Returns the stored list itself, so callers can modify the shared boundary data through
        // it.
        return this.top_wall;
    }
    
    public LinkedList<Integer> getTop_inflow()
    {
        return this.top_inflow;
    }
    
    public LinkedList<Integer> getTop_outflow()
    {
        return this.top_outflow;
    }
    
    public LinkedList<Float[]> getTop_inflow_velo()
    {
        return this.top_inflow_velo;
    }
    
    public LinkedList<Integer> getBottom_wall()
    {
        return this.bottom_wall;
    }
    
    public LinkedList<Integer> getBottom_inflow()
    {
        return this.bottom_inflow;
    }
    
    public LinkedList<Integer> getBottom_outflow()
    {
        return this.bottom_outflow;
    }
    
    public LinkedList<Float[]> getBottom_inflow_velo()
    {
        return this.bottom_inflow_velo;
    }
    
    public LinkedList<Integer> getRight_wall()
    {
        return this.right_wall;
    }
    
    public LinkedList<Integer> getRight_inflow()
    {
        return this.right_inflow;
    }
    
    public LinkedList<Integer> getRight_outflow()
    {
        return this.right_outflow;
    }
    
    public LinkedList<Float[]> getRight_inflow_velo()
    {
        return this.right_inflow_velo;
    }
    
    public LinkedList<Integer> getLeft_wall()
    {
        return this.left_wall;
    }
    
    public LinkedList<Integer> getLeft_inflow()
    {
        return this.left_inflow;
    }
    
    public LinkedList<Integer> getLeft_outflow()
    {
        return this.left_outflow;
    }
    
    public LinkedList<Float[]> getLeft_inflow_velo()
    {
        return this.left_inflow_velo;
    }
    
    public String getTmp_top_inflow()
    {
        return this.tmp_top_inflow;
    }
    
    public String getTmp_bot_inflow()
    {
        return this.tmp_bot_inflow;
    }
    
    public String getTmp_left_inflow()
    {
        return this.tmp_left_inflow;
    }
    
    public String getTmp_right_inflow()
    {
        return this.tmp_right_inflow;
    }
    
    public String getTmp_top_outflow()
    {
        return this.tmp_top_outflow;
    }
    
    public String getTmp_bot_outflow()
    {
        return this.tmp_bot_outflow;
    }
    
    public String getTmp_left_outflow()
    {
        return this.tmp_left_outflow;
    }
    
    public String getTmp_right_outflow()
    {
        return this.tmp_right_outflow;
    }
    
    public int[] getTop_wallArray()
    {
        // Each call builds a new array from the current list contents. Writing into the returned
        // array does not change the list.
        return toIntArray(this.top_wall);
    }
    
    public int[] getTop_outflowArray()
    {
        return toIntArray(this.top_outflow);
    }
    
    public int[] getTop_inflowArray()
    {
        return toIntArray(this.top_inflow);
    }
    
    public float[] getTop_inflow_veloArray()
    {
        // The result has twice as many entries as the list, alternating the first and second
        // component of each pair.
        return tofloatArray(this.top_inflow_velo);
    }
    
    public int[] getBottom_wallArray()
    {
        return toIntArray(this.bottom_wall);
    }
    
    public int[] getBottom_outflowArray()
    {
        return toIntArray(this.bottom_outflow);
    }
    
    public int[] getBottom_inflowArray()
    {
        return toIntArray(this.bottom_inflow);
    }
    
    public float[] getBottom_inflow_veloArray()
    {
        return tofloatArray(this.bottom_inflow_velo);
    }
    
    public int[] getLeft_wallArray()
    {
        return toIntArray(this.left_wall);
    }
    
    public int[] getLeft_outflowArray()
    {
        return toIntArray(this.left_outflow);
    }
    
    public int[] getLeft_inflowArray()
    {
        return toIntArray(this.left_inflow);
    }
    
    public float[] getLeft_inflow_veloArray()
    {
        return tofloatArray(this.left_inflow_velo);
    }
    
    public int[] getRight_wallArray()
    {
        return toIntArray(this.right_wall);
    }
    
    public int[] getRight_outflowArray()
    {
        return toIntArray(this.right_outflow);
    }
    
    public int[] getRight_inflowArray()
    {
        return toIntArray(this.right_inflow);
    }
    
    public float[] getRight_inflow_veloArray()
    {
        return tofloatArray(this.right_inflow_velo);
    }
    
    //===============================================================HELPER FUNCTIONS AND EXTERNAL CLASSES=============================================================================================================
    //Converts a LinkedList into an int array
    public int[] toIntArray(LinkedList<Integer> list)
    {
        // Sized from the list, so an empty list gives a zero-length array. A null list throws
        // NullPointerException at size().
        int tmp[] = new int[list.size()];
        
        int counter = 0;
        // Copies in list order, for example [3, 7] becomes {3, 7}. A null element throws
        // NullPointerException when unboxed.
        for (Integer i : list)
        {
            tmp[counter++] = i;
        }
        
        return tmp;
    }
    
    //Converts a LinkedList into an float array
    public float[] tofloatArray(LinkedList<Float[]> list)
    {
        // Two slots per pair. For example, [{0.1, 0.0}, {0.2, 0.05}] becomes {0.1, 0.0, 0.2,
        // 0.05}.
        float tmp[] = new float[list.size() * 2];
        
        int counter = 0;
        for (Float[] i : list)
        {
            // Entries beyond index 1 are ignored. An array shorter than two throws
            // ArrayIndexOutOfBoundsException, and a null component throws NullPointerException on
            // unboxing.
            tmp[counter++] = i[0];
            tmp[counter++] = i[1];
        }
        
        return tmp;
    }
    
    //Types of cell shapes
    public enum Shape
    {
        /**
         * NONE means no shape is selected. The chooser dialog in this package sets RECTANGLE.
         */
        NONE, RECTANGLE, CIRCLE, TRIANGLE
    };
    
    //Pre setup scenarios
    public enum Scenario
    {
        /**
         * The field defaults to none.
         */
        cavity, windtunnel, tFlow, reset, none
    };
    
    public enum core
    {
        /**
         * lb2m_main maps the radio label "Java" to this value and "C++" to cpp. Worker falls back
         * to the Java core if loading the C++ core throws UnsatisfiedLinkError.
         */
        java,
        cpp
    };
}
