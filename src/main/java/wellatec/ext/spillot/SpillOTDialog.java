/*
 * Lets the user pick, for each plane of the open multichannel image, which other planes bleed into
 * it, and then runs the SpillOT correction on a background thread and imports the cleaned image.
 * show() checks the image and keeps one window per process. The constructor reads image facts,
 * builds the UI, restores source sets from a CSV in the output folder and starts loading
 * thumbnails. The `sources` map and `clean` flags are edited by the source tiles and list cells
 * and read by startRun. Worker threads hand results back through Platform.runLater, where a
 * generation counter drops stale thumbnails and a cancel flag is polled by the run.
 */
package wellatec.ext.spillot;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.StringProperty;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Spinner;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.TilePane;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;

import wellatec.fx.dialogs.Dialogs;
import wellatec.lib.gui.WellaTecGUI;
import wellatec.lib.gui.commands.ProjectCommands;
import wellatec.lib.gui.prefs.PathPrefs;
import wellatec.lib.images.ImageData;
import wellatec.lib.images.servers.ImageServer;
import wellatec.lib.images.servers.ImageServerMetadata;
import wellatec.lib.images.servers.ImageServers;
import wellatec.lib.images.servers.ServerTools;
import wellatec.lib.objects.PathObject;
import wellatec.lib.projects.Project;
import wellatec.lib.projects.ProjectImageEntry;
import wellatec.lib.regions.ImageRegion;
import wellatec.lib.roi.interfaces.ROI;

/**
 * The single dialog for SpillOT. Everything on one screen:
 * <ol>
 *   <li>pick the channels to clean (target list, with per-channel clean checkbox);</li>
 *   <li>for the channel being cleaned, tick which channels may be bleeding into it
 *       (source thumbnails) — this selection is the cleaned channel's source set;</li>
 *   <li>settings and Run, with a progress bar, cancel, and an ETA;</li>
 *   <li>the result is added to the WellaTec project, or opened in the current viewer when
 *       there is no project.</li>
 * </ol>
 */
final class SpillOTDialog {

    /**
     * Restored when the dialog opens, but only kept if it resolves to an existing Python. It is
     * written back only after a run passes validation in startRun.
     */
    private static final StringProperty PREF_ENV =
            PathPrefs.createPersistentPreference("spillot.envPath", "");
    /**
     * A stored value below 4 is ignored in buildUi, and the spinner falls back to
     * SpillOT.DEFAULT_PATCH_SIZE.
     */
    private static final IntegerProperty PREF_PATCH =
            PathPrefs.createPersistentPreference("spillot.patchSize", SpillOT.DEFAULT_PATCH_SIZE);

    /** Regions larger than this (pixels) get a warning before running. */
    private static final long LARGE_REGION_PIXELS = 500_000L;

    /**
     * Target length of the longer thumbnail side. loadThumbnails divides the region's larger side
     * by this, so a 2048 x 1024 region is read at downsample 8, giving 256 x 128.
     */
    private static final int THUMB_PIXELS = 256;

    /** Single open dialog per process. */
    private static Stage openStage;

    private final WellaTecGUI wellatec;
    private final ImageData<BufferedImage> imageData;
    private final ImageServer<BufferedImage> server;
    /**
     * Indexed by plane index 0..nChannels-1; the UI shows these as 1-based numbers.
     */
    private final List<String> names;
    /**
     * Count of planes treated as channels, from SpillOT.nPlanes. copyChannels and baseName show
     * these may lie along Z or T rather than the channel axis.
     */
    private final int nChannels;
    /**
     * Plane coordinates captured once when the dialog opens, or 0 when there is no viewer. Every
     * region and output name built later uses them.
     */
    private final int z;
    private final int t;
    /**
     * Also decides whether the region combo offers the selection entry at index 0.
     */
    private final ImageRegion selectedRegion; // null when no usable object is selected
    private final String imageName;

    // channel -> set of source channels (the channel's clean flag lives in `clean`)
    private final Map<Integer, Set<Integer>> sources = new TreeMap<>();
    /**
     * One flag per channel, bound both ways to the list-cell checkboxes. Each flag's listener
     * refreshes the list so counts and ticks repaint.
     */
    private final BooleanProperty[] clean;
    /**
     * Entries stay null until the thumbnail thread completes. An ImageView given null simply shows
     * nothing.
     */
    private final Image[] thumbs;
    /**
     * Bumped on every loadThumbnails call; a finished load is applied only if its captured value
     * is still the latest.
     */
    private final AtomicInteger thumbGeneration = new AtomicInteger();
    /**
     * Set by Cancel or by closing the window, polled by SpillOT.run through cancelRequested::get,
     * and cleared at the start of each run.
     */
    private final AtomicBoolean cancelRequested = new AtomicBoolean(false);

    private final Stage stage = new Stage();
    /**
     * Items are plane indices, not names; TargetCell renders each index.
     */
    private final ListView<Integer> targetList = new ListView<>();
    private final Label sourceHeader = new Label();
    private final ImageView targetPreview = new ImageView();
    private final TilePane sourceTiles = new TilePane(6, 6);
    private final ComboBox<String> regionChoice = new ComboBox<>();
    private final Label regionInfo = new Label();

