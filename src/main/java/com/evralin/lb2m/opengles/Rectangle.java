/*
 * Keeps one semi-transparent black quad whose corners are recomputed on every draw. The corners
 * come from a world offset and the shape size in Global, snapped so the edges sit on cell lines.
 * init fills a dynamic vertex buffer, a static colour buffer and a static index buffer, and it
 * needs a live GL context before draw is called. The vertex array is static, so every instance
 * shares it, and getVertex hands out the corners last written by draw.
 */
package com.evralin.lb2m.opengles;

import android.opengl.GLES20;

import com.evralin.lb2m.helper_classes.Global;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import static android.opengl.GLES20.*;

public class Rectangle
{
    /** Number of components per vertex. */
    static final int VERTEXDATASIZE = 2;
    /**
     * There are four colour components, RGBA, per vertex.
     */
    static final int COLORDATASIZE = 4;

    /** Size of the float elements in bytes. */
    private static final int FLOATSIZE = 4;

    /**
     * Corners are stored as top-left, top-right, bottom-left, bottom-right. These starting values
     * are only uploaded by init and are overwritten on the first draw.
     */
    private static final float[] vertex = {
            -1f, 1f,
             1f, 1f,
             -1f, -1f,
             1f, -1f,
    };

    /**
     * As a triangle strip this gives top-left, bottom-left, top-right, bottom-right, which makes
     * the two triangles of the quad.
     */
    private static final short[] index = {
            0, 2, 1, 3,
    };

    /**
     * Black at 0.7 alpha for every corner. It only appears translucent because the renderer
     * enables blending.
     */
    private static final float[] color = {
            0f, 0f, 0f, 0.7f,
            0f, 0f, 0f, 0.7f,
            0f, 0f, 0f, 0.7f,
            0f, 0f, 0f, 0.7f,
    };


    /**
     * Each handle lives in a one-element array because glGenBuffers writes ids into an array.
     */
    private final int[] vbo = new int[1];
    private final int[] cbo = new int[1];
    private final int[] ibo = new int[1];

    /** Size of the index elements in bytes. */
    private static final int SHORTSIZE = 2;

    public Rectangle() {
        System.out.println("Created sqaure");
    }

    public void init() {

        ShortBuffer indexBuffer = ByteBuffer.allocateDirect(index.length * SHORTSIZE)
                .order(ByteOrder.nativeOrder()).asShortBuffer();
        indexBuffer.put(index).position(0);

        final FloatBuffer VertexDataBuffer = ByteBuffer.allocateDirect(vertex.length * FLOATSIZE)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        VertexDataBuffer.put(vertex).position(0);

        final FloatBuffer ColorDataBuffer = ByteBuffer.allocateDirect(color.length * FLOATSIZE)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        ColorDataBuffer.put(color).position(0);

        glGenBuffers(1, vbo, 0);
        glGenBuffers(1, cbo, 0);
        glGenBuffers(1, ibo, 0);

        glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, ibo[0]);
        glBufferData(GL_ELEMENT_ARRAY_BUFFER, indexBuffer.capacity() * SHORTSIZE, indexBuffer, GLES20.GL_STATIC_DRAW);
        glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, 0);

        glBindBuffer(GL_ARRAY_BUFFER, vbo[0]);
        // The buffer is dynamic because updateCoordinates rewrites it on every draw.
        glBufferData(GL_ARRAY_BUFFER, VertexDataBuffer.capacity() * FLOATSIZE, VertexDataBuffer, GLES20.GL_DYNAMIC_DRAW);
        glBindBuffer(GL_ARRAY_BUFFER, 0);

        glBindBuffer(GL_ARRAY_BUFFER, cbo[0]);
        glBufferData(GL_ARRAY_BUFFER, ColorDataBuffer.capacity() * FLOATSIZE, ColorDataBuffer, GLES20.GL_STATIC_DRAW);
        glBindBuffer(GL_ARRAY_BUFFER, 0);
    }

    public void draw(int position, int color, float dx, float dy) {

        // Corners are recomputed and uploaded before the attribute pointers read the buffer.
        updateCoordinates(dx, dy);

        glBindBuffer(GLES20.GL_ARRAY_BUFFER, vbo[0]);
        glVertexAttribPointer(position, VERTEXDATASIZE, GL_FLOAT, false, 0, 0);
        glEnableVertexAttribArray(position);

        glBindBuffer(GLES20.GL_ARRAY_BUFFER, cbo[0]);
        glVertexAttribPointer(color, COLORDATASIZE, GL_FLOAT, true, 0, 0);
        glEnableVertexAttribArray(color);

        glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, ibo[0]);
        GLES20.glDrawElements(GL_TRIANGLE_STRIP, index.length, GL_UNSIGNED_SHORT, 0);

        // Resetting to 0 stops later draws from inheriting these buffers.
        glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
    }

    private void updateCoordinates(float x, float y) {

        float cell_size_x = Global.Parameter.getCellSize();
        float cell_size_y = Global.Parameter.getCellSize();
        int square_width = Global.Parameter.getShape_p1();
        int square_height = Global.Parameter.getShape_p2();

        // This snaps down to a cell multiple. Java's float % keeps the sign of x, so negative
        // values snap toward zero: with cell 0.1, 0.37 becomes 0.3 and -0.37 becomes -0.3.
        x = x - x%cell_size_x; y = y - y%cell_size_y;

        // An odd width moves the centre to a half cell, so the edges still land on grid lines.
        // With width 3, cell 0.1 and x 0.3, the centre becomes 0.35 and the left edge 0.2.
        if(square_width%2 == 1) {
            x = x+(cell_size_x/2);
        }

        if(square_height%2 == 1){
            y = y+(cell_size_y/2);
        }

        float scale_x = (cell_size_x*square_width);
        float scale_y = (cell_size_y*square_height);

        vertex[0] = x-(scale_x/2);  vertex[1] = y+(scale_y/2);
        vertex[2] = vertex[0]+scale_x; vertex[3] = vertex[1];
        vertex[4] = vertex[0]; vertex[5] = vertex[1]-scale_y;
        vertex[6] = vertex[4]+scale_x; vertex[7] = vertex[5];

        // A new direct buffer is filled and uploaded with glBufferData on every call.
        final FloatBuffer VertexDataBuffer = ByteBuffer.allocateDirect(vertex.length * FLOATSIZE)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        VertexDataBuffer.put(vertex).position(0);

        glBindBuffer(GLES20.GL_ARRAY_BUFFER, vbo[0]);
        glBufferData(GLES20.GL_ARRAY_BUFFER, VertexDataBuffer.capacity() * FLOATSIZE, VertexDataBuffer, GLES20.GL_DYNAMIC_DRAW);
        glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }

    public float[] getVertex() {return  vertex;}
}
