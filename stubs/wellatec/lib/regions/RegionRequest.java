// Stand-in for the WellaTec host (not part of SpillOT): a region of one image, read at a
// downsample factor (2.0 = half the width and height).
package wellatec.lib.regions;

public class RegionRequest extends ImageRegion {

    private final String path;
    private final double downsample;

    private RegionRequest(String path, double downsample, int x, int y, int width, int height, int z, int t) {
        super(x, y, width, height, z, t);
        this.path = path;
        this.downsample = downsample;
    }

    public static RegionRequest createInstance(String path, double downsample, ImageRegion region) {
        return createInstance(path, downsample, region.getX(), region.getY(), region.getWidth(),
                region.getHeight(), region.getZ(), region.getT());
    }

    public static RegionRequest createInstance(String path, double downsample, int x, int y, int width,
                                               int height, int z, int t) {
        return new RegionRequest(path, downsample, x, y, width, height, z, t);
    }

    public String getPath() {
        return path;
    }

    public double getDownsample() {
        return downsample;
    }
}