    /**
     * Range 4..256 with step 2, so arrow steps from an even start stay even. Typed values are
     * still checked for evenness in startRun.
     */
    private final Spinner<Integer> patchSpinner = new Spinner<>(4, 256, SpillOT.DEFAULT_PATCH_SIZE, 2);
    /**
     * Built in the constructor because its upper bound is the CPU count.
     */
    private final Spinner<Integer> workerSpinner;
    private final TextField envField = new TextField();
    private final TextField outField = new TextField();

    private final CheckBox overexposed = new CheckBox(
            "Ignore overexposed pixels (set saturated to 0, then inpaint)");
    private final ProgressBar progressBar = new ProgressBar(0);
    private final Label progressLabel = new Label("Ready");

    private final TextArea logArea = new TextArea();
    private final Button runButton = new Button("Run");
    private final Button cancelButton = new Button("Cancel run");
    private final Button closeButton = new Button("Close");

    /**
     * Assigned in buildUi and kept so setRunning can disable the whole area during a run.
     */
    private SplitPane center;
    private GridPane settings;
    /**
     * Highest fraction shown in the current run, which keeps the bar from moving backward.
     */
    private double lastProgress;
    private long runStarted;
    /**
     * True only from startRun until the runLater that ends the run. Progress callbacks queued
     * after that are dropped in updateProgress.
     */
    private boolean progressActive;

    /**
     * Refuses to open without an image, or with an RGB image or one with fewer than 2 planes.
     */
    static void show(WellaTecGUI wellatec) {
        // openStage stays assigned after the window closes, so isShowing decides between bringing
        // the window forward and building a new dialog.
        if (openStage != null && openStage.isShowing()) {
            openStage.toFront();
            return;
        }
        ImageData<BufferedImage> imageData = wellatec.getImageData();
        if (imageData == null) {
            Dialogs.showErrorMessage("SpillOT", "Please open an image first.");
            return;
        }
        var server = imageData.getServer();
        if (server.isRGB() || SpillOT.nPlanes(server) < 2) {
            Dialogs.showErrorMessage("SpillOT",
                    "SpillOT needs a multichannel (non-RGB) image with at least 2 channels.");
            return;
        }
        var dialog = new SpillOTDialog(wellatec, imageData);
        openStage = dialog.stage;
        dialog.stage.show();
    }

    /**
     * Order matters here. z and t must be set before selectedObjectRegion, and clean, thumbs and
     * selectedRegion must exist before buildUi creates cells and the region combo.
     */
    private SpillOTDialog(WellaTecGUI wellatec, ImageData<BufferedImage> imageData) {
        this.wellatec = wellatec;
        this.imageData = imageData;
        this.server = imageData.getServer();
        this.names = SpillOT.channelNames(server);
        this.nChannels = SpillOT.nPlanes(server);
        this.imageName = ServerTools.getDisplayableImageName(server);

        var viewer = wellatec.getViewer();
        this.z = viewer == null ? 0 : viewer.getZPosition();
        this.t = viewer == null ? 0 : viewer.getTPosition();
        this.selectedRegion = selectedObjectRegion();

        clean = new BooleanProperty[nChannels];
        thumbs = new Image[nChannels];
        for (int i = 0; i < nChannels; i++) {
            clean[i] = new SimpleBooleanProperty(false);
            // Refresh so the cell showing this channel repaints its checkbox and count.
            clean[i].addListener((obs, a, b) -> targetList.refresh());
        }

        int cpus = Math.max(1, Runtime.getRuntime().availableProcessors());
        workerSpinner = new Spinner<>(1, cpus, cpus, 1);

        // Must run before the CSV lookup, because outputDir reads outField and baseName reads the
        // region combo, and buildUi fills both.
        buildUi();

        // Resume an earlier session of this image if its CSV survived on disk.
        var csv = outputDir().resolve(baseName() + ".csv");
        // Only the source sets are restored; the clean flags stay false. A restored channel
        // therefore takes part in a run only after its box is ticked, since startRun reads only
        // ticked channels.
        sources.putAll(SpillOT.readCsv(csv, names));
        targetList.refresh();
        // Selecting the first item fires the selection listener, which calls rebuildSources.
        targetList.getSelectionModel().select(0);

        // Thumbnails arrive later on the FX thread and trigger another refresh and tile rebuild.
        loadThumbnails();
    }

