package com.dranoto.dsg.mmap.api.videorecord;

/**
 * Draws the camera's external texture with a changeable quad (MatrixConstants) and shader pair.
 */
public class TextureRenderEx extends QuadRender {

    private String vertexShader = VERTEX_SHADER;
    private String fragmentShader = FRAGMENT_SHADER_EXTERNAL;

    public TextureRenderEx() {
        super(true);
    }

    /** Builds the plain program in the current context. */
    public void surfaceCreated() {
        createProgram(vertexShader, fragmentShader);
    }

    /**
     * Rebuilds the program only when the pair differs from the current one; null means the plain
     * shader.
     */
    public void changeFragmentShader(String vertexShader, String fragmentShader) {
        vertexShader = vertexShader != null ? vertexShader : VERTEX_SHADER;
        fragmentShader = fragmentShader != null ? fragmentShader : FRAGMENT_SHADER_EXTERNAL;
        if (!vertexShader.equals(this.vertexShader) || !fragmentShader.equals(this.fragmentShader)) {
            this.vertexShader = vertexShader;
            this.fragmentShader = fragmentShader;
            createProgram(vertexShader, fragmentShader);
        }
    }

    public void changeTriangleVertices(float[] verticesData) {
        setVertices(verticesData);
    }

    public void drawFrame(int textureId) {
        draw(textureId);
    }
}
