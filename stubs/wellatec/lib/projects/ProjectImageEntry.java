// Stand-in for the WellaTec host (not part of SpillOT): one image of a project, kept as its name,
// URI, image type and the channel names and colours saved with it.
package wellatec.lib.projects;

import java.io.IOException;
import java.net.URI;
import java.util.List;

import wellatec.lib.images.ImageData;
import wellatec.lib.images.ImageData.ImageType;
import wellatec.lib.images.servers.ImageChannel;
import wellatec.lib.images.servers.ImageServer;
import wellatec.lib.images.servers.ImageServerMetadata;
import wellatec.lib.images.servers.ImageServers;

public class ProjectImageEntry<T> {

    private String name;
    private final String uri;
    private ImageType imageType;
    private List<ImageChannel> channels;

    ProjectImageEntry(URI uri, String name, ImageType imageType) {
        this.uri = uri.toString();
        this.name = name;
        this.imageType = imageType;
    }

    public String getImageName() {
        return name;
    }

    public void setImageName(String name) {
        this.name = name;
    }

    /** Opens the image from its URI, with the saved channel names and colours applied. */
    @SuppressWarnings("unchecked")
    public ImageData<T> readImageData() throws IOException {
        var server = (ImageServer<T>) ImageServers.buildServer(URI.create(uri));
        if (channels != null && channels.size() == server.nChannels())
            server.setMetadata(new ImageServerMetadata.Builder(server.getMetadata()).channels(channels).build());
        return new ImageData<>(server, imageType);
    }

    /** Keeps the image's type and channels; Project.syncChanges writes them. */
    public void saveImageData(ImageData<T> imageData) {
        imageType = imageData.getImageType();
        channels = List.copyOf(imageData.getServer().getMetadata().getChannels());
    }

    @Override
    public String toString() {
        return name;
    }
}
