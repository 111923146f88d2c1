// Stand-in for the WellaTec host (not part of SpillOT): the main window, with a menu bar, the list
// of the project's images when a project is open, and the viewer.
package wellatec.lib.gui;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.List;

import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.scene.Scene;
import javafx.scene.control.ListView;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import wellatec.fx.dialogs.Dialogs;
import wellatec.lib.gui.viewer.WellaTecViewer;
import wellatec.lib.images.ImageData;
import wellatec.lib.images.ImageData.ImageType;
import wellatec.lib.images.servers.ImageServers;
import wellatec.lib.projects.Project;
import wellatec.lib.projects.ProjectImageEntry;

public class WellaTecGUI {

    private final Stage stage;
    private final MenuBar menuBar = new MenuBar();
    private final WellaTecViewer viewer = new WellaTecViewer();
    private final ListView<ProjectImageEntry<BufferedImage>> projectList = new ListView<>();
    private final BorderPane root = new BorderPane(viewer.getView(), menuBar, null, null, null);
    private Project<BufferedImage> project;

    public WellaTecGUI(Stage stage) {
        this.stage = stage;
        stage.setTitle("WellaTec");
        stage.setScene(new Scene(root, 900, 600));
    }

    public Stage getStage() {
        return stage;
    }

    /** The menu at a path such as "Extensions>SpillOT", created on the way when {@code create} is true. */
    public Menu getMenu(String path, boolean create) {
        List<? super Menu> items = menuBar.getMenus();
        Menu menu = null;
        for (String name : path.split(">")) {
            menu = items.stream().filter(m -> m instanceof Menu found && name.equals(found.getText()))
                    .map(Menu.class::cast).findFirst().orElse(null);
            if (menu == null) {
                if (!create)
                    return null;
                menu = new Menu(name);
                items.add(menu);
            }
            items = menu.getItems();
        }
        return menu;
    }

    public ReadOnlyObjectProperty<ImageData<BufferedImage>> imageDataProperty() {
        return viewer.imageDataProperty();
    }

    public ImageData<BufferedImage> getImageData() {
        return viewer.getImageData();
    }

    public WellaTecViewer getViewer() {
        return viewer;
    }

    public Project<BufferedImage> getProject() {
        return project;
    }

    public void setProject(Project<BufferedImage> project) {
        this.project = project;
        root.setLeft(project == null ? null : projectList);
        refreshProject();
    }

    /** Shows the project's current images in the list. */
    public void refreshProject() {
        projectList.getItems().setAll(project == null ? List.of() : project.getImageList());
    }

    /**
     * Opens the image file at {@code path} in {@code viewer}; shows an error and returns false when it
     * cannot be read. This stand-in neither prompts nor keeps a history, so the two flags are not used.
     */
    public boolean openImage(WellaTecViewer viewer, String path, boolean prompt, boolean includeURLs) {
        try {
            var server = ImageServers.buildServer(Paths.get(path).toUri());
            viewer.imageDataProperty().set(new ImageData<>(server,
                    server.isRGB() ? ImageType.BRIGHTFIELD : ImageType.FLUORESCENCE));
            return true;
        } catch (IOException | RuntimeException e) {
            Dialogs.showErrorMessage("Open image", e);
            return false;
        }
    }

    /** Opens a project image in the viewer; shows an error and returns false when it cannot be read. */
    public boolean openImageEntry(ProjectImageEntry<BufferedImage> entry) {
        try {
            viewer.imageDataProperty().set(entry.readImageData());
            return true;
        } catch (IOException | RuntimeException e) {
            Dialogs.showErrorMessage("Open image", e);
            return false;
        }
    }
}
