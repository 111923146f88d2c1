// Stand-in for the WellaTec host (not part of SpillOT): helpers on servers.
package wellatec.lib.images.servers;

import java.nio.file.Paths;

public final class ServerTools {

    private ServerTools() { }

    /** The image's file name, for example "slide.tif". */
    public static String getDisplayableImageName(ImageServer<?> server) {
        return Paths.get(server.getPath()).getFileName().toString();
    }
}
