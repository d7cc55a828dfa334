/*
 * Simulates two-dimensional flow with a nine-direction lattice Boltzmann scheme on a num_x by
 * num_y grid and turns each cell's speed into a 16-bit colour. Construction fills the distribution
 * arrays with a resting equilibrium and sorts cells into inner cells, four corners and per-side
 * wall, outflow and inflow lists taken from Global.Parameter. Each computeTimestep runs
 * nextTimestep, which collides the cells in inner_cells in f and streams them into f_new,
 * recolours them against the step's top speed, patches f_new next to obstacles, walls, outflows
 * and inflows, then swaps f and f_new. setRectangle turns cells into obstacles between steps.
 */
package com.evralin.lb2m.lbm;

import com.evralin.lb2m.helper_classes.Global;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * Populations are stored direction-major: population k of cell c is f[k * num_cells + c], with c =
 * y * num_x + x. Directions 0..8 stream to c+num_x-1, c+num_x, c+num_x+1, c-1, c, c+1, c-num_x-1,
 * c-num_x and c-num_x+1, so k and 8-k are opposites, even k other than 4 are diagonals, odd k are
 * axis moves and 4 is rest.
 */
public class LBMJavaCore implements LBMCore {

    /**
     * 3 multiplies the linear term e·u of every equilibrium and 1.5 the squared speed; their
     * product, 4.5, multiplies (e·u)², as used in collide and in the inflow and outflow formulas.
     */
    protected static final int c_s_p2_inv = 3;
    protected static final float c_s_p2_inv_2 = 1.5f;
    /**
     * Weights for the diagonal (0, 2, 6, 8), axis (1, 3, 5, 7) and rest (4) directions; 4 × 0.0278
     * + 4 × 0.1111 + 0.4444 = 1, so a cell filled with them has density 1.
     */
    protected static final float w_even = 0.02777778f;
    protected static final float w_odd = 0.11111111f;
    protected static final float w_4 = 0.44444445f;

    /**
     * pointer to distribution function f
     * f_new is swapped with f, f_old keeps the previous state
     */
    protected float[] f;
    /**
     * Receives the streamed populations during a step; stream and every boundary handler write
     * here, and after the swap it is the next step's f.
     */
    protected float[] f_new;
    /**
     * Filled by nextTimestep with f as it stands before any collision of that step, so the outflow
     * handlers can read a neighbour's pre-collision population after collide has overwritten f.
     */
    protected float[] f_old;

    /**
     * Row length: an index change of ±1 moves one column and ±num_x one row.
     */
    private int num_x = Global.Parameter.getNum_x();
    private int num_y = Global.Parameter.getNum_y();
    /**
     * Size of one direction block; f, f_new and f_old each hold nine such blocks.
     */
    private int num_cells = num_x * num_y;

    // Internal variables
    private float tau_div = 1.f / Global.Parameter.getTau();

    // global max velocity
    private float max_velo = 0;

    /**
     * Cells off the outer border, added row by row by initCellArrays; only these are collided,
     * streamed and recoloured, and setRectangle removes cells from it.
     */
    private LinkedList<Integer> inner_cells = new LinkedList<>();

    /**
     * Obstacle cells added by setRectangle; each step they bounce back on all four sides and keep
     * colour 0.
     */
    private LinkedList<Integer> inner_wall_cells = new LinkedList<>();

    /**
     * Border cell ids per side, copied from Global.Parameter by the load methods; each kind has
     * its own handler in nextTimestep.
     */
    private LinkedList<Integer> top_wall = new LinkedList<>();
    private LinkedList<Integer> top_outflow = new LinkedList<>();
    private LinkedList<Integer> top_inflow = new LinkedList<>();
    /**
     * Parallel to top_inflow: entry i is the {x, y} velocity of the i-th inflow cell, one segment
     * velocity per cell as filled by loadInflow.
     */
    private LinkedList<Float[]> top_inflow_velo = new LinkedList<>();

    private LinkedList<Integer> bottom_wall = new LinkedList<>();
    private LinkedList<Integer> bottom_outflow = new LinkedList<>();
    private LinkedList<Integer> bottom_inflow = new LinkedList<>();
    private LinkedList<Float[]> bottom_inflow_velo = new LinkedList<>();

    private LinkedList<Integer> right_wall = new LinkedList<>();
    private LinkedList<Integer> right_outflow = new LinkedList<>();
    private LinkedList<Integer> right_inflow = new LinkedList<>();
    private LinkedList<Float[]> right_inflow_velo = new LinkedList<>();

    private LinkedList<Integer> left_wall = new LinkedList<>();
    private LinkedList<Integer> left_outflow = new LinkedList<>();
    private LinkedList<Integer> left_inflow = new LinkedList<>();
    private LinkedList<Float[]> left_inflow_velo = new LinkedList<>();

    /**
     *  Upper left wall cell
     */
    private int left_top_wc;

    /**
     * Upper right wall cell
     */
    private int right_top_wc;

    /**
     * Bottom left wall cell
     */
    private int left_bot_wc;

    /**
     * Bottom right wall cell
     */
    private int right_bot_wc;

    /**
     * colour percentage
     * the percentage of color value scaling
     */
    private float color_percentage;

    /* colors */
    protected short[] color_s;

    /**
     * heavy computed arrays
     */
    protected float[] u;
    /**
     * u (x, y pairs), rho and abs_velo are written only by collide, so border cells keep 0 and
     * cells turned into obstacles keep their last values; outflow handlers read u of the fluid
     * neighbour.
     */
    protected float[] rho;
    private float[] abs_velo;

