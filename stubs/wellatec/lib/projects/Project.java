// Stand-in for the WellaTec host (not part of SpillOT): a project is a folder with one JSON file,
// project.json, that lists its image entries.
package wellatec.lib.projects;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import wellatec.lib.images.ImageData.ImageType;

public class Project<T> {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private final Path folder;
    private final List<ProjectImageEntry<T>> entries;

    private Project(Path folder, List<ProjectImageEntry<T>> entries) {
        this.folder = folder;
        this.entries = entries;
    }

    /** Opens the project in {@code folder}, or creates an empty one there. */
    public static <T> Project<T> open(Path folder) throws IOException {
        Path file = folder.resolve("project.json");
        List<ProjectImageEntry<T>> entries = new ArrayList<>();
        if (Files.exists(file))
            entries.addAll(GSON.<List<ProjectImageEntry<T>>>fromJson(Files.readString(file, StandardCharsets.UTF_8),
                    TypeToken.getParameterized(List.class, ProjectImageEntry.class).getType()));
        Files.createDirectories(folder);
        return new Project<>(folder.toAbsolutePath(), entries);
    }

    public Path getPath() {
        return folder;
    }

    public List<ProjectImageEntry<T>> getImageList() {
        return List.copyOf(entries);
    }

    public ProjectImageEntry<T> addImage(URI uri, String name, ImageType imageType) {
        var entry = new ProjectImageEntry<T>(uri, name, imageType);
        entries.add(entry);
        return entry;
    }

    /** Writes project.json. */
    public void syncChanges() throws IOException {
        Files.writeString(folder.resolve("project.json"), GSON.toJson(entries), StandardCharsets.UTF_8);
    }
}
