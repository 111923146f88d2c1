/*
 * UI tests for the SpillOT extension, driven through a real WellaTec main window on the JavaFX
 * thread. Each test builds a window, opens a synthetic TIFF in the viewer, fires the extension's
 * single menu item and then inspects the dialog or the alerts it shows, finding controls by CSS
 * style class, text or grid row. runFromDialog strings the whole path together: it opens the
 * image, fills in the dialog, runs it, and answers Yes to the finishing alert so that the result
 * ends up in the viewer. Windows are closed after every test because the toolkit outlives each
 * test.
 */
package wellatec.ext.spillot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.ServiceLoader;

import ij.ImagePlus;
import ij.io.FileSaver;
import ij.process.ColorProcessor;
import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Labeled;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;
import javafx.stage.Window;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import wellatec.lib.gui.WellaTecGUI;
import wellatec.lib.gui.extensions.WellaTecExtension;
import wellatec.lib.images.ImageData;
import wellatec.lib.projects.Project;

class SpillOTExtensionTest {

    static final String[] NAMES = {"CD3", "CD8", "DAPI"};

    @TempDir
    Path dir;

    @AfterEach
    void closeWindows() throws Exception {
        // FxSupport starts the toolkit once per JVM with implicit exit turned off, so stages left
        // open here would still be listed by Window.getWindows() and could be matched by
        // spillOTDialog or awaitAlert in a later test.
        FxSupport.closeAllWindows();
    }

    /** The main window with every extension installed as the launcher installs them. */
    static WellaTecGUI installedGui() throws Exception {
        return FxSupport.onFx(() -> {
            var gui = new WellaTecGUI(new Stage());
            // This mirrors the launcher's loop; the first test asserts that SpillOTExtension is
            // the only registered provider, so this installs exactly that extension.
            for (WellaTecExtension extension : ServiceLoader.load(WellaTecExtension.class))
                extension.installExtension(gui);
            return gui;
        });
    }

    static MenuItem runItem(WellaTecGUI gui) throws Exception {
        // getMenu with create false returns null when the menu is missing, which makes this call
        // fail inside onFx. The size check also lets the reinstall test prove that a second
        // install adds no duplicate item.
        List<MenuItem> items = FxSupport.onFx(() -> gui.getMenu("Extensions>SpillOT", false).getItems());
        assertEquals(1, items.size());
        return items.get(0);
    }

    /** Fires the menu item on the JavaFX thread and returns the SpillOT dialog it opened. */
    static Stage openDialog(MenuItem item) {
        // spillOTDialog is queried as soon as fire returns, so this only works if the handler has
        // already shown the dialog when it returns, and only if it runs on the JavaFX thread.
        item.fire();
        return spillOTDialog().orElseThrow();
    }

    /** The open SpillOT dialog, titled "SpillOT - " and the image name; call on the JavaFX thread. */
    static Optional<Stage> spillOTDialog() {
        // The dialog is recognised only by its title prefix, so any other stage with that prefix
        // would match as well.
        return Window.getWindows().stream().filter(w -> w instanceof Stage s && s.getTitle() != null
                && s.getTitle().startsWith("SpillOT - ")).map(w -> (Stage) w).findFirst();
    }

    static Path threeChannelTiff(Path dir) {
        int w = 64, h = 64;
        // Three 64 by 64 planes, each with one spot of height 2000, at (20,20), (40,40) and
        // (10,50), named CD3, CD8 and DAPI. The background of 100 brings the peaks to about 2100,
        // which fits in 16 bits.
        return FxSupport.writeTiff(dir.resolve("sample.tif"), w, h, NAMES, 100,
                FxSupport.spots(w, h, 2000, 20, 20), FxSupport.spots(w, h, 2000, 40, 40),
                FxSupport.spots(w, h, 2000, 10, 50));
    }