    /**
     * The arrays are allocated before initCellArrays because the load methods paint border cells
     * into color_s.
     */
    public LBMJavaCore() {
        num_x = Global.Parameter.getNum_x();
        num_y = Global.Parameter.getNum_y();
        color_percentage = Global.Parameter.getColorPercentage();

        color_s = new short[num_x * num_y];
        // Two floats per cell: u[2c] is the x part and u[2c + 1] the y part.
        u = new float[num_x * num_y * 2];
        rho = new float[num_x * num_y];
        abs_velo = new float[num_x * num_y];

        initDistFunction();
        initCellArrays();
    }

    /**
     * Appends each wall cell id to des and paints it 0; border colours are never overwritten
     * later, because updateColor runs only on inner cells.
     */
    private void loadWall(LinkedList<Integer> src, LinkedList<Integer> des) {
        for (int i = 0; i < src.size(); i++) {
            des.add(src.get(i));
            color_s[src.get(i)] = 0x0000;
        }
    }

    /**
     * Works like loadWall, but marks outflow cells with a colour of their own.
     */
    private void loadOutflow(LinkedList<Integer> src, LinkedList<Integer> des) {
        for (int i = 0; i < src.size(); i++) {
            des.add(src.get(i));
            color_s[src.get(i)] = 0x003E;
        }
    }

    /**
     * Copies inflow cells into des and gives each a velocity from velo_src. Cells form one segment
     * while each next id equals the previous id plus cell_offset; a break starts the next segment
     * and the next velocity. Example with offset 1: ids 3, 4, 5, 9, 10 and velocities A, B give A,
     * A, A, B, B. velo_src needs at least as many entries as there are segments; an empty src adds
     * nothing.
     */
    private void loadInflow(LinkedList<Integer> src, LinkedList<Integer> des, LinkedList<Float[]> velo_src, LinkedList<Float[]> velo_des, int cell_offset) {
        int segment_counter = 0;
        // Stops one short so src.get(i + 1) stays in range; the last id is handled after the loop.
        for (int i = 0; i < src.size() - 1; i++) {

            des.add(src.get(i));
            velo_des.add(velo_src.get(segment_counter));
            color_s[src.get(i)] = (short) 0xF800;

            /**
             * Jump to the next segment, if the current segment has come to an end (one gap)
             */
            if (src.get(i) + cell_offset != src.get(i + 1)) {
                // Raised after the current cell was added, so the cell before a gap still takes
                // the old segment's velocity.
                segment_counter++;
            }
        }

        // Guard for an empty list, where src.size() - 1 would be -1.
        if (src.size() > 0) {
            des.add(src.get(src.size() - 1));
            velo_des.add(velo_src.get(segment_counter));
            color_s[src.get(src.size() - 1)] = (short) 0xF800;
        }
    }


    /**
     * Top cells run along a row, so consecutive ids of one segment differ by 1.
     */
    private void loadTopCells() {
        loadWall(Global.Parameter.getTop_wall(), top_wall);
        loadOutflow(Global.Parameter.getTop_outflow(), top_outflow);
        loadInflow(Global.Parameter.getTop_inflow(), top_inflow, Global.Parameter.getTop_inflow_velo(), top_inflow_velo, 1);
    }

    private void loadBottomCells() {
        loadWall(Global.Parameter.getBottom_wall(), bottom_wall);
        loadOutflow(Global.Parameter.getBottom_outflow(), bottom_outflow);
        // Offset -1: a bottom segment continues only while ids decrease by one.
        loadInflow(Global.Parameter.getBottom_inflow(), bottom_inflow, Global.Parameter.getBottom_inflow_velo(), bottom_inflow_velo, -1);
    }

    private void loadRightCells() {
        loadWall(Global.Parameter.getRight_wall(), right_wall);
        loadOutflow(Global.Parameter.getRight_outflow(), right_outflow);
        // Right cells run down a column, so a segment's ids step by num_x; left segments below
        // step by -num_x, that is, decreasing ids.
        loadInflow(Global.Parameter.getRight_inflow(), right_inflow, Global.Parameter.getRight_inflow_velo(), right_inflow_velo, num_x);
    }

    private void loadLeftCells() {
        loadWall(Global.Parameter.getLeft_wall(), left_wall);
        loadOutflow(Global.Parameter.getLeft_outflow(), left_outflow);
        loadInflow(Global.Parameter.getLeft_inflow(), left_inflow, Global.Parameter.getLeft_inflow_velo(), left_inflow_velo, -num_x);
    }

    /**
     * Loads the side lists, then scans the grid once to record corner ids and inner cells; every
     * list is only appended to, so a second call would add each id again.
     */
    public void initCellArrays() {
        loadTopCells();
        loadBottomCells();
        loadLeftCells();
        loadRightCells();


        // Fills the arrays for computation based on the cells which are normal cells or wallcells
        int c_counter = 0;

        // c_counter walks the cells row by row and always equals y * num_x + x.
        for (int y = 0; y < num_y; ++y) {

            for (int x = 0; x < num_x; ++x) {

                // The four corners get their own bounce-back in nextTimestep; other border cells
                // are neither corners nor inner and are handled only through the side lists.
                if (y == 0 && x == 0) {
                    left_top_wc = c_counter;
                } else if (y == 0 && x == num_x - 1) {
                    right_top_wc = c_counter;
                } else if (y == num_y - 1 && x == 0) {
                    left_bot_wc = c_counter;
                } else if (y == num_y - 1 && x == num_x - 1) {
                    right_bot_wc = c_counter;
                } else if (y != 0 && y != (num_y - 1) && x != 0 && x != (num_x - 1)) {
                    // Inner cells are added in increasing id order; a 3 × 3 grid has just one, id
                    // 4.
                    inner_cells.add(c_counter);
                }
                ++c_counter;
            }
        }

    }

