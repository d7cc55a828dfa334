/*
 * These are plain JUnit tests of LBMJavaCore on a 12-by-10 grid, run without Robolectric. setUp
 * stores a closed box in Global.Parameter: every border cell except the four corners is a wall,
 * and every inflow, outflow and velocity list is empty. A test first moves cells out of the wall
 * lists into inflow or outflow lists, and only then constructs a core. It runs a number of steps
 * and reads the core's arrays: u holds x and y per cell, and rho, f and the shared colour buffer
 * are read directly.
 */
package com.evralin.lb2m.lbm;

import com.evralin.lb2m.helper_classes.Global;
import com.evralin.lb2m.helper_classes.Parameter;

import org.junit.Before;
import org.junit.Test;

import java.util.LinkedList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The rules of the Java core: rest, inflow per side and per section, outflow, inner walls and
 * colours.
 */
public class LBMJavaCoreTest
{
    /**
     * Cell index is row * NX + column, with row 0 at the top, so the top wall cells are 1 to 10.
     */
    private static final int NX = 12, NY = 10;
    /**
     * One colour buffer serves every run in a test, so after run it holds the frame written by the
     * last step.
     */
    private final short[] color = new short[NX * NY];

    /** A closed box: every side cell is a wall, numbered as BC_Settings numbers them. */
    @Before
    public void setUp()
    {
        Parameter p = new Parameter();
        p.setNum_x(NX);
        p.setNum_y(NY);
        p.setTau(0.6f);
        p.setColorPercentage(1.0f);
        LinkedList<Integer> top = new LinkedList<>(), bottom = new LinkedList<>();
        LinkedList<Integer> left = new LinkedList<>(), right = new LinkedList<>();
        // Corners are skipped: j runs 1 to NX-2, giving 10 top cells and 10 bottom cells. Bottom
        // cells are numbered from the right, so j=1 is cell 118 and j=10 is cell 109.
        for (int j = 1; j < NX - 1; j++)
        {
            top.add(j);
            bottom.add(NX * NY - 1 - j);
        }
        // The right side is numbered from the top (j=1 is cell 23) and the left from the bottom
        // (j=1 is cell 96, j=8 is cell 12), so the numbering runs clockwise.
        for (int j = 1; j < NY - 1; j++)
        {
            right.add(NX - 1 + j * NX);
            left.add((NY - 1 - j) * NX);
        }
        p.setTop_wall(top);
        p.setBottom_wall(bottom);
        p.setLeft_wall(left);
        p.setRight_wall(right);
        p.setTop_inflow(new LinkedList<>());
        p.setBottom_inflow(new LinkedList<>());
        p.setLeft_inflow(new LinkedList<>());
        p.setRight_inflow(new LinkedList<>());
        p.setTop_outflow(new LinkedList<>());
        p.setBottom_outflow(new LinkedList<>());
        p.setLeft_outflow(new LinkedList<>());
        p.setRight_outflow(new LinkedList<>());
        p.setTop_inflow_velo(new LinkedList<>());
        p.setBottom_inflow_velo(new LinkedList<>());
        p.setLeft_inflow_velo(new LinkedList<>());
        p.setRight_inflow_velo(new LinkedList<>());
        // new LBMJavaCore() takes no arguments, and every test edits these lists before calling
        // it, so the setup is picked up from this shared Parameter.
        Global.Parameter = p;
    }

    /** Turns the given wall cells of a side into an inflow section with one velocity. */
    private static void inflow(LinkedList<Integer> wall, LinkedList<Integer> inflow, LinkedList<Float[]> velo,
                               float vx, float vy, Integer... cells)
    {
        // c is a boxed Integer, so wall.remove(c) calls remove(Object) and drops the cell with
        // that number, not the element at that position.
        for (Integer c : cells)
        {
            wall.remove(c);
            inflow.add(c);
        }
        // Each call adds one velocity pair, so each call forms one section, and sections keep the
        // order of the calls.
        velo.add(new Float[]{vx, vy});
    }

    private LBMJavaCore run(LBMJavaCore core, int steps)
    {
        for (int i = 0; i < steps; i++)
        {
            core.computeTimestep(color);
        }
        return core;
    }