    private void buildUi() {
        // --- Region choice (only offered when something is selected) ---
        String WHOLE = "Whole image";
        String SELECTED = "Selected object (bounding box)";
        // The selection entry is added first so that index 0 means the selected object whenever
        // one exists; useSelection relies on this order.
        if (selectedRegion != null)
            regionChoice.getItems().add(SELECTED);
        regionChoice.getItems().add(WHOLE);
        regionChoice.getSelectionModel().select(0);
        // A new region changes the size text, the thumbnails and also baseName, which embeds the
        // selection bounds.
        regionChoice.setOnAction(e -> {
            updateRegionInfo();
            loadThumbnails();
        });
        regionInfo.setWrapText(true);
        var regionBox = new HBox(8, new Label("Region to process:"), regionChoice, regionInfo);
        regionBox.setAlignment(Pos.CENTER_LEFT);

        Label intro = new Label(
                "1) Tick the channels you want to clean.   2) For each one, click the channels you "
                + "suspect are bleeding into it.   Signal is removed only where local structure matches.");
        intro.setWrapText(true);
        var top = new VBox(6, intro, regionBox);
        top.setPadding(new Insets(10, 10, 6, 10));

        // --- Left: target list ---
        targetList.setCellFactory(lv -> new TargetCell());
        for (int i = 0; i < nChannels; i++)
            targetList.getItems().add(i);
        // Any change of the highlighted channel rebuilds the source tiles for that channel.
        targetList.getSelectionModel().selectedItemProperty()
                .addListener((obs, a, b) -> rebuildSources());
        Button clearAll = new Button("Clear all");
        // Empties every source set and unticks every channel, then redraws the tiles and list to
        // match.
        clearAll.setOnAction(e -> {
            sources.clear();
            for (var b : clean)
                b.set(false);
            rebuildSources();
            targetList.refresh();
        });
        Label leftTitle = new Label("Channels to clean");
        leftTitle.setStyle("-fx-font-weight: bold;");
        var leftHead = new HBox(8, leftTitle, spacer(), clearAll);
        leftHead.setAlignment(Pos.CENTER_LEFT);
        var left = new VBox(6, leftHead, targetList);
        VBox.setVgrow(targetList, Priority.ALWAYS);
        left.setPadding(new Insets(4, 6, 4, 10));

        // --- Right: target preview + source tiles ---
        sourceHeader.setStyle("-fx-font-weight: bold;");
        sourceHeader.setWrapText(true);
        targetPreview.setFitWidth(200);
        targetPreview.setFitHeight(200);
        targetPreview.setPreserveRatio(true);
        Label previewCaption = new Label("Channel being cleaned");
        previewCaption.setStyle("-fx-text-fill: gray;");
        var previewBox = new VBox(4, targetPreview, previewCaption);
        previewBox.setAlignment(Pos.TOP_CENTER);
        previewBox.setMinWidth(210);

        sourceTiles.setPadding(new Insets(4));
        var scroll = new ScrollPane(sourceTiles);
        scroll.setFitToWidth(true);
        Button clearSources = new Button("Clear");
        // Clears only the highlighted channel's sources; its clean flag is left as it is.
        clearSources.setOnAction(e -> {
            Integer target = targetList.getSelectionModel().getSelectedItem();
            if (target != null) {
                sources.remove(target);
                rebuildSources();
                targetList.refresh();
            }
        });
        var rightHead = new HBox(8, sourceHeader, spacer(), clearSources);
        rightHead.setAlignment(Pos.CENTER_LEFT);
        var rightBody = new HBox(8, previewBox, scroll);
        HBox.setHgrow(scroll, Priority.ALWAYS);
        var right = new VBox(6, rightHead, rightBody);
        VBox.setVgrow(rightBody, Priority.ALWAYS);
        right.setPadding(new Insets(4, 10, 4, 6));

        center = new SplitPane(left, right);
        center.setDividerPositions(0.30);

        // --- Settings row ---
        patchSpinner.setEditable(true);
        // Restores the stored patch size, falling back to the default when the stored value is
        // below 4.
        patchSpinner.getValueFactory().setValue(
                PREF_PATCH.get() >= 4 ? PREF_PATCH.get() : SpillOT.DEFAULT_PATCH_SIZE);
        patchSpinner.setTooltip(new Tooltip(
                "Even integer >= 4. Lower = more aggressive removal and faster runs."));
        workerSpinner.setEditable(true);
        workerSpinner.setTooltip(new Tooltip("Maximum worker processes. The backend automatically "
                + "limits this to fit available RAM. Reduce it to leave more memory for other "
                + "applications."));

        // Uses the stored env only if it maps to an existing Python executable. Otherwise it asks
        // SpillOT.guessCondaEnv, and a null guess leaves the field empty.
        String env = PREF_ENV.get();
        if (env == null || env.isBlank() || SpillOT.pythonFromEnv(env) == null
                || !SpillOT.pythonFromEnv(env).toFile().exists()) {
            env = SpillOT.guessCondaEnv("spillot");
        }
        envField.setText(env == null ? "" : env);
        envField.setPromptText("Root of the conda env, e.g. .../envs/spillot");
        outField.setText(defaultOutputDir().toString());

        Button browseEnv = new Button("Browse...");
        browseEnv.setOnAction(e -> browse(envField, "Choose the 'spillot' conda environment folder"));
        Button browseOut = new Button("Browse...");
        browseOut.setOnAction(e -> browse(outField, "Choose the output folder"));

        settings = new GridPane();
        settings.setHgap(8);
        settings.setVgap(6);
        settings.setPadding(new Insets(6, 10, 6, 10));
        settings.addRow(0, new Label("Patch size:"), patchSpinner,
                new Label("Worker processes:"), workerSpinner);
        // The checkbox spans columns 4 and 5 of the first row, next to the two spinners.
        settings.add(overexposed, 4, 0, 2, 1);
        settings.add(new Label("Conda env path:"), 0, 1);
        settings.add(envField, 1, 1, 4, 1);
        settings.add(browseEnv, 5, 1);
        settings.add(new Label("Output folder:"), 0, 2);
        settings.add(outField, 1, 2, 4, 1);
        settings.add(browseOut, 5, 2);
        GridPane.setHgrow(envField, Priority.ALWAYS);
        GridPane.setHgrow(outField, Priority.ALWAYS);

        // --- Log + progress + buttons ---
        logArea.setEditable(false);
        logArea.setPrefRowCount(5);
        logArea.setStyle("-fx-font-family: monospace; -fx-font-size: 11;");
        progressBar.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(progressBar, Priority.ALWAYS);
        cancelButton.setDisable(true);
        runButton.setDefaultButton(true);
        runButton.setOnAction(e -> startRun());
        // Only raises the flag. The run stops when SpillOT.run next polls it, and the result
        // arrives through the InterruptedException branch.
        cancelButton.setOnAction(e -> cancelRequested.set(true));
        closeButton.setOnAction(e -> stage.close());

        var buttons = new HBox(8, progressBar, runButton, cancelButton, closeButton);
        buttons.setAlignment(Pos.CENTER_RIGHT);
        buttons.setPadding(new Insets(6, 10, 10, 10));
        progressLabel.setWrapText(true);
        var logBox = new VBox(4, progressLabel, logArea);
        logBox.setPadding(new Insets(0, 10, 0, 10));

        var bottom = new VBox(settings, logBox, buttons);
        var root = new BorderPane(center, top, null, bottom, null);

        stage.setTitle("SpillOT - " + imageName);
        stage.initOwner(wellatec.getStage());
        stage.setScene(new Scene(root, 1050, 760));
        // Closing the window also requests cancellation, since the daemon run thread would
        // otherwise keep working with no window showing.
        stage.setOnCloseRequest(e -> cancelRequested.set(true));
        // Needs the region combo already populated, because region() reads its selection.
        updateRegionInfo();
    }