    /**
     * Fills f and f_new with each direction's weight, the equilibrium for density 1 and zero
     * velocity, and allocates an all-zero f_old that the first step overwrites.
     */
    public void initDistFunction() {
        float f_data_1[] = new float[num_x * num_y * 9];
        float f_data_2[] = new float[num_x * num_y * 9];

        int j = 0;

        // i and j advance together and j carries on from the previous loop, so the nine loops fill
        // blocks 0..8 in turn.
        for(int i = j; i < num_cells; ++i, ++j) {
            f_data_1[j] = w_even;
            f_data_2[j] = w_even;

        }

        for(int i = j; i < num_cells * 2; ++i, ++j) {
            f_data_1[j] = w_odd;
            f_data_2[j] = w_odd;
        }

        for(int i = j; i < num_cells * 3; ++i, ++j) {
            f_data_1[j] = w_even;
            f_data_2[j] = w_even;
        }

        for(int i = j; i < num_cells * 4; ++i, ++j) {
            f_data_1[j] = w_odd;
            f_data_2[j] = w_odd;
        }

        // Block 4 is the rest direction and gets the largest weight.
        for(int i = j; i < num_cells * 5; ++i, ++j) {
            f_data_1[j] = w_4;
            f_data_2[j] = w_4;
        }

        for(int i = j; i < num_cells * 6; ++i, ++j) {
            f_data_1[j] = w_odd;
            f_data_2[j] = w_odd;
        }

        for(int i = j; i < num_cells * 7; ++i, ++j) {
            f_data_1[j] = w_even;
            f_data_2[j] = w_even;
        }

        for(int i = j; i < num_cells * 8; ++i, ++j) {
            f_data_1[j] = w_odd;
            f_data_2[j] = w_odd;
        }


        for(int i = j; i < num_cells * 9; ++i, ++j) {
            f_data_1[j] = w_even;
            f_data_2[j] = w_even;

        }

        // Both arrays start at the same equilibrium, so after the first swap slots that no step
        // writes still hold these values.
        f = f_data_1;
        f_new = f_data_2;

        f_old = new float[f.length];

    }

    /**
     * One simulation step. Order matters: f_old is copied before any collision, all collisions
     * finish before colours use max_velo, boundary handlers run after streaming because they patch
     * f_new, and the swap comes last. Handlers run obstacles, corners, walls, outflows, inflows,
     * so where two write the same f_new slot the later kind wins.
     */
    public final void nextTimestep(short[] color) {
        // Reset the maximum velocity
        max_velo = 0;

        // Save old state of distribution function
        System.arraycopy(f, 0, f_old, 0, f.length);

        /**
         * Go through every cell, except the wall cells
         */
        Iterator iterator = inner_cells.iterator();
        // Collide and stream can share one pass: stream reads only this cell's own f values, just
        // collided, and writes only to f_new.
        while(iterator.hasNext()) {
            Integer cell = (Integer) iterator.next();
            collide(cell);
            stream(cell);
        }

        // A second pass, because max_velo is final only once every cell has collided.
        iterator = inner_cells.iterator();
        while(iterator.hasNext()) {
            Integer cell = (Integer) iterator.next();
            updateColor(cell);
        }


        // Obstacle cells are not collided but still receive neighbours' streamed populations in
        // f_new; innerWallCell sends them back.
        iterator = inner_wall_cells.iterator();
        while(iterator.hasNext()) {
            Integer cell = (Integer) iterator.next();
            innerWallCell(cell);
        }

        // Wallcells - Left top, right bottom etc.
        wall_lt(left_top_wc);
        wall_rt(right_top_wc);
        wall_lb(left_bot_wc);
        wall_rb(right_bot_wc);

        // Side walls reflect the straight and both diagonal populations that fluid neighbours
        // streamed into each wall cell.
        iterator = top_wall.iterator();
        while(iterator.hasNext()) {
            Integer cell = (Integer) iterator.next();
            wall_t(cell);
        }

        iterator = bottom_wall.iterator();
        while(iterator.hasNext()) {
            Integer cell = (Integer) iterator.next();
            wall_b(cell);
        }

        iterator = left_wall.iterator();
        while(iterator.hasNext()) {
            Integer cell = (Integer) iterator.next();
            wall_l(cell);
        }

        for (int c_id : right_wall) {
            wall_r(c_id);
        }

        // Outflowcells
        for (int c_id : top_outflow) {
            // Outflow runs after all wall handling, so on a slot both write, the outflow value
            // stays.
            outflow_t(c_id);
        }

        for (int c_id : bottom_outflow) {
            outflow_b(c_id);
        }

        for (int c_id : left_outflow) {
            outflow_l(c_id);
        }

        for (int c_id : right_outflow) {
            outflow_r(c_id);
        }

        // Inflowcells
        int counter = 0;
        // counter pairs each inflow cell with its entry in the parallel velocity list filled by
        // loadInflow.
        for (int c_id : top_inflow) {
            inflow_t(c_id, top_inflow_velo.get(counter++));
        }

        counter = 0;
        for (int c_id : bottom_inflow) {
            inflow_b(c_id, bottom_inflow_velo.get(counter++));
        }

        counter = 0;
        for (int c_id : left_inflow) {
            inflow_l(c_id, left_inflow_velo.get(counter++));
        }

        counter = 0;
        for (int c_id : right_inflow) {
            inflow_r(c_id, right_inflow_velo.get(counter++));
        }

        // Swap f and f_new, so that f now contains the streamed cells
        float[] tmp = f_new;
        // After the swap f holds the streamed and boundary-patched populations for the next step,
        // and the old f becomes the target of the next step's streaming.
        f_new = f;
        f = tmp;
    }

