// Stand-in for the WellaTec host (not part of SpillOT): an image source; ImageJServer is the one
// implementation.
package wellatec.lib.images.servers;

import java.net.URI;
import java.util.Collection;

public interface ImageServer<T> {

    boolean isRGB();

    int nChannels();

    int nZSlices();

    int nTimepoints();

    int getWidth();

    int getHeight();

    PixelType getPixelType();

    /** Channel {@code channel} (0-based) as the metadata describes it. */
    ImageChannel getChannel(int channel);

    ImageServerMetadata getMetadata();

    void setMetadata(ImageServerMetadata metadata);

    String getPath();

    Collection<URI> getURIs();

    PixelCalibration getPixelCalibration();
}
