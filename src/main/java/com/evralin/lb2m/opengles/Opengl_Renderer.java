/*
 * Draws a textured grid-domain quad and, optionally, a semi-transparent selection rectangle over
 * it, using the GLSurfaceView renderer callbacks. onSurfaceCreated links two shader programs,
 * looks up their locations and uploads both shapes' GPU buffers, so it must run before any
 * onDrawFrame. onSurfaceChanged builds a perspective projection, and onDrawFrame combines it with
 * a camera placed at (x, y, zoom) looking straight down at the z = 0 plane. The update methods
 * shift the camera, the zoom and the rectangle's offset between frames. getCellsRect and
 * getCellsRect_srv turn the rectangle's last drawn corners into grid cell ids or into a cell-space
 * box.
 */
package com.evralin.lb2m.opengles;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import com.evralin.lb2m.helper_classes.Global;
import com.evralin.lb2m.helper_classes.Parameter;
import com.evralin.lb2m.helper_classes.Shader_helper;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import static android.opengl.GLES20.*;

public class Opengl_Renderer implements GLSurfaceView.Renderer
{
    private final float[] Proj_Mat = new float[16];
    private final float[] MVP_Mat = new float[16];
    private final float[] View_Mat = new float[16];
    private Rectangle_Texture recTexture;
    private Rectangle rectangle;

    private float zoom = 10;
    private float x = 0.0f;
    private float y = 0.0f;

    private float x_rec = 0.0f;
    private float y_rec = 0.0f;

    private int program_tex;
    private int tex_position;
    private int tex_matrix;
    private int tex_texture;
    private int tex_textureCoord;

    private int program_solid;
    private int solid_position;
    private int solid_color;
    private int solid_matrix;

    public Opengl_Renderer() {
        System.out.println("Start Opengl Renderer");
        recTexture = new Rectangle_Texture();
        rectangle = new Rectangle();
    }