    /**
     * Collision
     *
     * @param cell_id id of cell to compute
     */
    public final void collide(int cell_id) {
        // compute moments
        rho[cell_id] = f[cell_id] + f[num_cells + cell_id] +
                f[num_cells * 2 + cell_id] + f[num_cells * 3 + cell_id] +
                f[num_cells * 4 + cell_id] + f[num_cells * 5 + cell_id] +
                f[num_cells * 6 + cell_id] + f[num_cells * 7 + cell_id] +
                f[num_cells * 8 + cell_id];

        // x velocity: directions with an x step of +1 (2, 5, 8) minus those with -1 (0, 3, 6),
        // divided by density; a rho of 0 would give NaN or infinity.
        u[cell_id * 2] = (-f[cell_id] + f[num_cells * 2 + cell_id] -
                f[num_cells * 3 + cell_id] + f[num_cells * 5 + cell_id] -
                f[num_cells * 6 + cell_id] + f[num_cells * 8 + cell_id]) / rho[cell_id];

        // y velocity counts directions 6, 7, 8, which stream towards row 0, as positive and 0, 1,
        // 2 as negative, so positive u_y points to lower row indices.
        u[cell_id * 2 + 1] = (-f[cell_id] - f[num_cells + cell_id] -
                f[num_cells * 2 + cell_id] + f[num_cells * 6 + cell_id] +
                f[num_cells * 7 + cell_id] + f[num_cells * 8 + cell_id]) / rho[cell_id];

        // Collide f0 and f8
        float tmp_feq = w_even * rho[cell_id] * (1.f +
                c_s_p2_inv * (-u[cell_id * 2] - u[cell_id * 2 + 1]) +
                (u[cell_id * 2] + u[cell_id * 2 + 1]) * (u[cell_id * 2] + u[cell_id * 2 + 1]) * (c_s_p2_inv * c_s_p2_inv_2) -
                c_s_p2_inv_2 * (u[cell_id * 2] * u[cell_id * 2] + u[cell_id * 2 + 1] * u[cell_id * 2 + 1]));
        // BGK step f -= (f - feq) / tau; with tau = 1 the population becomes its equilibrium.
        // Example: tau = 2, f = 0.03, feq = 0.02 gives 0.025.
        f[cell_id] = f[cell_id] - tau_div * (f[cell_id] - (tmp_feq));
        // Direction 8 is opposite 0, so its equilibrium equals tmp_feq with the linear term's sign
        // changed; subtracting 2 × w × rho × 3(e·u) flips it without recomputing.
        f[num_cells * 8 + cell_id] = f[num_cells * 8 + cell_id] -
                tau_div * (f[num_cells * 8 + cell_id] - (tmp_feq - 2.f * w_even *
                        rho[cell_id] * (-u[cell_id * 2] - u[cell_id * 2 + 1]) * c_s_p2_inv));

        // Pair 1 and 7: e·u is -u_y for 1 and +u_y for 7.
        tmp_feq = w_odd * rho[cell_id] * (1.f +
                c_s_p2_inv * (-u[cell_id * 2 + 1]) +
                u[cell_id * 2 + 1] * u[cell_id * 2 + 1] * (c_s_p2_inv * c_s_p2_inv_2) -
                c_s_p2_inv_2 * (u[cell_id * 2] * u[cell_id * 2] + u[cell_id * 2 + 1] * u[cell_id * 2 + 1]));
        f[num_cells + cell_id] = f[num_cells + cell_id] -
                tau_div * (f[num_cells + cell_id] - (tmp_feq));
        f[num_cells * 7 + cell_id] = f[num_cells * 7 + cell_id] -
                tau_div * (f[num_cells * 7 + cell_id] - (tmp_feq + 2.f * w_odd *
                        rho[cell_id] * u[cell_id * 2 + 1] * c_s_p2_inv));

        // Pair 2 and 6: e·u is u_x - u_y for 2 and its negative for 6.
        tmp_feq = w_even * rho[cell_id] * (1.f +
                c_s_p2_inv * (u[cell_id * 2] - u[cell_id * 2 + 1]) +
                (u[cell_id * 2] - u[cell_id * 2 + 1]) * (u[cell_id * 2] - u[cell_id * 2 + 1]) * (c_s_p2_inv * c_s_p2_inv_2) -
                c_s_p2_inv_2 * (u[cell_id * 2] * u[cell_id * 2] + u[cell_id * 2 + 1] * u[cell_id * 2 + 1]));
        f[num_cells * 2 + cell_id] = f[num_cells * 2 + cell_id] -
                tau_div * (f[num_cells * 2 + cell_id] - (tmp_feq));
        f[num_cells * 6 + cell_id] = f[num_cells * 6 + cell_id] -
                tau_div * (f[num_cells * 6 + cell_id] - (tmp_feq - 2.f * w_even *
                        rho[cell_id] * (u[cell_id * 2] - u[cell_id * 2 + 1]) * c_s_p2_inv));

        // Pair 3 and 5: e·u is -u_x for 3 and +u_x for 5.
        tmp_feq = w_odd * rho[cell_id] * (1.f +
                c_s_p2_inv * (-u[cell_id * 2]) +
                u[cell_id * 2] * u[cell_id * 2] * (c_s_p2_inv * c_s_p2_inv_2) -
                c_s_p2_inv_2 * (u[cell_id * 2] * u[cell_id * 2] + u[cell_id * 2 + 1] * u[cell_id * 2 + 1]));
        f[num_cells * 3 + cell_id] = f[num_cells * 3 + cell_id] -
                tau_div * (f[num_cells * 3 + cell_id] - (tmp_feq));
        f[num_cells * 5 + cell_id] = f[num_cells * 5 + cell_id] -
                tau_div * (f[num_cells * 5 + cell_id] - (tmp_feq + 2.f * w_odd *
                        rho[cell_id] * u[cell_id * 2] * c_s_p2_inv));

        // The rest direction has no linear or (e·u)² term, only the squared-speed correction.
        f[num_cells * 4 + cell_id] = f[num_cells * 4 + cell_id] -
                tau_div * (f[num_cells * 4 + cell_id] - (w_4 * rho[cell_id] *
                        (1.f - c_s_p2_inv_2 * (
                                u[cell_id * 2] * u[cell_id * 2] + u[cell_id * 2 + 1] * u[cell_id * 2 + 1]))));

        // Speed is kept for colouring, and max_velo collects the highest speed of this step.
        abs_velo[cell_id] = (float) Math.sqrt(
                u[cell_id * 2] * u[cell_id * 2] + u[cell_id * 2 + 1] * u[cell_id * 2 + 1]);
        if (max_velo < abs_velo[cell_id]) {
            max_velo = abs_velo[cell_id];
        }
    }

