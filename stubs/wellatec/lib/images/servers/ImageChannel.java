// Stand-in for the WellaTec host (not part of SpillOT): a channel's name and display colour.
package wellatec.lib.images.servers;

public class ImageChannel {

    private final String name;
    /** Packed RGB (0xRRGGBB). */
    private final Integer color;

    public ImageChannel(String name, Integer color) {
        this.name = name;
        this.color = color;
    }

    public String getName() {
        return name;
    }

    public Integer getColor() {
        return color;
    }
}