    /**
     * Grows to fill the row, pushing the nodes after it to the right edge.
     */
    private static Region spacer() {
        var r = new Region();
        HBox.setHgrow(r, Priority.ALWAYS);
        return r;
    }

    /**
     * Opens in the folder currently typed in the field when that folder exists. Cancelling the
     * chooser leaves the field unchanged.
     */
    private void browse(TextField field, String title) {
        var chooser = new DirectoryChooser();
        chooser.setTitle(title);
        File current = new File(field.getText().trim());
        if (current.isDirectory())
            chooser.setInitialDirectory(current);
        File chosen = chooser.showDialog(stage);
        if (chosen != null)
            field.setText(chosen.getAbsolutePath());
    }

    // ---------------------------------------------------------------- sources --

    private void rebuildSources() {
        // Tiles are rebuilt from scratch on each call. The lasting state is in `sources`, and the
        // tiles only mirror it for the highlighted channel.
        sourceTiles.getChildren().clear();
        Integer target = targetList.getSelectionModel().getSelectedItem();
        if (target == null) {
            sourceHeader.setText("Select a channel on the left");
            targetPreview.setImage(null);
            return;
        }
        sourceHeader.setText("Which channels are bleeding into "
                + (target + 1) + ". " + names.get(target) + "?");
        targetPreview.setImage(thumbs[target]);

        // An empty set stands in for a channel with no entry, so every tile starts unselected.
        Set<Integer> selected = sources.getOrDefault(target, Set.of());
        for (int i = 0; i < nChannels; i++) {
            // A channel is never offered as a source of itself.
            if (i == target)
                continue;
            // Effectively-final copy of the loop index for the listener lambda.
            int ch = i;
            var view = new ImageView(thumbs[i]);
            view.setFitWidth(110);
            view.setFitHeight(110);
            view.setPreserveRatio(true);
            var tile = new ToggleButton((i + 1) + ". " + names.get(i), view);
            tile.setContentDisplay(ContentDisplay.TOP);
            tile.setPrefWidth(130);
            tile.setTooltip(new Tooltip(
                    "Mark " + names.get(i) + " as possibly bleeding into " + names.get(target)));
            // The selection is set before the listener is attached, so showing a restored choice
            // does not write back into `sources`.
            tile.setSelected(selected.contains(i));
            final String BASE = "-fx-background-radius: 6; -fx-border-radius: 6; -fx-border-width: 3; ";
            tile.setStyle(BASE + (tile.isSelected() ? "-fx-border-color: #1c85eb;"
                    : "-fx-border-color: transparent;"));
            // Keeps `sources` in step with the tile. A set is created on the first pick and
            // removed once empty, so startRun and the count label see no entry. Unticking the last
            // source leaves the clean flag set.
            tile.selectedProperty().addListener((obs, was, on) -> {
                tile.setStyle(BASE + (on ? "-fx-border-color: #1c85eb;"
                        : "-fx-border-color: transparent;"));
                if (on) {
                    sources.computeIfAbsent(target, k -> new TreeSet<>()).add(ch);
                    clean[target].set(true); // choosing a source implies you want it cleaned
                } else if (sources.containsKey(target)) {
                    sources.get(target).remove(ch);
                    if (sources.get(target).isEmpty())
                        sources.remove(target);
                }
                targetList.refresh();
            });
            sourceTiles.getChildren().add(tile);
        }
    }

    // ----------------------------------------------------------------- region ---