    /**
     * Streaming
     *
     * @param cell_id id of cell to compute
     */
    public final void stream(int cell_id) {

        // Stream information to the correct neighbour cells
        f_new[num_x + cell_id - 1] = f[cell_id];
        // Every target is a neighbour of an inner cell and so lies inside the grid; border
        // neighbours receive populations that the boundary handlers then read or overwrite.
        f_new[cell_id + num_x + num_cells] = f[num_cells + cell_id];
        f_new[cell_id + num_x + 1 + num_cells * 2] = f[num_cells * 2 + cell_id];
        f_new[cell_id - 1 + num_cells * 3] = f[cell_id + num_cells * 3];
        // The rest population stays in its own cell.
        f_new[cell_id + num_cells * 4] = f[cell_id + num_cells * 4];
        f_new[cell_id + 1 + num_cells * 5] = f[cell_id + num_cells * 5];
        f_new[cell_id - num_x - 1 + num_cells * 6] = f[cell_id + num_cells * 6];
        f_new[cell_id - num_x + num_cells * 7] = f[cell_id + num_cells * 7];
        f_new[cell_id - num_x + 1 + num_cells * 8] = f[cell_id + num_cells * 8];

    }

    /**
     * Compute the color for given cell
     */
    private void updateColor(int cell_id) {
        // pcol is the speed relative to color_percentage times the step's top speed; a
        // color_percentage below 1 saturates more cells, e.g. 0.5 makes any cell at half the top
        // speed reach 1. When max_velo is 0, 0/0 gives NaN, both clamps and the first branch fail,
        // and the else branch casts NaN to 0, giving colour 0.
        float pcol = abs_velo[cell_id] / (max_velo * color_percentage);

        if (pcol < 0) {
            pcol = 0;
        }

        if (pcol > 1) {
            pcol = 1;
        }

        // Bits follow a 5-6-5 layout: red from bit 11, six green bits from bit 5, blue in the low
        // five bits. Example: pcol 0.25 gives green 31 and blue 15.
        if (pcol <= 0.5) {
            short color = 0;

            // Set the green value of the color
            color |= (short) (pcol / 0.5f * 63) << 5;

            // blue value: 0.5 -> 0, 0 -> 31
            color |= (short) ((0.5f - pcol) * 2 * 31);

            // set color for current cell
            color_s[cell_id] = color;
        } else {
            // red value: values between 0.5 and 1 are scaled to 0..31
            short r = (short) ((pcol - 0.5f) * 2 * 31);
            // For r = 31 the shift gives 63488, which the short cast wraps to a negative number
            // with the same 16 bits. Example: pcol 0.75 gives red 15 and green 31.
            short color = (short) (r << 11);

            // green value: values between 0.5 and 1 are scaled to 63..0
            color |= (short) ((1 - pcol) / 0.5f * 63) << 5;

            // set color for current cell
            color_s[cell_id] = color;
        }

    }

    @Override
    public void computeTimestep(short[] color) {
        // Re-read every step so a changed colour percentage shows on the next step.
        color_percentage = Global.Parameter.getColorPercentage();
        nextTimestep(color);

        // color must hold at least num_cells entries; it receives the whole grid, border and
        // obstacle colours included.
        System.arraycopy(color_s, 0, color, 0, num_cells);
    }