    @Test
    public void closedBoxAtRestStaysAtRest()
    {
        // With no inflow and 200 steps, every velocity must stay within 1e-6 of zero.
        LBMJavaCore core = run(new LBMJavaCore(), 200);
        for (int c = 0; c < NX * NY; c++)
        {
            assertEquals(0f, core.u[2 * c], 1e-6f);
            assertEquals(0f, core.u[2 * c + 1], 1e-6f);
        }
        // Cell 65 (row 5, column 5) must keep a density of 1 to within 1e-5.
        assertEquals(1f, core.rho[5 * NX + 5], 1e-5f);
    }

    @Test
    public void inflowOfEachSideDrivesTheFluidBesideItInItsDirection()
    {
        Parameter p = Global.Parameter;
        // left side, cells 4 and 5 from the bottom are rows 5 and 4; the fluid moves right
        inflow(p.getLeft_wall(), p.getLeft_inflow(), p.getLeft_inflow_velo(), 0.05f, 0f, 5 * NX, 4 * NX);
        // right side, rows 4 and 5; the fluid moves left
        inflow(p.getRight_wall(), p.getRight_inflow(), p.getRight_inflow_velo(), -0.05f, 0f, 4 * NX + NX - 1, 5 * NX + NX - 1);
        // top, columns 5 and 6; the fluid moves down, which is negative u_y
        inflow(p.getTop_wall(), p.getTop_inflow(), p.getTop_inflow_velo(), 0f, -0.05f, 5, 6);
        // bottom, columns 6 and 5 numbered from the right; the fluid moves up
        inflow(p.getBottom_wall(), p.getBottom_inflow(), p.getBottom_inflow_velo(), 0f, 0.05f,
                NX * NY - 1 - 5, NX * NY - 1 - 6);

        LBMJavaCore core = run(new LBMJavaCore(), 3);

        // Row 4, column 1 sits just right of the left inflow, so its u_x must be positive after 3
        // steps.
        assertTrue(core.u[2 * (4 * NX + 1)] > 0);
        // Row 4, column 10 sits just left of the right inflow, so its u_x must be negative.
        assertTrue(core.u[2 * (4 * NX + NX - 2)] < 0);
        // The odd index 2*(NX+5)+1 is u_y at row 1, column 5, below the top inflow. The fluid
        // moves down here, so u_y is negative.
        assertTrue(core.u[2 * (NX + 5) + 1] < 0);
        // Row 8, column 5 sits above bottom cell 113, the inflow cell numbered 6 from the right;
        // there u_y must be positive.
        assertTrue(core.u[2 * ((NY - 2) * NX + 5) + 1] > 0);
        // Inflow cells themselves are painted 0xF800: cell 60 on the left side and cell 5 on the
        // top.
        assertEquals((short) 0xF800, color[5 * NX]);
        assertEquals((short) 0xF800, color[5]);
    }

    @Test
    public void eachInflowSectionKeepsItsOwnVelocity()
    {
        Parameter p = Global.Parameter;
        // The first top section is cells 1-3 moving right; the second, added next, is cells 8-10
        // moving left.
        inflow(p.getTop_wall(), p.getTop_inflow(), p.getTop_inflow_velo(), 0.05f, 0f, 1, 2, 3);
        inflow(p.getTop_wall(), p.getTop_inflow(), p.getTop_inflow_velo(), -0.05f, 0f, 8, 9, 10);

        LBMJavaCore core = run(new LBMJavaCore(), 1);
        // the last cell of the first section still sends its diagonal to the right
        assertTrue(core.f[2 * NX * NY + NX + 4] > LBMJavaCore.w_even);

        run(core, 20);
        // Row 1, column 2, under the first section, moves right.
        assertTrue(core.u[2 * (NX + 2)] > 0);
        // Row 1, column 9, under the second section, moves left.
        assertTrue(core.u[2 * (NX + 9)] < 0);
    }

