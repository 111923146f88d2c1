// Stand-in for the WellaTec host (not part of SpillOT): the viewer. It names the open image and its
// size, shows the plane z = 0, t = 0, and holds the selected object.
package wellatec.lib.gui.viewer;

import java.awt.image.BufferedImage;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.control.Label;

import wellatec.lib.images.ImageData;
import wellatec.lib.images.servers.ImageServer;
import wellatec.lib.images.servers.ServerTools;
import wellatec.lib.objects.PathObject;

public class WellaTecViewer {

    private final ObjectProperty<ImageData<BufferedImage>> imageData = new SimpleObjectProperty<>();
    private final Label view = new Label("No image open");
    private PathObject selectedObject;

    public WellaTecViewer() {
        imageData.addListener((obs, old, data) -> {
            ImageServer<BufferedImage> s = data == null ? null : data.getServer();
            view.setText(s == null ? "No image open" : ServerTools.getDisplayableImageName(s) + "\n"
                    + s.getWidth() + " x " + s.getHeight() + " px, " + s.nChannels() + " channels, "
                    + s.nZSlices() + " z-slices, " + s.nTimepoints() + " timepoints");
        });
    }

    public Label getView() {
        return view;
    }

    public ObjectProperty<ImageData<BufferedImage>> imageDataProperty() {
        return imageData;
    }

    public ImageData<BufferedImage> getImageData() {
        return imageData.get();
    }

    public int getZPosition() {
        return 0;
    }

    public int getTPosition() {
        return 0;
    }

    public PathObject getSelectedObject() {
        return selectedObject;
    }

    public void setSelectedObject(PathObject selectedObject) {
        this.selectedObject = selectedObject;
    }
}
