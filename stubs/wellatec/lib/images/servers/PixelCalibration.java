// Stand-in for the WellaTec host (not part of SpillOT): the pixel size in µm, NaN when unknown.
package wellatec.lib.images.servers;

public class PixelCalibration {

    private final double pixelWidthMicrons;
    private final double pixelHeightMicrons;

    public PixelCalibration(double pixelWidthMicrons, double pixelHeightMicrons) {
        this.pixelWidthMicrons = pixelWidthMicrons;
        this.pixelHeightMicrons = pixelHeightMicrons;
    }

    public double getPixelWidthMicrons() {
        return pixelWidthMicrons;
    }

    public double getPixelHeightMicrons() {
        return pixelHeightMicrons;
    }
}
