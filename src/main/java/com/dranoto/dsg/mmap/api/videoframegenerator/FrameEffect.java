/*
 * Defines frame effects that set up an ExternalTextureRender before frames are drawn, linked into
 * a singly linked chain through setNext and getNext. Ratate replaces the render's triangle vertex
 * data with the data for its angle, then optionally applies a ColorFormat. ColorFormat passes a
 * per-format fragment shader to surfaceCreated, and the BGRA shader swaps the red and blue
 * channels.
 */
package com.dranoto.dsg.mmap.api.videoframegenerator;

public abstract class FrameEffect {

    private FrameEffect next;

    /**
     * Returns the argument rather than this, so a.setNext(b).setNext(c) builds the chain a→b→c by
     * appending each effect to the one just added.
     */
    public FrameEffect setNext(FrameEffect next){
        this.next =next;
        return next;
    }

    public FrameEffect getNext(){
        return next;
    }

    public abstract void  prepare(ExternalTextureRender render);



    public static class Ratate extends FrameEffect {
        private ColorFormat colorFormat;

        public Ratate(Ratate.Angle angle, ColorFormat colorFormat) {
            this.angle = angle;
            this.colorFormat = colorFormat;
        }

        public Ratate(Ratate.Angle angle) {
            this.angle = angle;
        }

        public Ratate() {
        }

        public enum Angle {
            ROTATE_0,
            ROTATE_90(VerticesDataConstants.TRIANGLE_VERTICES_DATA_ROTATE_90),
            ROTATE_180(VerticesDataConstants.TRIANGLE_VERTICES_DATA_ROTATE_180),
            ROTATE_270(VerticesDataConstants.TRIANGLE_VERTICES_DATA_ROTATE_270);

            float[] verticesData;

            Angle() {
            }

            Angle(float[] verticesData) {
                this.verticesData = verticesData;
            }
        }

        private Angle angle= Angle.ROTATE_0;


        @Override
        public void prepare(ExternalTextureRender render) {
            // ROTATE_0 is built without vertex data, so for the default angle this passes null to
            // changeTriangleVerticesData.
            render.changeTriangleVerticesData(angle.verticesData);
            // The optional ColorFormat runs after the vertex change, so one Ratate sets both
            // geometry and shader; the chained next effect is not invoked here.
            if(colorFormat!=null){
                colorFormat.prepare(render);
            }
        }
    }

    public static class ColorFormat extends FrameEffect {
        public enum Format {
            RGBA,
            BGRA("#extension GL_OES_EGL_image_external : require\n" +
                    "precision mediump float;\n" +
                    "varying vec2 vTextureCoord;\n" +
                    "uniform samplerExternalOES sTexture;\n" +
                    "void main() {\n" +
                    "    lowp vec4 color = texture2D(sTexture, vTextureCoord);\n" +
                    "    gl_FragColor = vec4(color.b,color.g,color.r, color.a);\n" +
                    "}\n");

            private String fragmentShader;

            Format() {
            }

            Format(String fragmentShader) {
                this.fragmentShader = fragmentShader;
            }
        }

        private Format format = Format.RGBA;

        public ColorFormat(Format format) {
            this.format = format;
        }

        @Override
        public void prepare(ExternalTextureRender render) {
            // RGBA has no shader string, so its prepare passes null as the fragment shader; the
            // first argument is null for both formats.
            render.surfaceCreated(null, format.fragmentShader);
        }
    }

    public static class CropEffect extends FrameEffect {

        @Override
        public void prepare(ExternalTextureRender render) {

        }
    }
}
