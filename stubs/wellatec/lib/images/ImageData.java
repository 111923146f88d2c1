// Stand-in for the WellaTec host (not part of SpillOT): an open image, its server and its type.
package wellatec.lib.images;

import wellatec.lib.images.servers.ImageServer;
import wellatec.lib.images.servers.ImageServerMetadata;

public class ImageData<T> {

    public enum ImageType { BRIGHTFIELD, FLUORESCENCE }

    private final ImageServer<T> server;
    private final ImageType imageType;

    public ImageData(ImageServer<T> server, ImageType imageType) {
        this.server = server;
        this.imageType = imageType;
    }

    public ImageServer<T> getServer() {
        return server;
    }

    public ImageType getImageType() {
        return imageType;
    }

    /** Replaces the server's metadata, for example its channel names and colours. */
    public void updateServerMetadata(ImageServerMetadata metadata) {
        server.setMetadata(metadata);
    }
}
