// Stand-in for the WellaTec host (not part of SpillOT): adding images to a project.
package wellatec.lib.gui.commands;

import java.net.URI;

import wellatec.lib.images.ImageData.ImageType;
import wellatec.lib.images.servers.ImageServer;
import wellatec.lib.images.servers.ServerTools;
import wellatec.lib.projects.Project;
import wellatec.lib.projects.ProjectImageEntry;

public final class ProjectCommands {

    private ProjectCommands() { }

    /** Adds the server's image as a new entry; null when the image has no file to refer to. */
    public static <T> ProjectImageEntry<T> addSingleImageToProject(Project<T> project, ImageServer<T> server,
                                                                   ImageType imageType) {
        URI uri = server.getURIs().stream().findFirst().orElse(null);
        if (uri == null)
            return null;
        return project.addImage(uri, ServerTools.getDisplayableImageName(server), imageType);
    }
}