    /** The plane's bounding box of the selected object, or null if nothing useful is selected. */
    private ImageRegion selectedObjectRegion() {
        // Uses whatever object the viewer has selected when the dialog opens. A missing viewer,
        // object, ROI or an empty ROI gives null.
        var viewer = wellatec.getViewer();
        PathObject selected = viewer == null ? null : viewer.getSelectedObject();
        ROI roi = selected == null ? null : selected.getROI();
        if (roi == null || roi.isEmpty())
            return null;
        // Floors the start and ceils the end so fractional ROI bounds are fully covered, then
        // clips to the image. For example, x 10.4 and width 5.2 give x0 10 and x1 16, a width of
        // 6.
        int x0 = (int) Math.max(0, Math.floor(roi.getBoundsX()));
        int y0 = (int) Math.max(0, Math.floor(roi.getBoundsY()));
        int x1 = (int) Math.min(server.getWidth(), Math.ceil(roi.getBoundsX() + roi.getBoundsWidth()));
        int y1 = (int) Math.min(server.getHeight(), Math.ceil(roi.getBoundsY() + roi.getBoundsHeight()));
        // Boxes narrower or shorter than 2 pixels are treated as no selection, which leaves only
        // the whole-image choice.
        if (x1 - x0 < 2 || y1 - y0 < 2)
            return null;
        return ImageRegion.createInstance(x0, y0, x1 - x0, y1 - y0, z, t);
    }

    private boolean useSelection() {
        // Index 0 is the selection entry only when selectedRegion is non-null, as set up in
        // buildUi.
        return selectedRegion != null && regionChoice.getSelectionModel().getSelectedIndex() == 0;
    }

    private ImageRegion region() {
        // The whole-image fallback covers the full width and height on the viewer's z and t.
        return useSelection() ? selectedRegion
                : ImageRegion.createInstance(0, 0, server.getWidth(), server.getHeight(), z, t);
    }

    /**
     * Identity of the processed image, used to name the outputs: the source file name
     * without extension, plus the region when processing an object and the other plane
     * coordinates.
     */
    private String baseName() {
        // Drops a trailing " - Image 0" or " - Series 0". The next step removes a 2 to 6 character
        // extension, optionally preceded by .ome, at the end or before " - ". The first " - " then
        // becomes "_", followed by SpillOT.sanitize. For example, "scan.ome.tif - Series 1"
        // becomes "scan - Series 1" and then "scan_Series 1" before sanitizing.
        String base = imageName.replaceFirst("\\s+-\\s+(Image|Series) ?0$", "");
        base = base.replaceFirst("(?i)(\\.ome)?\\.[a-z0-9]{2,6}(?=$|\\s+-\\s+)", "");
        base = SpillOT.sanitize(base.replaceFirst("\\s+-\\s+", "_"));
        // Selection bounds go into the name so different objects get separate outputs and separate
        // CSVs for the constructor to resume.
        if (useSelection())
            base += "_x" + selectedRegion.getX() + "_y" + selectedRegion.getY()
                    + "_w" + selectedRegion.getWidth() + "_h" + selectedRegion.getHeight();
        // A z or t suffix (1-based) is added only when that axis has more than one plane and is
        // not the axis SpillOT uses as channels.
        var axis = SpillOT.channelAxis(server);
        if (server.nZSlices() > 1 && axis != SpillOT.Axis.Z)
            base += "_z" + (z + 1);
        if (server.nTimepoints() > 1 && axis != SpillOT.Axis.T)
            base += "_t" + (t + 1);
        return base;
    }

    /**
     * Prefers a SpillOT folder beside the project, then beside the first local file URI of the
     * image, then in the user's home folder. Any exception along the way falls through to the home
     * folder.
     */
    private Path defaultOutputDir() {
        try {
            Project<BufferedImage> project = wellatec.getProject();
            if (project != null && project.getPath() != null) {
                Path p = project.getPath();
                // The project path may be a folder or a file; for a file, its parent folder is
                // used.
                return (p.toFile().isDirectory() ? p : p.getParent()).resolve("SpillOT");
            }
            // No project: put the outputs next to the source file on disk.
            for (URI uri : server.getURIs())
                if ("file".equals(uri.getScheme()))
                    return Paths.get(uri).getParent().resolve("SpillOT");
        } catch (Exception ignored) {
            /* fall through */
        }
        return Paths.get(System.getProperty("user.home"), "SpillOT");
    }

    private Path outputDir() {
        // A blank or null field falls back to the default folder.
        String s = outField.getText() == null ? "" : outField.getText().trim();
        return s.isEmpty() ? defaultOutputDir() : Paths.get(s);
    }

    private void updateRegionInfo() {
        ImageRegion r = region();
        // Widened to long before multiplying, so large images such as 50000 x 50000 (2.5e9 pixels)
        // do not overflow int.
        long pixels = (long) r.getWidth() * r.getHeight();
        String txt = r.getWidth() + " x " + r.getHeight() + " px";
        if (selectedRegion == null)
            txt += "   (select an annotation before opening SpillOT to process just that area)";
        if (pixels > LARGE_REGION_PIXELS)
            txt += "   A large region can take a long time to process.";
        // Clears any style left on the label before setting the new text.
        regionInfo.setStyle("");
        regionInfo.setText(txt);
    }