    public Rectangle_Texture getRecTexture() {return recTexture;}

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config)
    {
        glClearColor(1.0f, 1.0f, 1.0f, 1.0f);

        program_tex = Shader_helper.createAndLinkShader(true);
        program_solid = Shader_helper.createAndLinkShader(false);

        // The texture program is left current, and onDrawFrame relies on that: it sets tex_matrix
        // before any glUseProgram call, and it switches back to this program after the solid draw.
        glUseProgram(program_tex);
        tex_position = glGetAttribLocation(program_tex, "a_Position");
        tex_matrix = glGetUniformLocation(program_tex, "u_Matrix");
        tex_texture = glGetUniformLocation(program_tex, "u_Texture");
        tex_textureCoord = glGetAttribLocation(program_tex, "a_TexCoordinate");

        solid_position = glGetAttribLocation(program_solid, "a_Position");
        solid_color = glGetAttribLocation(program_solid, "a_Color");
        solid_matrix = glGetUniformLocation(program_solid, "u_Matrix");

        // Both shapes create GL buffer objects, which need the live context, so they are set up
        // here rather than in the constructor.
        recTexture.init();
        rectangle.init();

        // Alpha blending lets the rectangle's 0.7-alpha colour show the texture underneath.
        glEnable(GL_BLEND);
        glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height)
    {
        // Set the OpenGL viewport to the same size as the surface.
        glViewport(0, 0, width, height);

        // The shorter side always spans -1 to 1 at the near plane. For example, 1920x1080 gives a
        // ratio of 1.78, so x spans ±1.78 and y spans ±1.
        if (width > height) {
            // Landscape
            float ratio = (float) width * 1.0f / height;
            Matrix.frustumM(Proj_Mat, 0, -ratio, ratio, -1.0f, 1.0f, 1f, 100f);
        }
        else {
            // Portrait or square
            float ratio = (float) height * 1.0f / width;
            Matrix.frustumM(Proj_Mat, 0, -1.0f, 1.0f, -ratio, ratio, 1f, 100f);
        }

    }

    @Override
    public void onDrawFrame(GL10 gl)
    {
        GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_COLOR_BUFFER_BIT);

        GLES20.glUniformMatrix4fv(tex_matrix, 1, false, Proj_Mat, 0);

        //set the camera
        Matrix.setLookAtM(View_Mat, 0, x, y, zoom, x, y,0f, 0f, 1f, 0.0f);

        //calculate the projection and view transformation
        Matrix.multiplyMM(MVP_Mat, 0, Proj_Mat, 0, View_Mat, 0);

        //pass in the combined matrix
        GLES20.glUniformMatrix4fv(tex_matrix, 1, false, MVP_Mat, 0);

        // This uses the texture program still current from onSurfaceCreated or from the previous
        // frame's switch-back.
        recTexture.draw(tex_position, tex_textureCoord, tex_texture);

        if (Global.Parameter.getDrawShape()) {
            // The solid program needs its own copy of the matrix, because uniforms belong to each
            // program.
            GLES20.glUseProgram(program_solid);

            //pass in the matrix
            GLES20.glUniformMatrix4fv(solid_matrix, 1, false, MVP_Mat, 0);

            if (Global.Parameter.getSelected_shape() == Parameter.Shape.RECTANGLE) {
                rectangle.draw(solid_position, solid_color, x_rec, y_rec);
            }

            GLES20.glUseProgram(program_tex);
        }
    }

    /**
     * The camera sits zoom units above z = 0 and the frustum covers depths 1 to 100, so the plane
     * stays visible. A step that would leave 1..100 is dropped rather than clamped: at zoom 2, a
     * step of -1.5 leaves zoom at 2.
     */
    public void updateZoom(float zoom) {
        if (this.zoom + zoom >= 1 && this.zoom + zoom <= 100) {
            this.zoom = this.zoom + zoom;
        }
    }

    public void updateDomain(float x, float y) {
        this.x += x;
        this.y += y;
    }

    /**
     * Only the raw offset is accumulated here. Rectangle snaps it to the cell grid when it next
     * draws.
     */
    public void updateRec(float x, float y) {
        this.x_rec += x;
        this.y_rec += y;
    }

    public void resetSquare() {
        x_rec = 0;
        y_rec = 0;
    }

    /**
     * Reads the rectangle's corners as of its last draw, so the result lags any updateRec call
     * made since. It returns row-major cell ids clipped to the inner grid. It returns null if a
     * clipped size is negative or larger than the inner grid, and an empty array if a clipped size
     * is zero.
     */
    public Integer[] getCellsRect() {

        float domain_x = (Global.Parameter.getNum_x()*Global.Parameter.getCellSize()/2);
        float domain_y = (Global.Parameter.getNum_y()*Global.Parameter.getCellSize()/2);

        int cell_num_x;
        int cell_num_y;
        int shape_height = Global.Parameter.getShape_p2();
        int shape_width = Global.Parameter.getShape_p1();

        float[] position = rectangle.getVertex();

        // The corner lies on a grid line, which float arithmetic can put just below the whole
        // cell count, so it is rounded rather than truncated.
        cell_num_x = Math.round((position[0]+domain_x)/Global.Parameter.getCellSize());
        // Flips y so rows grow downward; e.g. num_y 100, cell size 0.1, domain_y 5, corner y 2.0
        // gives 100 - 70 = 30.
        cell_num_y = Global.Parameter.getNum_y() - Math.round((position[1]+domain_y)/Global.Parameter.getCellSize());

        // Overhang past the left edge is taken off the width, plus the wall cell, so the shape
        // starts at the first inner cell, as it ends at the last one on the right.
        if(cell_num_x < 0) {
            shape_width += (cell_num_x-1);
            cell_num_x = 1;
        }

        if(cell_num_y < 0) {
            shape_height += (cell_num_y-1);
            cell_num_y = 1;
        }

        // This keeps the shape off the last column. With num_x 100, a start of 95 and a width of
        // 10, the sum 105 exceeds 99, so the width drops by 6 to 4 and covers columns 95 to 98.
        if(cell_num_x+shape_width > Global.Parameter.getNum_x()-1) {
            shape_width -= (cell_num_x+shape_width-Global.Parameter.getNum_x() + 1);
        }

        if(cell_num_y+shape_height > Global.Parameter.getNum_y()-1) {
            shape_height -= (cell_num_y+shape_height-Global.Parameter.getNum_y() + 1);
        }

        if(shape_width < 0 || shape_height < 0 || shape_width > Global.Parameter.getNum_x()-1 || shape_height > Global.Parameter.getNum_y()-1) {
            return null;
        }

        // Ids are row-major: with num_x 100, column 3 and row 30 give 3 + 100*30 = 3003. Each
        // later row adds num_x.
        int row_cell_id = cell_num_x + (Global.Parameter.getNum_x()*cell_num_y);
        Integer[] cell_ids = new Integer[shape_width*shape_height];

        int count = 0;
        for(int i = 0; i < shape_height; i++) {
            for (int j = 0; j < shape_width; j++) {
                int cell_id = row_cell_id + j + (Global.Parameter.getNum_x()*i);
                cell_ids[count++] = cell_id;
            }
        }

        return cell_ids;
    }

    /**
     * Returns {x, y, width, height} in full-grid cells for a rectangle measured on the coarser srv
     * texture. Each srv cell spans num_x/srv_x full cells, using integer division. srv_x and srv_y
     * must be nonzero. Nothing is clipped here.
     */
    public Integer[] getCellsRect_srv() {
        int num_x = Global.Parameter.getNum_x();
        int num_y = Global.Parameter.getNum_y();

        int srv_x = Global.Parameter.getSrv_x();
        int srv_y = Global.Parameter.getSrv_y();

        int parts_x = num_x/srv_x;
        int parts_y = num_y/srv_y;

        float cell_size = Global.Parameter.getCellSize();

        int width = Global.Parameter.getShape_p1()*parts_x;
        int height = Global.Parameter.getShape_p2()*parts_y;

        // The texture's bottom-left corner is (-half_x, -half_y), so both points move by the same
        // (half_x, half_y). Their difference is the rectangle's top-left corner relative to the
        // domain's top-left corner.
        float dx_imageToVertex = -1*recTexture.getVertex()[4];
        float dy_imageToVertex = -1*recTexture.getVertex()[5];

        float x_rec = rectangle.getVertex()[0]+dx_imageToVertex;
        float y_rec = rectangle.getVertex()[1]+dy_imageToVertex;

        float x_domain = recTexture.getVertex()[0]+dx_imageToVertex;
        float y_domain = recTexture.getVertex()[1]+dy_imageToVertex;

        float[] d_pos = new float[]{x_rec-x_domain, y_rec-y_domain};

        // Rounded, as in getCellsRect, since the corner lies on a grid line.
        int cell_x = Math.round(d_pos[0]/cell_size)*parts_x;
        // The sign is flipped so that rows count downward. With cell size 0.1, d_pos y -0.3 and
        // parts_y 4, the result is -(-3)*4 = 12.
        int cell_y = -1*Math.round(d_pos[1]/cell_size)*parts_y;

        Integer[] result = new Integer[4];
        result[0] = cell_x;
        result[1] = cell_y;
        result[2] = width;
        result[3] = height;

        return result;
    }

}