    @Test
    public void outflowLetsTheFluidLeave()
    {
        Parameter p = Global.Parameter;
        for (int j = 1; j < NY - 1; j++)
        {
            // A throwaway velocity list is passed, so each cell only moves from wall to inflow.
            // The single velocity added after the loop makes the eight left cells one section,
            // covering rows 8 down to 1.
            inflow(p.getLeft_wall(), p.getLeft_inflow(), new LinkedList<>(), 0.05f, 0f, (NY - 1 - j) * NX);
            // The cast selects remove(Object), so the cell number is removed and not an index.
            p.getRight_wall().remove((Integer) (NX - 1 + j * NX));
            p.getRight_outflow().add(NX - 1 + j * NX);
        }
        p.getLeft_inflow_velo().add(new Float[]{0.05f, 0f});
        LBMJavaCore open = run(new LBMJavaCore(), 300);
        // The right border cell at row 5 is expected to carry the colour 0x003E while it is an
        // outflow cell.
        assertEquals((short) 0x003E, color[5 * NX + NX - 1]);

        // The right side is put back as walls, so the second core gets the same inflow but a
        // closed end.
        for (int j = 1; j < NY - 1; j++)
        {
            p.getRight_outflow().remove((Integer) (NX - 1 + j * NX));
            p.getRight_wall().add(NX - 1 + j * NX);
        }
        LBMJavaCore closed = run(new LBMJavaCore(), 300);

        // Row 5, column 10 lies just inside the right border.
        int beforeRight = 5 * NX + NX - 2;
        // With an outflow the fluid keeps moving right faster than 0.02. With a closed end it
        // nearly stops, below 0.01. The open density stays within 0.05 of 1.
        assertTrue(open.u[2 * beforeRight] > 0.02f);
        assertTrue(Math.abs(closed.u[2 * beforeRight]) < 0.01f);
        assertEquals(1f, open.rho[beforeRight], 0.05f);
    }

    @Test
    public void rectangleCellsAreWallsAndNoLongerComputed()
    {
        Parameter p = Global.Parameter;
        // The whole top row is inflow moving right, which drives the box.
        inflow(p.getTop_wall(), p.getTop_inflow(), p.getTop_inflow_velo(), 0.05f, 0f, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10);
        LBMJavaCore core = run(new LBMJavaCore(), 10);
        // The rectangle covers rows 1-2, columns 5-6, and is added after 10 steps, when the fluid
        // there is already moving.
        core.setRectangle(new Integer[]{NX + 5, NX + 6, 2 * NX + 5, 2 * NX + 6});
        // The velocity is recorded right after setRectangle, so it can be compared 50 steps later.
        float frozen = core.u[2 * (NX + 5)];

        run(core, 50);

        assertEquals(0, color[NX + 5]);
        assertEquals(0, color[2 * NX + 6]);
        // A tolerance of 0 demands the exact same float, so the cell's velocity is no longer
        // updated.
        assertEquals(frozen, core.u[2 * (NX + 5)], 0f);
        // Row 1, column 3, left of the block, still flows right.
        assertTrue(core.u[2 * (NX + 3)] > 0);
        // the fastest cell is full red at colour percentage 1, the slowest runs to blue
        assertEquals((short) 0xF800, (short) maxColor(core, true));
        // The mask 0x001F keeps the low five bits, the blue part; the slowest cell must have some
        // blue.
        assertTrue((maxColor(core, false) & 0x001F) > 0);
    }

    /** Colour of the fastest (or slowest) fluid cell. */
    private int maxColor(LBMJavaCore core, boolean fastest)
    {
        // If every interior cell has colour 0, best stays -1 and the final read throws
        // ArrayIndexOutOfBoundsException.
        int best = -1;
        double bestSpeed = fastest ? -1 : 1e9;
        // Only interior cells are searched, rows 1 to NY-2 and columns 1 to NX-2.
        for (int row = 1; row < NY - 1; row++)
        {
            for (int col = 1; col < NX - 1; col++)
            {
                int c = row * NX + col;
                double speed = Math.hypot(core.u[2 * c], core.u[2 * c + 1]);
                // Cells with colour 0, such as the rectangle, are left out. The strict comparison
                // keeps the first cell found when speeds tie.
                if (color[c] != 0 && (fastest ? speed > bestSpeed : speed < bestSpeed))
                {
                    best = c;
                    bestSpeed = speed;
                }
            }
        }
        return color[best];
    }
}