    // ------------------------------------------------------------- thumbnails ---

    /** Downscaled, per-channel-normalised thumbnails of the region, on a daemon thread. */
    private void loadThumbnails() {
        // The generation is captured here and compared on the FX thread, so only the latest
        // request updates thumbs.
        int generation = thumbGeneration.incrementAndGet();
        ImageRegion r = region();
        Thread thread = new Thread(() -> {
            try {
                // Never below 1, so regions smaller than THUMB_PIXELS are read at full resolution
                // rather than upscaled.
                double downsample = Math.max(1.0,
                        Math.max(r.getWidth(), r.getHeight()) / (double) THUMB_PIXELS);
                var ip = SpillOT.readStack(server, r, downsample);
                var stack = ip.getStack();
                int w = stack.getWidth();
                int h = stack.getHeight();
                Image[] images = new Image[nChannels];
                float[] buf = new float[w * h];
                for (int c = 0; c < nChannels; c++) {
                    // ImageJ-style stack slices are 1-based, hence c + 1.
                    var proc = stack.getProcessor(c + 1);
                    for (int i = 0; i < buf.length; i++)
                        buf[i] = proc.getf(i);
                    // Display range: minimum .. 99.8th percentile.
                    float[] sorted = buf.clone();
                    Arrays.sort(sorted);
                    float lo = sorted[0];
                    // The percentile index is round(n * 0.998), capped at n - 1. A 256 x 256
                    // thumbnail has n = 65536, giving index 65405.
                    float hi = sorted[(int) Math.min(sorted.length - 1,
                            Math.round(sorted.length * 0.998))];
                    // If the percentile equals the minimum, as on a mostly flat channel, the
                    // maximum is used instead. If that is also equal, range becomes 1 and the
                    // whole thumbnail renders black.
                    if (!(hi > lo))
                        hi = sorted[sorted.length - 1];
                    float range = hi > lo ? hi - lo : 1f;
                    var fx = new WritableImage(w, h);
                    var pw = fx.getPixelWriter();
                    for (int y = 0; y < h; y++) {
                        for (int x = 0; x < w; x++) {
                            // Maps lo..hi linearly to 0..1 and clamps it. Values above the
                            // percentile therefore saturate to white, and each channel is scaled
                            // on its own.
                            float v = (buf[y * w + x] - lo) / range;
                            int g = Math.round(255f * Math.max(0f, Math.min(1f, v)));
                            // Opaque grey: the same 8-bit value goes into red, green and blue.
                            pw.setArgb(x, y, 0xFF000000 | (g << 16) | (g << 8) | g);
                        }
                    }
                    images[c] = fx;
                }
                // Copies the new images and redraws on the FX thread, since thumbs and the
                // controls are read there.
                Platform.runLater(() -> {
                    if (generation != thumbGeneration.get())
                        return; // a newer request superseded this one
                    System.arraycopy(images, 0, thumbs, 0, nChannels);
                    targetList.refresh();
                    rebuildSources();
                });
            } catch (Exception e) {
                // On failure only a log line appears, and thumbs keeps whatever images it had
                // before.
                Platform.runLater(() -> log("Could not create channel previews: " + e.getMessage()));
            }
        }, "spillot-thumbnails");
        // Daemon, so a slow read does not keep the JVM alive after the application exits.
        thread.setDaemon(true);
        thread.start();
    }

    // ---------------------------------------------------------------- run -------

    private void log(String line) {
        logArea.appendText(line + "\n");
    }

    private void setRunning(boolean running) {
        // Locks every input that feeds Params while a run is active; Cancel is the only action
        // enabled.
        center.setDisable(running);
        settings.setDisable(running);
        regionChoice.setDisable(running);
        runButton.setDisable(running);
        closeButton.setDisable(running);
        cancelButton.setDisable(!running);
    }

