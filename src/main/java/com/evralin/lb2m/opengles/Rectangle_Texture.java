/*
 * Draws one quad covering the whole domain, centred on the origin, and textures it with one RGB565
 * texel per cell. The grid size comes from the srv counts when they are nonzero, and otherwise
 * from the full grid counts. The constructor only reads Global. init creates the GL buffers and
 * the texture, so it needs a context. Every draw re-uploads the whole colour array, so changes
 * made through getColorArray show up on the next frame.
 */
package com.evralin.lb2m.opengles;

import android.opengl.GLES20;

import com.evralin.lb2m.helper_classes.Global;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import static android.opengl.GLES20.*;

public class Rectangle_Texture
{
    /** Number of components per vertex. */
    static final int VERTEXDATASIZE = 2;

    /** Size of the float elements in bytes. */
    static final int FLOATSIZE = 4;

    /**
     * Holds one RGB565 value per cell, row-major with num_x per row. The first row is shown along
     * the top edge.
     */
    private short[] color;

    private final float[] vertex;

    private static final short[] index = {
            0, 2, 1, 3,
    };

    /**
     * The top-left vertex gets (0, 0), which is the first uploaded texel row, so texture rows run
     * downward on screen.
     */
    private static final float[] textureCoords_ST = { // points of the textured image
            0.0f, 0.0f,   // s-value, t-value
            1.0f, 0.0f,
            0.0f, 1.0f,
            1.0f, 1.0f,
    };

    /**
     * This is a client-side array rather than a VBO. glVertexAttribPointer reads it directly only
     * while no ARRAY_BUFFER is bound.
     */
    private FloatBuffer textureCoordBuffer;

    private final int[] vbo = new int[1];
    private final int[] tex = new int[1];
    private final int[] ibo = new int[1];

    int num_x;
    int num_y;

    /** Size of the index elements in bytes. */
    static final int SHORTSIZE = 2;

    public Rectangle_Texture() {

        // A nonzero srv count replaces the full grid count for the texture size.
        if(Global.Parameter.getSrv_x() != 0) {
            num_x = Global.Parameter.getSrv_x();
        }
        else {
            num_x = Global.Parameter.getNum_x();
        }

        if(Global.Parameter.getSrv_y() != 0) {
            num_y = Global.Parameter.getSrv_y();
        }
        else {
            num_y = Global.Parameter.getNum_y();
        }

        color = new short[num_x * num_y];
        vertex = new float[8]; // 4 points of the rectangle

        // With cell size 0.1 and num_x 200, the quad spans x from -10 to 10.
        float half_domain_size_x = (Global.Parameter.getCellSize() * num_x) / 2; // depending on the cell size
        float half_domain_size_y = (Global.Parameter.getCellSize() * num_y) / 2;

        // corners of the rectangle
        vertex[0] = -half_domain_size_x;  vertex[1] = half_domain_size_y;
        vertex[2] = half_domain_size_x; vertex[3] = half_domain_size_y;
        vertex[4] = -half_domain_size_x; vertex[5] = -half_domain_size_y;
        vertex[6] = half_domain_size_x; vertex[7] = -half_domain_size_y;

    }

    public void init() {

        ShortBuffer indexBuffer = ByteBuffer.allocateDirect(index.length * SHORTSIZE)
                .order(ByteOrder.nativeOrder()).asShortBuffer();
        indexBuffer.put(index).position(0);

        final FloatBuffer VertexDataBuffer = ByteBuffer.allocateDirect(vertex.length * FLOATSIZE)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        VertexDataBuffer.put(vertex).position(0);

        glGenBuffers(1, ibo, 0);
        glGenBuffers(1, vbo, 0);

        glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, ibo[0]);
        glBufferData(GL_ELEMENT_ARRAY_BUFFER, indexBuffer.capacity() * SHORTSIZE, indexBuffer, GLES20.GL_STATIC_DRAW);
        glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, 0);

        glBindBuffer(GL_ARRAY_BUFFER, vbo[0]);
        glBufferData(GL_ARRAY_BUFFER, VertexDataBuffer.capacity() * FLOATSIZE, VertexDataBuffer, GLES20.GL_STATIC_DRAW);
        glBindBuffer(GL_ARRAY_BUFFER, 0);

        initTexture(); // set up the texture
    }

    private void initTexture() {

        GLES20.glGenTextures(1, tex, 0); // generate an opengl texture object and return a handle to it
        GLES20.glBindTexture(GL_TEXTURE_2D, tex[0]);

        // Linear filtering blends neighbouring cells. Nearest filtering shows each cell as a sharp
        // block.
        if (Global.Parameter.getSmooth()) {
            GLES20.glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
            GLES20.glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
        }
        else {
            GLES20.glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_NEAREST);
            GLES20.glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_NEAREST);
        }
        // ES 2.0 samples a texture whose size is not a power of two only with clamped wrapping.
        GLES20.glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);

        // Rows are num_x*2 bytes. With the default alignment of 4, an odd num_x such as 5 would be
        // read as 12-byte rows instead of 10.
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        GLES20.glBindTexture(GL_TEXTURE_2D, 0);

        textureCoordBuffer = ByteBuffer.allocateDirect(textureCoords_ST.length
                * FLOATSIZE).order(ByteOrder.nativeOrder()).asFloatBuffer()
                .put(textureCoords_ST);
        textureCoordBuffer.position(0); // place the textureCoord to the 0 index position
    }

    public void draw(int position, int texCord, int tex) {

        // This must come before the vertex buffer is bound below: the texture-coordinate pointer
        // is client-side and would be taken as an offset into a bound buffer.
        updateTexture(texCord, tex);

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vbo[0]);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, ibo[0]);

        GLES20.glVertexAttribPointer(position, VERTEXDATASIZE, GLES20.GL_FLOAT, false, 0, 0);
        GLES20.glEnableVertexAttribArray(position);

        // draw the rectangle
        glDrawElements(GL_TRIANGLE_STRIP, index.length, GL_UNSIGNED_SHORT, 0);

        glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);

    }

    public void updateTexture(int texCord, int tex) {

        // one RGB565 short per cell
        ShortBuffer texb = ByteBuffer.allocateDirect(num_x * num_y * SHORTSIZE)
                .order(ByteOrder.nativeOrder()).asShortBuffer();
        // color holds exactly num_x*num_y values from the constructor, which fills the buffer
        // exactly.
        texb.put(color).position(0);

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.tex[0]); // bind an opengl texture object

        // The full image is reallocated and uploaded on every frame.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GL_RGB, num_x, num_y, 0, GL_RGB, GL_UNSIGNED_SHORT_5_6_5, texb);
        // The sampler reads texture unit 0, which is the unit the bind above goes to while unit 0
        // is active.
        GLES20.glUniform1i(tex, 0);
        GLES20.glEnableVertexAttribArray(texCord);
        GLES20.glVertexAttribPointer(texCord, 2, GL_FLOAT, false, 0, textureCoordBuffer);

    }

    /**
     * Returns the live array rather than a copy, and writes to it reach the screen on the next
     * draw.
     */
    public short[] getColorArray() {
        return color;
    }


    /**
     * Returns the live corner array, which Opengl_Renderer reads to locate the domain.
     */
    public float[] getVertex() {return  vertex;}
}