    /**
     * Turns cells into obstacles; this takes effect on the next step, since nextTimestep reads
     * both lists.
     */
    @Override
    public void setRectangle(Integer[] cell_ids) {
        // Each id, inner or not, is added to inner_wall_cells, so a repeated id is added again;
        // only ids still in inner_cells are removed from it and set to colour 0.
        for (Integer cid : cell_ids) {
            if (inner_cells.contains(cid)) {
                // remove(int) with the found index drops that element; contains and indexOf each
                // scan the list.
                inner_cells.remove(inner_cells.indexOf(cid));
                color_s[cid] = 0;
            }
            inner_wall_cells.add(cid);
        }
    }

    /**
     * Wallcells left top
     */
    private void wall_lt(int l_ib_w_c) {
        // The next-row, next-column neighbour streamed direction 6 into this cell; that value goes
        // back to it as direction 2, the opposite.
        f_new[num_x + l_ib_w_c + 1 + num_cells * 2] = f_new[num_cells * 6 + l_ib_w_c];
    }

    /**
     * Wallcells right top
     */
    private void wall_rt(int l_ib_w_c) {
        // Same for the next-row, previous-column neighbour: direction 8 came in, direction 0 goes
        // back.
        f_new[num_x + l_ib_w_c - 1] = f_new[num_cells * 8 + l_ib_w_c];
    }

    /**
     * Wallcells left bottom
     */
    private void wall_lb(int l_ib_w_c) {
        // Previous-row, next-column neighbour: direction 0 came in, direction 8 goes back.
        f_new[l_ib_w_c - num_x + 1 + num_cells * 8] = f_new[l_ib_w_c];
    }

    /**
     * Wallcells right bottom
     */
    private void wall_rb(int l_ib_w_c) {
        // Previous-row, previous-column neighbour: direction 2 came in, direction 6 goes back.
        f_new[l_ib_w_c - num_x - 1 + num_cells * 6] = f_new[l_ib_w_c + num_cells * 2];
    }

    /**
     * Wallcells left
     */
    private void wall_l(int l_ib_w_c) {
        // The next-column neighbour streamed direction 3 in and gets it back as direction 5; then
        // the two diagonals reaching this cell from that column are reflected the same way.
        f_new[l_ib_w_c + 1 + num_cells * 5] = f_new[l_ib_w_c + num_cells * 3];
        wall_lt(l_ib_w_c);
        wall_lb(l_ib_w_c);
    }

    /**
     * Wallcells right
     */
    private void wall_r(int l_ib_w_c) {
        // Mirror of wall_l: direction 5 from the previous column returns as direction 3.
        f_new[l_ib_w_c - 1 + num_cells * 3] = f_new[l_ib_w_c + num_cells * 5];
        wall_rb(l_ib_w_c);
        wall_rt(l_ib_w_c);
    }

    /**
     * Wallcells top
     */
    private void wall_t(int l_ib_w_c) {
        // The next-row neighbour streamed direction 7 in and gets it back as direction 1.
        f_new[num_x + l_ib_w_c + num_cells] =
                f_new[l_ib_w_c + num_cells * 7];
        wall_rt(l_ib_w_c);
        wall_lt(l_ib_w_c);
    }

    /**
     * Wallcells bottom
     */
    private void wall_b(int l_ib_w_c) {
        // The previous-row neighbour streamed direction 1 in and gets it back as direction 7.
        f_new[l_ib_w_c - num_x + num_cells * 7] =
                f_new[l_ib_w_c + num_cells];
        wall_lb(l_ib_w_c);
        wall_rb(l_ib_w_c);
    }

    //prescribed boundaries
    /**
     * Inflowcell left top
     */
    private void inflow_lt(int l_ib_w_c, float inflow_velo_x, float inflow_velo_y) {
        // Sets direction 2 of the next-row, next-column neighbour to the equilibrium for density 1
        // and the given velocity, with e·u = u_x - u_y; what streaming put there is replaced.
        f_new[num_x + l_ib_w_c + 1 + num_cells * 2] = w_even * (1.f +
                c_s_p2_inv * (inflow_velo_x - inflow_velo_y) +
                c_s_p2_inv * c_s_p2_inv_2 * ((inflow_velo_x - inflow_velo_y) * (inflow_velo_x - inflow_velo_y)) -
                c_s_p2_inv_2 * (inflow_velo_x * inflow_velo_x + inflow_velo_y * inflow_velo_y));
    }

    /**
     * Inflowcell right top
     */
    private void inflow_rt(int l_ib_w_c, float inflow_velo_x, float inflow_velo_y) {
        f_new[num_x + l_ib_w_c - 1] = w_even * (1.f +
                c_s_p2_inv * (-inflow_velo_x - inflow_velo_y) +
                c_s_p2_inv * c_s_p2_inv_2 * ((-inflow_velo_x - inflow_velo_y) * (-inflow_velo_x - inflow_velo_y)) -
                c_s_p2_inv_2 * (inflow_velo_x * inflow_velo_x + inflow_velo_y * inflow_velo_y));
    }

    /**
     * Inflowcell left bottom
     */
    private void inflow_lb(int l_ib_w_c, float inflow_velo_x, float inflow_velo_y) {
        f_new[l_ib_w_c - num_x + 1 + num_cells * 8] = w_even * (1.f +
                c_s_p2_inv * (inflow_velo_x + inflow_velo_y) +
                c_s_p2_inv * c_s_p2_inv_2 * ((inflow_velo_x + inflow_velo_y) * (inflow_velo_x + inflow_velo_y)) -
                c_s_p2_inv_2 * (inflow_velo_x * inflow_velo_x + inflow_velo_y * inflow_velo_y));
    }

