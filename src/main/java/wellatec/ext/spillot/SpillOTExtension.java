/*
 * Adds one SpillOT menu item that opens the SpillOT dialog for the current image, and reports the
 * extension's name, description and required host version.
 */
package wellatec.ext.spillot;

import javafx.scene.control.MenuItem;

import wellatec.fx.dialogs.Dialogs;
import wellatec.lib.common.Version;
import wellatec.lib.gui.WellaTecGUI;
import wellatec.lib.gui.extensions.WellaTecExtension;

public class SpillOTExtension implements WellaTecExtension {

    private boolean installed = false;

    @Override
    public void installExtension(WellaTecGUI wellatec) {
        // Later install calls return early, so one instance adds the menu item at most once.
        if (installed)
            return;
        installed = true;
        var item = new MenuItem("Run SpillOT...");
        // The item stays disabled while no image data is loaded.
        item.disableProperty().bind(wellatec.imageDataProperty().isNull());
        item.setOnAction(e -> {
            try {
                SpillOTDialog.show(wellatec);
            } catch (Exception ex) {
                // Errors from opening the dialog are shown in an error message rather than thrown
                // from the handler.
                Dialogs.showErrorMessage("SpillOT", ex);
            }
        });
        wellatec.getMenu("Extensions>SpillOT", true).getItems().add(item);
    }

    @Override
    public String getName() {
        return "SpillOT";
    }

    @Override
    public String getDescription() {
        return "User-guided spillover removal for highly multiplexed images. "
                + "Signal from a suspected source channel is removed from a "
                + "target channel only where local image structure matches.";
    }

    @Override
    public Version getWellaTecVersion() {
        return Version.parse("v0.7.0");
    }
}
