// Stand-in for the WellaTec host (not part of SpillOT): the one ROI shape, a rectangle.
package wellatec.lib.roi;

import wellatec.lib.roi.interfaces.ROI;

public class RectangleROI implements ROI {

    private final double x;
    private final double y;
    private final double width;
    private final double height;

    public RectangleROI(double x, double y, double width, double height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    @Override
    public boolean isEmpty() {
        return !(width > 0 && height > 0);
    }

    @Override
    public double getBoundsX() {
        return x;
    }

    @Override
    public double getBoundsY() {
        return y;
    }

    @Override
    public double getBoundsWidth() {
        return width;
    }

    @Override
    public double getBoundsHeight() {
        return height;
    }
}
