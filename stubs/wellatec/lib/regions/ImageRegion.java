// Stand-in for the WellaTec host (not part of SpillOT): a rectangle on one (z, t) plane, in
// full-resolution pixels.
package wellatec.lib.regions;

public class ImageRegion {

    private final int x;
    private final int y;
    private final int width;
    private final int height;
    private final int z;
    private final int t;

    protected ImageRegion(int x, int y, int width, int height, int z, int t) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.z = z;
        this.t = t;
    }

    public static ImageRegion createInstance(int x, int y, int width, int height, int z, int t) {
        return new ImageRegion(x, y, width, height, z, t);
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getZ() {
        return z;
    }

    public int getT() {
        return t;
    }
}