    /**
     * Inflowcell right bottom
     */
    private void inflow_rb(int l_ib_w_c, float inflow_velo_x, float inflow_velo_y) {
        f_new[l_ib_w_c - num_x - 1 + num_cells * 6] = w_even * (1.f +
                c_s_p2_inv * (-inflow_velo_x + inflow_velo_y) +
                c_s_p2_inv * c_s_p2_inv_2 * ((-inflow_velo_x + inflow_velo_y) * (-inflow_velo_x + inflow_velo_y)) -
                c_s_p2_inv_2 * (inflow_velo_x * inflow_velo_x + inflow_velo_y * inflow_velo_y));
    }

    /**
     * Inflowcells left
     */
    private void inflow_l(int l_ib_i_c, Float[] inflow_velocity) {
        // Unboxing throws a NullPointerException if either entry is null; only the first two
        // entries are read.
        float inflow_velo_x = inflow_velocity[0];
        float inflow_velo_y = inflow_velocity[1];

        // Example: velocity (0.1, 0) gives (1 + 0.3 + 0.045 - 0.015) / 9 ≈ 0.1478 for the
        // population entering the next-column neighbour.
        f_new[l_ib_i_c + 1 + num_cells * 5] = w_odd * (1.f + c_s_p2_inv * inflow_velo_x +
                c_s_p2_inv * c_s_p2_inv_2 * (inflow_velo_x * inflow_velo_x) -
                c_s_p2_inv_2 * (inflow_velo_x * inflow_velo_x + inflow_velo_y * inflow_velo_y));

        // The two diagonals entering the next column are set the same way, so all three
        // populations this cell would send into that column are prescribed.
        inflow_lt(l_ib_i_c, inflow_velo_x, inflow_velo_y);
        inflow_lb(l_ib_i_c, inflow_velo_x, inflow_velo_y);
    }

    /**
     * Inflow right
     */
    private void inflow_r(int l_ib_i_c, Float[] inflow_velocity) {
        float inflow_velo_x = inflow_velocity[0];
        float inflow_velo_y = inflow_velocity[1];
        f_new[l_ib_i_c - 1 + num_cells * 3] = w_odd * (1.f + c_s_p2_inv * (-inflow_velo_x) +
                c_s_p2_inv * c_s_p2_inv_2 * (inflow_velo_x * inflow_velo_x) -
                c_s_p2_inv_2 * (inflow_velo_x * inflow_velo_x + inflow_velo_y * inflow_velo_y));

        inflow_rb(l_ib_i_c, inflow_velo_x, inflow_velo_y);
        inflow_rt(l_ib_i_c, inflow_velo_x, inflow_velo_y);
    }

    /**
     * Inflow top
     */
    private void inflow_t(int l_ib_i_c, Float[] inflow_velocity) {
        float inflow_velo_x = inflow_velocity[0];
        float inflow_velo_y = inflow_velocity[1];
        // Direction 1 has e·u = -u_y, so a positive u_y lowers what enters the next row.
        f_new[num_x + l_ib_i_c + num_cells] = w_odd * (1.f + c_s_p2_inv * (-inflow_velo_y) +
                c_s_p2_inv * c_s_p2_inv_2 * (inflow_velo_y * inflow_velo_y) -
                c_s_p2_inv_2 * (inflow_velo_x * inflow_velo_x + inflow_velo_y * inflow_velo_y));

        inflow_lt(l_ib_i_c, inflow_velo_x, inflow_velo_y);
        inflow_rt(l_ib_i_c, inflow_velo_x, inflow_velo_y);
    }

    /**
     * Inflow bottom
     */
    private void inflow_b(int l_ib_i_c, Float[] inflow_velocity) {
        float inflow_velo_x = inflow_velocity[0];
        float inflow_velo_y = inflow_velocity[1];
        // Direction 7 has e·u = +u_y.
        f_new[l_ib_i_c - num_x + num_cells * 7] = w_odd * (1.f +
                c_s_p2_inv * inflow_velo_y +
                c_s_p2_inv * c_s_p2_inv_2 * inflow_velo_y * inflow_velo_y -
                c_s_p2_inv_2 * (inflow_velo_x * inflow_velo_x +
                        inflow_velo_y * inflow_velo_y));

        inflow_lb(l_ib_i_c, inflow_velo_x, inflow_velo_y);
        inflow_rb(l_ib_i_c, inflow_velo_x, inflow_velo_y);
    }

    /**
     * Outflow cells left top
     */
    private void outflow_lt(int l_ib_o_c) {
        // Uses the velocity collide computed this step for the fluid neighbour that direction 2
        // reaches.
        float u_x = u[(num_x + l_ib_o_c + 1) * 2];
        float u_y = u[(num_x + l_ib_o_c + 1) * 2 + 1];
        // Twice the direction-independent part of the equilibrium at density 1, minus that
        // neighbour's opposite population from f_old, the pre-collision copy. With u = 0 and f_old
        // = w_even it gives w_even again.
        f_new[num_x + l_ib_o_c + 1 + num_cells * 2] =
                2.f * w_even * (1.f -
                        c_s_p2_inv_2 * (u_x * u_x + u_y * u_y) +
                        c_s_p2_inv * c_s_p2_inv_2 * (u_x - u_y) * (u_x - u_y))
                        - (f_old[num_x + l_ib_o_c + 1 + num_cells * 6]);
    }

