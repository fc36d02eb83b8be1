/*
 * Builds the four GL programs the chart draws with and keeps each one's handles in a
 * ProgramHandles, which the drawing classes receive in their draw methods. compile() links the
 * programs in turn. Each build reads back every attribute and uniform location by name, whether or
 * not that program declares it. Two programs share TEXTURE_VERTEX and differ only in the fragment
 * stage, and all four put aPosition at slot 0 and aTexCoord at slot 1.
 */
package jp.co.norvirel.StarBook_WF.StarChart;

import android.opengl.GLES20;

/**
 * The chart's four GLSL ES 2.0 programs: flat-coloured lines, textured point sprites, textured
 * triangles and textured triangles with an alpha factor. compile() needs a current GL context.
 */
public class ShaderManager {

    /**
     * Locations a program lacks hold -1, which GL returns for names that are not active in it, for
     * example line.texLocation or point.color; GL ignores glUniform calls made with -1.
     */
    public static class ProgramHandles {
        public int program;
        public int positionLocation;
        public int texCoordLocation;
        public int texLocation;
        public int pointSizeLocation;
        public int mvpMatrix;
        public int color;
        public int alpha;
    }

    public ProgramHandles line = new ProgramHandles();
    public ProgramHandles point = new ProgramHandles();
    public ProgramHandles texture = new ProgramHandles();
    public ProgramHandles textureAlpha = new ProgramHandles();

    static final String LINE_VERTEX = "attribute vec4 aPosition; uniform mat4 uMVP;"
            + "void main() { gl_Position = uMVP * aPosition; }";
    static final String LINE_FRAGMENT = "precision mediump float; uniform vec4 uColor;"
            + "void main() { gl_FragColor = uColor; }";
    static final String POINT_VERTEX = "attribute vec4 aPosition; uniform mat4 uMVP; uniform float uPointSize;"
            + "void main() { gl_Position = uMVP * aPosition; gl_PointSize = uPointSize; }";
    /**
     * gl_PointCoord runs from 0 to 1 across each point's square, so the whole sprite texture is
     * stretched over a point of uPointSize pixels.
     */
    static final String POINT_FRAGMENT = "precision mediump float; uniform sampler2D uTex;"
            + "void main() { gl_FragColor = texture2D(uTex, gl_PointCoord); }";
    static final String TEXTURE_VERTEX = "attribute vec4 aPosition; attribute vec2 aTexCoord; uniform mat4 uMVP;"
            + "varying vec2 vTexCoord; void main() { gl_Position = uMVP * aPosition; vTexCoord = aTexCoord; }";
    static final String TEXTURE_FRAGMENT = "precision mediump float; uniform sampler2D uTex; varying vec2 vTexCoord;"
            + "void main() { gl_FragColor = texture2D(uTex, vTexCoord); }";
    /**
     * Only the alpha channel is scaled: a uAlpha of 0.5 turns a texel alpha of 1.0 into 0.5 and
     * leaves the colour as sampled.
     */
    static final String TEXTURE_ALPHA_FRAGMENT = "precision mediump float; uniform sampler2D uTex; uniform float uAlpha;"
            + "varying vec2 vTexCoord;"
            + "void main() { gl_FragColor = texture2D(uTex, vTexCoord) * vec4(1.0, 1.0, 1.0, uAlpha); }";

    public void compile() {
        build(line, LINE_VERTEX, LINE_FRAGMENT);
        build(point, POINT_VERTEX, POINT_FRAGMENT);
        build(texture, TEXTURE_VERTEX, TEXTURE_FRAGMENT);
        build(textureAlpha, TEXTURE_VERTEX, TEXTURE_ALPHA_FRAGMENT);
    }

    private static void build(ProgramHandles h, String vertex, String fragment) {
        h.program = GLES20.glCreateProgram();
        GLES20.glAttachShader(h.program, load(GLES20.GL_VERTEX_SHADER, vertex));
        GLES20.glAttachShader(h.program, load(GLES20.GL_FRAGMENT_SHADER, fragment));
        // The same attribute slots in every program: the view sets the texture program's
        // pointers while the alpha one is bound.
        GLES20.glBindAttribLocation(h.program, 0, "aPosition");
        GLES20.glBindAttribLocation(h.program, 1, "aTexCoord");
        GLES20.glLinkProgram(h.program);
        h.positionLocation = GLES20.glGetAttribLocation(h.program, "aPosition");
        h.texCoordLocation = GLES20.glGetAttribLocation(h.program, "aTexCoord");
        h.mvpMatrix = GLES20.glGetUniformLocation(h.program, "uMVP");
        h.color = GLES20.glGetUniformLocation(h.program, "uColor");
        h.texLocation = GLES20.glGetUniformLocation(h.program, "uTex");
        h.pointSizeLocation = GLES20.glGetUniformLocation(h.program, "uPointSize");
        h.alpha = GLES20.glGetUniformLocation(h.program, "uAlpha");
    }

    private static int load(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }
}