    @Test
    void menuItemIsEnabledOnlyWithAnImageAndInstalledOnce() throws Exception {
        // Calling type() lists the provider classes without creating them.
        var loaded = ServiceLoader.load(WellaTecExtension.class).stream().map(p -> p.type()).toList();
        assertEquals(List.of(SpillOTExtension.class), loaded);
        var extension = new SpillOTExtension();
        var gui = FxSupport.onFx(() -> {
            var g = new WellaTecGUI(new Stage());
            extension.installExtension(g);
            return g;
        });
        MenuItem item = runItem(gui);
        assertEquals("Run SpillOT...", item.getText());
        // With no image open the item must be disabled; it becomes enabled once openImage has set
        // the viewer's image data.
        assertTrue(item.isDisable());
        assertTrue(FxSupport.onFx(() -> gui.openImage(gui.getViewer(), threeChannelTiff(dir).toString(), false, false)));
        assertFalse(item.isDisable());
        FxSupport.onFx(() -> {
            extension.installExtension(gui);
            return null;
        });
        runItem(gui);
    }

    @Test
    void dialogListsEveryChannelAndResumesSourcesFromCsv() throws Exception {
        Path image = threeChannelTiff(dir);
        // A CSV left by an earlier run: CD8 bleeds into CD3.
        Files.createDirectories(dir.resolve("SpillOT"));
        // The map is keyed by target channel, with the source channels as values: target 0 (CD3)
        // has source 1 (CD8).
        SpillOT.writeCsv(dir.resolve("SpillOT/sample.csv"), List.of(NAMES), Map.of(0, Set.of(1)));
        var gui = installedGui();
        FxSupport.onFx(() -> gui.openImage(gui.getViewer(), image.toString(), false, false));
        MenuItem item = runItem(gui);
        Stage dialog = FxSupport.onFx(() -> openDialog(item));
        assertEquals("SpillOT - sample.tif", dialog.getTitle());
        var root = dialog.getScene().getRoot();
        // The list holds channel indices, not names, one for each of the three planes.
        assertEquals(List.of(0, 1, 2), FxSupport.onFx(() -> ((ListView<?>) root.lookup(".list-view")).getItems()));
        // The label and toggle-button nodes inside the dialog are built by control skins, and they
        // only exist once CSS has been applied and a layout pass has run; without this step the
        // lookups below can come back empty.
        FxSupport.onFx(() -> {
            root.applyCss();
            root.layout();
            return null;
        });
        List<String> texts = FxSupport.onFx(() -> root.lookupAll(".label").stream()
                .map(n -> ((Labeled) n).getText()).toList());
        assertTrue(texts.contains("1 source"), texts.toString());
        List<String> selectedSources = FxSupport.onFx(() -> root.lookupAll(".toggle-button").stream()
                .map(n -> (ToggleButton) n).filter(ToggleButton::isSelected).map(ToggleButton::getText).toList());
        // Toggle texts number channels from 1, so "2. CD8" is channel index 1, the source read
        // back from the CSV.
        assertEquals(List.of("2. CD8"), selectedSources);
    }

    /** Runs CD8 -> CD3 from the dialog, answers Yes to opening the result and returns the opened image. */
    static ImageData<BufferedImage> runFromDialog(WellaTecGUI gui, Path image) throws Exception {
        FxSupport.onFx(() -> gui.openImage(gui.getViewer(), image.toString(), false, false));
        MenuItem item = runItem(gui);
        FxSupport.onFx(() -> {
            var root = openDialog(item).getScene().getRoot();
            // The field in grid row 1 receives the environment path taken from the spillot.env
            // property, the same value the backend tests pass as envPath.
            root.lookupAll(".text-field").stream().map(n -> (TextField) n)
                    .filter(f -> Integer.valueOf(1).equals(GridPane.getRowIndex(f))).findFirst().orElseThrow()
                    .setText(SpillOTRunTest.ENV);
            root.lookupAll(".toggle-button").stream().map(n -> (ToggleButton) n)
                    .filter(t -> t.getText().equals("2. CD8")).findFirst().orElseThrow().fire();
            root.lookupAll(".button").stream().map(n -> (Button) n)
                    .filter(b -> b.getText().equals("Run")).findFirst().orElseThrow().fire();
            return null;
        });
        // The run does real work, hence the long wait; awaitAlert polls the open windows every 100
        // ms until one shows a DialogPane.
        var alert = FxSupport.awaitAlert(120);
        assertTrue(alert.getContentText().startsWith("Finished."), alert.getContentText());
        FxSupport.onFx(() -> {
            ((Button) alert.lookupButton(ButtonType.YES)).fire();
            return null;
        });
        // Answering Yes is expected to put the result into the viewer, so the viewer's current
        // image data is the output image.
        return FxSupport.onFx(gui::getImageData);
    }