    /**
     * Outflow cells right top
     */
    private void outflow_rt(int l_ib_o_c) {
        float u_x = u[(num_x + l_ib_o_c - 1) * 2];
        float u_y = u[(num_x + l_ib_o_c - 1) * 2 + 1];
        f_new[num_x + l_ib_o_c - 1] =
                2.f * w_even * (1.f -
                        c_s_p2_inv_2 * (u_x * u_x + u_y * u_y) +
                        c_s_p2_inv * c_s_p2_inv_2 * (-u_x - u_y) * (-u_x - u_y))
                        - (f_old[num_x + l_ib_o_c - 1 + num_cells * 8]);
    }

    /**
     * Outflow cells left bottom
     */
    private void outflow_lb(int l_ib_o_c) {
        float u_x = u[(l_ib_o_c - num_x + 1) * 2];
        float u_y = u[(l_ib_o_c - num_x + 1) * 2 + 1];
        f_new[l_ib_o_c - num_x + 1 + num_cells * 8] =
                2.f * w_even * (1.f -
                        c_s_p2_inv_2 * (u_x * u_x + u_y * u_y) +
                        c_s_p2_inv * c_s_p2_inv_2 * (u_x + u_y) * (u_x + u_y))
                        - (f_old[l_ib_o_c - num_x + 1]);
    }

    /**
     * Outflow cells right bottom
     */
    private void outflow_rb(int l_ib_o_c) {
        float u_x = u[(l_ib_o_c - num_x - 1) * 2];
        float u_y = u[(l_ib_o_c - num_x - 1) * 2 + 1];
        f_new[l_ib_o_c - num_x - 1 + num_cells * 6] =
                2.f * w_even * (1.f -
                        c_s_p2_inv_2 * (u_x * u_x + u_y * u_y) +
                        c_s_p2_inv * c_s_p2_inv_2 * (-u_x + u_y) * (-u_x + u_y))
                        - (f_old[l_ib_o_c - num_x - 1 + num_cells * 2]);
    }

    /**
     * Outflowcell left
     */
    private void outflow_l(int l_ib_o_c) {
        float u_x = u[(l_ib_o_c + 1) * 2];
        float u_y = u[(l_ib_o_c + 1) * 2 + 1];
        // Example: u = (0.1, 0) and f_old = 0.11 give 2/9 × (1 - 0.015 + 0.045) - 0.11 ≈ 0.1189.
        f_new[l_ib_o_c + 1 + num_cells * 5] =
                2.f * w_odd * (1.f -
                        c_s_p2_inv_2 * (u_x * u_x + u_y * u_y) +
                        c_s_p2_inv * c_s_p2_inv_2 * (u_x * u_x)) - (f_old[l_ib_o_c + 1 + num_cells * 3]);

        // The diagonals into the next column are handled the same way.
        outflow_lt(l_ib_o_c);
        outflow_lb(l_ib_o_c);
    }

    /**
     * Outflowcell right
     */
    private void outflow_r(int l_ib_o_c) {
        float u_x = u[(l_ib_o_c - 1) * 2];
        float u_y = u[(l_ib_o_c - 1) * 2 + 1];
        f_new[l_ib_o_c - 1 + num_cells * 3] =
                2.f * w_odd * (1.f -
                        c_s_p2_inv_2 * (u_x * u_x + u_y * u_y) +
                        c_s_p2_inv * c_s_p2_inv_2 * (u_x * u_x)) - (f_old[l_ib_o_c - 1 + num_cells * 5]);

        outflow_rb(l_ib_o_c);
        outflow_rt(l_ib_o_c);
    }

    /**
     * Outflow top
     */
    private void outflow_t(int l_ib_o_c) {
        float u_x = u[(num_x + l_ib_o_c) * 2];
        float u_y = u[(num_x + l_ib_o_c) * 2 + 1];
        // Direction 1 into the next row, paired with the opposite direction 7 from f_old.
        f_new[num_x + l_ib_o_c + num_cells] = 2.f * w_odd *
                (1.f -
                        c_s_p2_inv_2 * (u_x * u_x + u_y * u_y) +
                        c_s_p2_inv * c_s_p2_inv_2 * (u_y * u_y)) - (f_old[num_x + l_ib_o_c + num_cells * 7]);
        outflow_lt(l_ib_o_c);
        outflow_rt(l_ib_o_c);
    }

    /**
     * Outflow bottom
     */
    private void outflow_b(int l_ib_o_c) {
        float u_x = u[(l_ib_o_c - num_x) * 2];
        float u_y = u[(l_ib_o_c - num_x) * 2 + 1];
        f_new[l_ib_o_c - num_x + num_cells * 7] =
                2.f * w_odd * (1.f -
                        c_s_p2_inv_2 * (u_x * u_x + u_y * u_y) +
                        c_s_p2_inv * c_s_p2_inv_2 * u_y * u_y) - (f_old[l_ib_o_c - num_x + num_cells]);
        outflow_rb(l_ib_o_c);
        outflow_lb(l_ib_o_c);
    }


    /**
     * Applies all four side reflections, so the eight neighbours get back what they streamed into
     * the obstacle cell; each diagonal is written twice with the same value, since no call changes
     * this cell's own slots.
     */
    private void innerWallCell(int l_ib_i_c) {
        wall_t(l_ib_i_c);
        wall_b(l_ib_i_c);
        wall_r(l_ib_i_c);
        wall_l(l_ib_i_c);
    }
}
