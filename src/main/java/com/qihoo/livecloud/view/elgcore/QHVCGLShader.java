/*
 * Compiles a vertex and a fragment GLSL source into shaders, links them into one GLES 2.0 program,
 * and keeps the program handle for later lookups and drawing. The constructor calls compileShader
 * for each source and then links the results. Any compile or link failure logs the GL info log and
 * throws RuntimeException. release sets the handle to -1, and after that useProgram and both
 * location getters throw. Every call goes through GLES20, so it acts on the GL context that is
 * current on the calling thread.
 */
package com.qihoo.livecloud.view.elgcore;

import android.opengl.GLES20;

import com.qihoo.livecloud.utils.PlayerLogger;

public class QHVCGLShader {
    private static final String TAG = "QHVCGLShader";
    /**
     * Linked program handle, or -1 once release has run; 0 is never kept because the constructor
     * throws on it.
     */
    private int program;

    public QHVCGLShader(String vertexSource, String fragmentSource) {
        int vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        int fragmentShader = compileShader(GLES20.GL_FRAGMENT_SHADER,
                fragmentSource);

        program = GLES20.glCreateProgram();
        if (program == 0) {
            throw new RuntimeException("glCreateProgram() failed. GLES20 error: " + GLES20.glGetError());
        }
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        // Seeded with GL_FALSE, so a query that writes nothing still reads as a failed link.
        int[] linkStatus = new int[]{GLES20.GL_FALSE};
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
        if (linkStatus[0] != GLES20.GL_TRUE) {
            String info = GLES20.glGetProgramInfoLog(program);
            PlayerLogger.e(TAG, "Could not link program: ");
            PlayerLogger.e(TAG, info);
            // The program and both shaders are deleted before throwing, so nothing is leaked.
            GLES20.glDeleteProgram(program);
            GLES20.glDeleteShader(vertexShader);
            GLES20.glDeleteShader(fragmentShader);
            throw new RuntimeException(info);
        }

        // Once linked, the shader objects are no longer needed; GL only flags attached shaders for
        // deletion and frees them when the program itself is deleted.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);

        // Only logs a pending GL error here; the constructor still succeeds.
        checkNoGLES2Error("Creating GlShader");
    }

    /**
     * Reads and clears one GL error flag and logs it with msg under the tag "QHVCGLUtil". It never
     * throws, so callers keep running after an error.
     */
    public static void checkNoGLES2Error(String msg) {
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            PlayerLogger.e("QHVCGLUtil", msg + " GLES20 error: " + error);
        }
    }

    /**
     * Returns a compiled shader handle above zero, or throws after deleting the failed shader.
     */
    private static int compileShader(int shaderType, String source) {
        int shader = GLES20.glCreateShader(shaderType);
        if (shader == 0) {
            throw new RuntimeException("glCreateShader() failed. GLES20 error: " + GLES20.glGetError());
        }
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compileStatus = new int[]{GLES20.GL_FALSE};
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compileStatus, 0);
        if (compileStatus[0] != GLES20.GL_TRUE) {
            PlayerLogger.e(TAG, "Could not compile shader "
                    + shaderType + ":");
            String info = GLES20.glGetShaderInfoLog(shader);
            PlayerLogger.e(TAG, " " + info);
            GLES20.glDeleteShader(shader);
            throw new RuntimeException(info);
        }
        checkNoGLES2Error("compileShader");
        return shader;
    }

    public int getAttribLocation(String label) {
        if (program == -1) {
            throw new RuntimeException("The program has been released");
        }
        int location = GLES20.glGetAttribLocation(program, label);
        // GL returns -1 for a name that is not an active attribute, so an attribute that the
        // driver optimised out of the shader also throws here.
        if (location < 0) {
            throw new RuntimeException(
                    "Could not locate '" + label + "' in program");
        }
        return location;
    }

    public int getUniformLocation(String label) {
        return getUniformLocation(label, true);
    }

    /**
     * With required false a missing uniform comes back as -1, which GL ignores in glUniform calls,
     * so optional uniforms can be set without a check.
     */
    public int getUniformLocation(String label, boolean required) {
        if (program == -1) {
            throw new RuntimeException("The program has been released");
        }
        int location = GLES20.glGetUniformLocation(program, label);
        if (required) {
            if (location < 0) {
                throw new RuntimeException("Could not locate uniform '" + label + "' in program");
            }
        }
        return location;
    }

    /**
     * Safe to call twice: the -1 sentinel makes later calls do nothing.
     */
    public void release() {
        if (program != -1) {
            GLES20.glDeleteProgram(program);
            program = -1;
        }
    }

    public void useProgram() {
        if (program == -1) {
            throw new RuntimeException("The program has been released");
        }
        GLES20.glUseProgram(program);
        checkNoGLES2Error("glUseProgram");
    }
}
