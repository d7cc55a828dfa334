package com.evralin.lb2m.opengles;

import com.evralin.lb2m.helper_classes.Global;
import com.evralin.lb2m.helper_classes.Parameter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The renderer runs as the GL host drives it, and maps the drawn rectangle to cells.
 */
@RunWith(RobolectricTestRunner.class)
public class Opengl_RendererTest
{
    private Opengl_Renderer renderer;

    @Before
    public void setUp()
    {
        Global.Parameter = new Parameter();
        Global.Parameter.setNum_x(40);
        Global.Parameter.setNum_y(40);
        Global.Parameter.setShape(Parameter.Shape.RECTANGLE);
        start();
    }

    /** Creates the renderer and runs it as the GL host does. */
    private void start()
    {
        Global.Parameter.setDrawShape(false);
        renderer = new Opengl_Renderer();
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 1920, 1080);
        renderer.onSurfaceChanged(null, 480, 800);
        renderer.onDrawFrame(null);
        Global.Parameter.setDrawShape(true);
    }

    /** Places a shape of the given size, moved from the centre, draws a frame and maps it. */
    private Integer[] place(int width, int height, float dx, float dy)
    {
        Global.Parameter.setShape_p1(width);
        Global.Parameter.setShape_p2(height);
        renderer.resetSquare();
        renderer.updateRec(dx, dy);
        renderer.onDrawFrame(null);
        return renderer.getCellsRect();
    }

    /** Asserts a block of cells, given by its first and last column and row. */
    private static void assertBlock(Integer[] cells, int col0, int row0, int col1, int row1)
    {
        assertEquals((col1 - col0 + 1) * (row1 - row0 + 1), cells.length);
        assertEquals(col0 + 40 * row0, (int) cells[0]);
        assertEquals(col1 + 40 * row1, (int) cells[cells.length - 1]);
    }

    @Test
    public void renderingRunsAndTheRectangleFollowsUpdateRec()
    {
        // the corner's float position can fall just below its grid line: x -0.4, y 0.2
        assertBlock(place(4, 2, 0, 0), 18, 19, 21, 20);
        assertBlock(place(4, 2, 1, -1), 22, 23, 25, 24);
        assertBlock(place(5, 5, 0, 0), 18, 17, 22, 21);
    }

    @Test
    public void serverRectangleIsScaledToTheFullGridPerAxis()
    {
        // a 20 by 10 view of the 40 by 40 grid: one view cell is 2 cells wide and 4 high
        Global.Parameter.setSrv_x(20);
        Global.Parameter.setSrv_y(10);
        start();
        // 3 by 2 view cells with the corner at view column 11, row 6
        place(3, 2, 0.4f, -0.4f);
        assertArrayEquals(new Integer[]{22, 24, 6, 8}, renderer.getCellsRect_srv());
    }

    @Test
    public void rectangleIsClippedToTheInnerCells()
    {
        // two columns past the left edge: the rest starts at the first inner column
        assertBlock(place(6, 2, -3.9f, 0), 1, 19, 3, 20);
        // past the right and the top edge: it ends before the wall and starts below it
        assertBlock(place(6, 3, 3.9f, 3.9f), 36, 1, 38, 1);
        // wholly outside
        assertNull(place(4, 2, -10, 0));
    }
}