    private void startRun() {
        // Reads the editor text directly so a typed value that was never committed with Enter
        // still counts.
        Integer patch = commit(patchSpinner);
        Integer workers = commit(workerSpinner);
        // The value must be even and at least 4; the spinner's range already caps it at 256.
        if (patch == null || patch < 4 || patch % 2 != 0) {
            Dialogs.showErrorMessage("SpillOT", "Patch size must be an EVEN integer >= 4.");
            return;
        }
        if (workers == null || workers < 1) {
            Dialogs.showErrorMessage("SpillOT", "Number of worker processes must be an integer >= 1.");
            return;
        }
        SpillOT.Params p = new SpillOT.Params();
        StringBuilder skipped = new StringBuilder();
        // Only ticked channels with a non-empty source set go into Params, each as a fresh copy.
        // Ticked channels without sources are collected by name and logged as skipped.
        for (int i = 0; i < nChannels; i++) {
            if (clean[i].get()) {
                Set<Integer> srcs = sources.get(i);
                if (srcs == null || srcs.isEmpty())
                    skipped.append(skipped.length() == 0 ? "" : ", ").append(names.get(i));
                else
                    p.sources.put(i, new TreeSet<>(srcs));
            }
        }
        if (p.sources.isEmpty()) {
            Dialogs.showErrorMessage("SpillOT",
                    "Tick at least one channel to clean and select at least one channel "
                    + "that may be bleeding into it.");
            return;
        }
        String env = envField.getText() == null ? "" : envField.getText().trim();
        Path python = SpillOT.pythonFromEnv(env);
        // Runs stop here unless the env path resolves to an existing Python executable.
        if (python == null || !python.toFile().exists()) {
            Dialogs.showErrorMessage("SpillOT", "Could not find Python in the conda environment.\n\n"
                    + "Create the environment once with:\n"
                    + "conda create -n spillot -c conda-forge python=3.11 numpy scipy tifffile imagecodecs\n\n"
                    + "then paste the path that 'conda env list' shows for 'spillot'.");
            return;
        }
        ImageRegion r = region();
        long pixels = (long) r.getWidth() * r.getHeight();

        p.patchSize = patch;
        p.workers = workers;
        p.envPath = env;
        p.ignoreOverexposed = overexposed.isSelected();
        p.outputDir = outputDir();
        p.baseName = baseName();
        p.region = r;
        // Preferences are saved only once every check has passed.
        PREF_ENV.set(env);
        PREF_PATCH.set(patch);

        logArea.clear();
        if (skipped.length() > 0)
            log("Skipping (no source channels selected): " + skipped);
        // Resets per-run state before the thread starts, so the first progress callback is not
        // dropped by the progressActive check.
        cancelRequested.set(false);
        lastProgress = 0;
        progressActive = true;
        runStarted = System.nanoTime();
        progressBar.setProgress(0);
        progressLabel.setText("Starting; estimating remaining time");
        if (pixels > LARGE_REGION_PIXELS)
            log("Large region: automatic tiles limit memory, but total processing time still "
                    + "grows with image area.");
        setRunning(true);

        Thread thread = new Thread(() -> {
            try {
                // Runs on the worker thread. Log and progress callbacks are posted to the FX
                // thread because they touch controls.
                SpillOT.Result result = SpillOT.run(server, p,
                        line -> Platform.runLater(() -> log(line)),
                        null, cancelRequested::get,
                        progress -> Platform.runLater(() -> updateProgress(progress)));
                Platform.runLater(() -> {
                    progressActive = false;
                    progressBar.setProgress(1);
                    progressLabel.setText("Finished in " + formatDuration(
                            (System.nanoTime() - runStarted) / 1_000_000_000d));
                    setRunning(false);
                    try {
                        // The output file already exists at this point, so a failure to import it
                        // is reported with its path instead of as a failed run.
                        showResult(result, p.baseName);
                    } catch (Exception e) {
                        Dialogs.showErrorMessage("SpillOT",
                                "SpillOT finished and saved\n" + result.fullStack
                                + "\nbut the result could not be opened in WellaTec:\n"
                                + e.getMessage());
                    }
                });
            } catch (InterruptedException e) {
                // Cancelled path: the bar resets and the controls are unlocked, with no error
                // dialog.
                Platform.runLater(() -> {
                    progressActive = false;
                    progressBar.setProgress(0);
                    progressLabel.setText("Cancelled");
                    setRunning(false);
                    log("Cancelled.");
                });
            } catch (Throwable e) {
                // Any other failure, including Errors, unlocks the UI and is shown. String.valueOf
                // guards against a null message.
                Platform.runLater(() -> {
                    progressActive = false;
                    progressBar.setProgress(0);
                    progressLabel.setText("Stopped: " + e.getMessage());
                    setRunning(false);
                    log("ERROR: " + e.getMessage());
                    Dialogs.showErrorMessage("SpillOT", String.valueOf(e.getMessage()));
                });
            }
        }, "spillot-run");
        // Daemon, so a run left going after the window is closed does not keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
    }

    /** Shows a progress update from the run, with an estimate of the remaining time. */
    private void updateProgress(SpillOT.Progress update) {
        // Ignore stale queued callbacks after cancellation or a failed/finished state.
        if (!progressActive)
            return;
        // Never let overlapping phase estimates move the visible bar backward.
        lastProgress = Math.max(lastProgress, update.fraction);
        progressBar.setProgress(lastProgress);
        // Falls back to the phase name when the backend sends a blank message.
        String message = update.message.isBlank() ? update.phase : update.message;
        // Once the bar reaches 1, the label shows Finished with no estimate.
        if (lastProgress >= 1) {
            progressLabel.setText("Finished");
            return;
        }
        String eta = update.etaSeconds == null ? "estimating remaining time"
                : "about " + formatDuration(update.etaSeconds) + " remaining"
                        + ("export".equals(update.phase) ? " for export" : "");
        // The percentage is floored, so 0.999 shows 99% rather than 100%.
        progressLabel.setText(((int) Math.floor(lastProgress * 100)) + "% — "
                + message + " · " + eta);
    }

    /** Formats a second count as a short, order-of-magnitude-friendly duration. */
    static String formatDuration(double seconds) {
        // Rounds up to whole seconds and treats negatives as 0. Under an hour, minutes round up,
        // so 61 s shows "2 min" and 60 s shows "1 min". Larger values truncate, so 3725 s shows "1
        // h 2 min" and 90000 s shows "1 d 1 h".
        long value = Math.max(0L, (long) Math.ceil(seconds));
        if (value < 60)
            return value + " s";
        if (value < 3600)
            return ((value + 59) / 60) + " min";
        if (value < 86400)
            return (value / 3600) + " h " + (value % 3600 / 60) + " min";
        return (value / 86400) + " d " + (value % 86400 / 3600) + " h";
    }