    static List<String> channelNames(ImageData<BufferedImage> data) {
        return data.getServer().getMetadata().getChannels().stream().map(c -> c.getName()).toList();
    }

    @Test
    void runWithAProjectAddsTheResultWithTheChannelNames() throws Exception {
        var gui = installedGui();
        // A fresh directory, so the assertion below expects the SpillOT result to be the project's
        // only image.
        Project<BufferedImage> project = Project.open(dir.resolve("project"));
        FxSupport.onFx(() -> {
            gui.setProject(project);
            return null;
        });
        var opened = runFromDialog(gui, SpillOTRunTest.spilloverTiff(dir));
        assertEquals(List.of("sample_SpillOT"), project.getImageList().stream().map(e -> e.getImageName()).toList());
        // The project is reopened from disk so that the channel names are checked as they were
        // stored, not as they are held in memory.
        var reopened = Project.<BufferedImage>open(dir.resolve("project")).getImageList().get(0).readImageData();
        assertEquals(List.of(NAMES), channelNames(reopened));
        // With a project, output goes under the project's SpillOT folder; without one, it goes
        // next to the image (see the next test).
        assertEquals(dir.resolve("project/SpillOT/sample_SpillOT.tif").toString(), opened.getServer().getPath());
    }

    @Test
    void runWithoutAProjectOpensTheResultInTheViewer() throws Exception {
        var gui = installedGui();
        var opened = runFromDialog(gui, SpillOTRunTest.spilloverTiff(dir));
        assertEquals(dir.resolve("SpillOT/sample_SpillOT.tif").toString(), opened.getServer().getPath());
        assertEquals(List.of(NAMES), channelNames(opened));
    }

    @Test
    void oneChannelImageShowsAnError() throws Exception {
        // Only the first name is used because there is a single plane. The RGB file below covers
        // the other case the message names.
        Path single = FxSupport.writeTiff(dir.resolve("single.tif"), 32, 32, NAMES, 0, new float[32 * 32]);
        Path rgb = dir.resolve("rgb.tif");
        new FileSaver(new ImagePlus("rgb", new ColorProcessor(32, 32))).saveAsTiff(rgb.toString());
        var gui = installedGui();
        MenuItem item = runItem(gui);
        for (Path image : List.of(single, rgb)) {
            assertTrue(FxSupport.onFx(() -> gui.openImage(gui.getViewer(), image.toString(), false, false)));
            // The item is fired without waiting, so the test thread stays free to find the alert
            // and press OK even if the handler blocks until the alert closes. A blocking onFx call
            // would instead run into its 60 s timeout.
            Platform.runLater(item::fire);
            var alert = FxSupport.awaitAlert(20);
            assertEquals("SpillOT needs a multichannel (non-RGB) image with at least 2 channels.", alert.getContentText());
            // Besides showing the error, the handler must not open the dialog.
            assertTrue(FxSupport.onFx(() -> spillOTDialog().isEmpty()), image.toString());
            FxSupport.onFx(() -> {
                ((Button) alert.lookupButton(ButtonType.OK)).fire();
                return null;
            });
        }
    }
}
