/*
 * Sets the two ring sizes in ChartOverlay's angles array and re-places the overlay at (π/2, 0)
 * with 1.0 as the last value, so each setStep rebuilds it. The reset and draw calls forward to
 * ChartOverlay's texture, label and grid methods, dropping their extra arguments.
 */
package jp.co.norvirel.StarBook_WF.StarChart;

/**
 * The scale rings at the centre of the screen: two rings of the grid steps' sizes, drawn with the
 * projection alone. The centre (π/2, 0) of a ChartOverlay lands on the middle of the screen.
 */
public class ScaleGrid extends ChartOverlay {

    /** Ring diameters in degrees; the buffers are rebuilt at once. */
    public void setStep(float step, float nextStep, float pixelScale) {
        angles[0] = step;
        angles[1] = nextStep;
        centerX = Float.NaN;
        setPosition((float) (Math.PI / 2), 0.0f, 1.0f);
    }

    /** New label textures for the steps; needs GL. */
    public void reset() {
        loadTextures();
    }

    public void drawLabels(ShaderManager.ProgramHandles h, boolean night, float scale, boolean unused) {
        drawLabels(h, night, scale);
    }

    public void drawLines(ShaderManager.ProgramHandles h, boolean unused) {
        drawGrid(h);
    }
}