    /** Parses a spinner's editor text, or null if it is not an integer. */
    private static Integer commit(Spinner<Integer> spinner) {
        try {
            // A blank, non-numeric or int-overflowing entry throws here, and the method returns
            // null.
            int v = Integer.parseInt(spinner.getEditor().getText().trim());
            // The value factory clamps the number to the spinner's range; that shown value is returned.
            spinner.getValueFactory().setValue(v);
            return spinner.getValue();
        } catch (Exception e) {
            return null;
        }
    }

    private void showResult(SpillOT.Result result, String baseName) throws IOException {
        // The "_SpillOT" suffix marks the cleaned image in the project list.
        String name = baseName + "_SpillOT";
        Project<BufferedImage> project = wellatec.getProject();
        if (project != null) {
            // Add to the project next to the original image.
            ImageServer<BufferedImage> newServer = ImageServers.buildServer(result.fullStack.toUri());
            ProjectImageEntry<BufferedImage> entry = ProjectCommands.addSingleImageToProject(
                    project, newServer, imageData.getImageType());
            // A null entry becomes an IOException, which startRun's handler shows together with
            // the saved file path.
            if (entry == null)
                throw new IOException("The image could not be added to the project.");
            entry.setImageName(name);
            ImageData<BufferedImage> newData = entry.readImageData();
            // Channel metadata is copied before saving, so the stored entry keeps the original
            // names and colours.
            copyChannels(newData);
            entry.saveImageData(newData);
            // Changes are synced to disk first, then the project view is refreshed to show the new
            // entry.
            project.syncChanges();
            wellatec.refreshProject();
            if (Dialogs.showYesNoDialog("SpillOT",
                    "Finished.\n\nThe cleaned image was added to the project as\n" + name
                    + "\n\nFiles are in\n" + result.fullStack.getParent() + "\n\nOpen it now?")) {
                // The dialog closes only if the entry actually opened.
                if (wellatec.openImageEntry(entry))
                    stage.close();
            }
        } else {
            // No project: offer to open the corrected image in the current viewer.
            if (Dialogs.showYesNoDialog("SpillOT",
                    "Finished.\n\nSaved\n" + result.fullStack
                    + "\n\nOpen it in the current viewer?")) {
                if (wellatec.openImage(wellatec.getViewer(), result.fullStack.toString(), false, false)) {
                    // Copies channel metadata onto the newly opened data; here it is not saved to
                    // any project entry.
                    ImageData<BufferedImage> newData = wellatec.getViewer().getImageData();
                    if (newData != null)
                        copyChannels(newData);
                    stage.close();
                }
            }
        }
    }

    /** Carries the source channel names/colours over to the corrected image's metadata. */
    private void copyChannels(ImageData<BufferedImage> target) {
        var s = target.getServer();
        var channels = server.getMetadata().getChannels();
        // Metadata is copied only when the source planes lay on the channel axis and both images
        // have the same channel count. Otherwise the new image keeps its own metadata.
        if (SpillOT.channelAxis(server) == SpillOT.Axis.CHANNEL && s.nChannels() == channels.size()) {
            target.updateServerMetadata(
                    new ImageServerMetadata.Builder(s.getMetadata()).channels(channels).build());
        }
    }

    /** Target-list cell: clean checkbox, thumbnail, name, and a count of chosen sources. */
    private final class TargetCell extends ListCell<Integer> {
        private final CheckBox check = new CheckBox();
        private final ImageView view = new ImageView();
        private final Label name = new Label();
        private final Label count = new Label();
        private final HBox box = new HBox(8, check, view, name, spacer(), count);
        /**
         * Remembers which clean flag the checkbox is bound to, so a reused cell can unbind it
         * first.
         */
        private BooleanProperty bound;

        TargetCell() {
            view.setFitWidth(36);
            view.setFitHeight(36);
            view.setPreserveRatio(true);
            box.setAlignment(Pos.CENTER_LEFT);
            count.setStyle("-fx-text-fill: gray;");
            // Only the HBox graphic is shown; the cell's own text stays unused.
            setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
        }

        @Override
        protected void updateItem(Integer item, boolean empty) {
            super.updateItem(item, empty);
            // ListView reuses cells for different items. Without this unbinding, one checkbox
            // would stay tied to an earlier channel's flag and drive two channels at once.
            if (bound != null) {
                check.selectedProperty().unbindBidirectional(bound);
                bound = null;
            }
            if (empty || item == null) {
                setGraphic(null);
                return;
            }
            bound = clean[item];
            // Two-way binding: ticking the box writes clean[item], and that flag's listener
            // refreshes the list.
            check.selectedProperty().bindBidirectional(bound);
            view.setImage(thumbs[item]);
            name.setText((item + 1) + ". " + names.get(item));
            // The count is read from `sources` on each update, which is why edits elsewhere call
            // targetList.refresh().
            int n = sources.getOrDefault(item, Set.of()).size();
            count.setText(n == 0 ? "" : n + (n == 1 ? " source" : " sources"));
            setGraphic(box);
        }
    }
}
