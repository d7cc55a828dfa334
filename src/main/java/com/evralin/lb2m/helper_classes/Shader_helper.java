package com.evralin.lb2m.helper_classes;

import android.opengl.GLES20;

/**
 * The class Shader_helper compiles and links two specialized fragment and vertex shaders for the color and texure case.
 *
 */
public class Shader_helper
{
    /**
     * Method to compile a vertex or fragment shader
     * 
     * @param type
     *            Type of the shader e.g. fragment or vertex
     * @param code
     *            Content of the shader as string
     * @return shader id
     */
    public static int compileShader(int type, String code)
    {
        // 0 is the failure value for every handle in this class, and callers must check for it.
        int shaderID = GLES20.glCreateShader(type);
        
        if (shaderID == 0)
        {
            return 0;
        }
        
        GLES20.glShaderSource(shaderID, code);
        GLES20.glCompileShader(shaderID);
        
        int[] compileStatus = new int[1];
        GLES20.glGetShaderiv(shaderID, GLES20.GL_COMPILE_STATUS, compileStatus, 0);
        // On a failed compile the shader is deleted and 0 is returned. The info log is not read.
        if (compileStatus[0] == 0)
        {
            GLES20.glDeleteShader(shaderID);
            shaderID = 0;
        }
        
        return shaderID;
    }
    
    /**
     * Method to create and link a shader program
     * 
     * @param withTexture
     *            true for the texture shaders, false for the color shaders
     * @return program id
     */
    public static int createAndLinkShader(boolean withTexture)
    {
        String vertex_shader_code, fragment_shader_code;
        // The attribute and uniform names in these sources, such as a_Position, a_TexCoordinate,
        // a_Color, u_Matrix and u_Texture, must match the names the renderer looks up.
        if (withTexture)
        {
            // Shaders for texture rendering
            vertex_shader_code = "uniform mat4 u_Matrix;" + "" + "attribute vec4 a_Position;" + "attribute vec2 a_TexCoordinate;" + "" + "varying vec2 v_TexCoordinate;" + "" + "void main()" + "{" + "    gl_Position = u_Matrix*a_Position;" + "    v_TexCoordinate = a_TexCoordinate;" + "}";
            fragment_shader_code = "precision mediump float;" + "uniform sampler2D u_Texture;" + "varying vec3 v_Position;" + "varying vec2 v_TexCoordinate;" + "void main()" + "{" + "    gl_FragColor = texture2D(u_Texture, v_TexCoordinate);" + "}";
        }
        else
        {
            // Shaders for color rendering
            vertex_shader_code = "uniform mat4 u_Matrix;" + "attribute vec4 a_Position;" + "attribute vec4 a_Color;" + "varying vec4 v_Color;" + "void main()" + "{" + "    v_Color = a_Color;" + "    gl_Position = u_Matrix*a_Position;" + "}";
            fragment_shader_code = "precision mediump float;" + "varying vec3 v_Position;" + "varying vec4 v_Color;" + "void main()" + "{" + "    gl_FragColor = v_Color;" + "}";
        }
        
        // Load the vertex shader.
        int vertexShader = compileShader( GLES20.GL_VERTEX_SHADER, vertex_shader_code);
        
        // Load the fragment shader.
        int fragmentShader = compileShader( GLES20.GL_FRAGMENT_SHADER, fragment_shader_code);
        
        // Create a program object and store the handle to it.
        int programID = GLES20.glCreateProgram();
        
        // Returns 0 if no program object could be created.
        if (programID == 0)
        {
            return 0;
        }
        
        // Bind the vertex shader to the program.
        GLES20.glAttachShader(programID, vertexShader);
        
        // Bind the fragment shader to the program.
        GLES20.glAttachShader(programID, fragmentShader);
        
        // Link the two shaders together into a program.
        GLES20.glLinkProgram(programID);
        
        // Get the link status.
        int[] linkStatus = new int[1];
        // A status of 0 means the link failed.
        GLES20.glGetProgramiv(programID, GLES20.GL_LINK_STATUS, linkStatus, 0);
        
        // If the link failed, delete the program.
        if (linkStatus[0] == 0)
        {
            
            // The program is deleted, so a failed link returns 0 rather than an unusable handle.
            GLES20.glDeleteProgram(programID);
            programID = 0;
        }
        
        // Return the program handle.
        return programID;
    }
}
