// Stand-in for the WellaTec host (not part of SpillOT): opens an image file as a server.
package wellatec.lib.images.servers;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Paths;

public final class ImageServers {

    private ImageServers() { }

    /** Opens the TIFF at a file URI; throws IOException when ImageJ cannot read it. */
    public static ImageServer<BufferedImage> buildServer(URI uri) throws IOException {
        return new ImageJServer(Paths.get(uri));
    }
}
