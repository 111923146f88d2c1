package wellatec.ext.spillot;

import java.nio.file.Path;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import ij.CompositeImage;
import ij.ImagePlus;
import ij.ImageStack;
import ij.io.FileSaver;
import ij.process.FloatProcessor;
import javafx.application.Platform;
import javafx.scene.control.DialogPane;
import javafx.stage.Stage;
import javafx.stage.Window;

/** Test helpers: the JavaFX thread, alerts, and synthetic TIFFs written with ImageJ. */
final class FxSupport {

    private FxSupport() { }

    static {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // The toolkit is started once per JVM.
        }
        Platform.setImplicitExit(false);
    }

    /** Runs {@code task} on the JavaFX thread and waits for its result. */
    static <T> T onFx(Callable<T> task) throws Exception {
        var result = new CompletableFuture<T>();
        Platform.runLater(() -> {
            try {
                result.complete(task.call());
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        });
        return result.get(60, TimeUnit.SECONDS);
    }

    /** Waits until an alert is showing, then returns its pane. */
    static DialogPane awaitAlert(long seconds) throws Exception {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
        while (System.nanoTime() < deadline) {
            Optional<DialogPane> pane = onFx(() -> Window.getWindows().stream()
                    .filter(w -> w.isShowing() && w.getScene() != null && w.getScene().getRoot() instanceof DialogPane)
                    .map(w -> (DialogPane) w.getScene().getRoot()).findFirst());
            if (pane.isPresent())
                return pane.get();
            Thread.sleep(100);
        }
        throw new AssertionError("No alert was shown");
    }

    static void closeAllWindows() throws Exception {
        onFx(() -> {
            Window.getWindows().stream().filter(w -> w instanceof Stage).map(w -> (Stage) w).toList()
                    .forEach(Stage::close);
            return null;
        });
    }

    /** Gaussian spots of height {@code amplitude} at the given (x, y) centres. */
    static float[] spots(int width, int height, double amplitude, int... centres) {
        float[] plane = new float[width * height];
        for (int i = 0; i < centres.length; i += 2)
            for (int y = 0; y < height; y++)
                for (int x = 0; x < width; x++) {
                    double dx = x - centres[i], dy = y - centres[i + 1];
                    plane[y * width + x] += (float) (amplitude * Math.exp(-(dx * dx + dy * dy) / 50.0));
                }
        return plane;
    }

    /** Writes a 16-bit ImageJ TIFF, one named channel per plane; the planes get {@code background} added. */
    static Path writeTiff(Path file, int width, int height, String[] names, double background, float[]... planes) {
        var stack = new ImageStack(width, height);
        for (int c = 0; c < planes.length; c++) {
            var fp = new FloatProcessor(width, height, planes[c].clone());
            fp.add(background);
            stack.addSlice(names[c], fp.convertToShortProcessor(false));
        }
        var image = new ImagePlus(file.getFileName().toString(), stack);
        image.setDimensions(planes.length, 1, 1);
        var saved = planes.length > 1 ? new CompositeImage(image, CompositeImage.COLOR) : image;
        saved.getCalibration().setUnit("um");
        saved.getCalibration().pixelWidth = saved.getCalibration().pixelHeight = 0.5;
        new FileSaver(saved).saveAsTiff(file.toString());
        return file;
    }
}
