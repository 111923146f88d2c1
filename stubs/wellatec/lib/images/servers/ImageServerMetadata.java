// Stand-in for the WellaTec host (not part of SpillOT): the part of an image's metadata that can
// be changed, its channels.
package wellatec.lib.images.servers;

import java.util.List;

public class ImageServerMetadata {

    private final List<ImageChannel> channels;

    public ImageServerMetadata(List<ImageChannel> channels) {
        this.channels = List.copyOf(channels);
    }

    public List<ImageChannel> getChannels() {
        return channels;
    }

    /** Copies metadata with some of its values replaced. */
    public static class Builder {

        private List<ImageChannel> channels;

        public Builder(ImageServerMetadata metadata) {
            this.channels = metadata.getChannels();
        }

        public Builder channels(List<ImageChannel> channels) {
            this.channels = channels;
            return this;
        }

        public ImageServerMetadata build() {
            return new ImageServerMetadata(channels);
        }
    }
}
