package wellatec.ext.spillot;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import ij.ImagePlus;
import ij.ImageStack;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.stream.Stream;

import wellatec.imagej.tools.IJTools;
import wellatec.lib.images.servers.ImageServer;
import wellatec.lib.images.servers.PixelCalibration;
import wellatec.lib.images.servers.PixelType;
import wellatec.lib.regions.ImageRegion;
import wellatec.lib.regions.RegionRequest;

/**
 * Java (WellaTec) bridge for SpillOT. Handles everything image side:
 * multi-axis channel handling, region reading via WellaTec, CSV handling, and
 * launching {@code SpillOTMemory.py} as a subprocess (the scientific core runs
 * there in low-memory mode).
 */
public final class SpillOT {

    /**
     * The class holds only static members, so it is never instantiated.
     */
    private SpillOT() { }

    /** Default patch size for the optimal-transport matching. */
    public static final int DEFAULT_PATCH_SIZE = 24;

    /** User-selected settings for one SpillOT run. */
public static class Params {
        /**
         * run rejects odd values and values below 4, and the region must be at least this size
         * plus 4 pixels in each direction.
         */
        public int patchSize = DEFAULT_PATCH_SIZE;
        /**
         * Defaults to the processor count and is at least 1; it is passed to the backend as
         * "workers".
         */
        public int workers = Math.max(1, Runtime.getRuntime().availableProcessors());
        /** Memory budget in MB passed to the Python backend; {@code 0} means automatic. */
        public int memoryBudgetMB = 0;
        /**
         * pythonFromEnv resolves the interpreter under this root and runProcess puts its
         * directories first on PATH; a null or blank value makes run fail with an IOException.
         */
        public String envPath;          // absolute conda env root
        /**
         * Passed unchanged to the backend as "ignore_overexposed".
         */
        public boolean ignoreOverexposed = false;
        /**
         * Created if absent; the scratch directory is made inside it, and the disk-space check
         * measures its file store.
         */
        public Path outputDir;                  // where SpillOT results are written
        /**
         * Prefix for every output file name; run rejects null or blank values.
         */
        public String baseName;                 // base filename for the results
        /**
         * Null means the whole image at z = 0 and t = 0.
         */
        public ImageRegion region;              // the region to analyse (selection or whole image)
        /** sources.get(target) = set of suspected-source channel indices (0-based). */
        public Map<Integer, Set<Integer>> sources = new TreeMap<>();
    }

    /**
     * Paths of the outputs that runLowMemory confirmed as existing, non-empty regular files.
     */
    public static class Result {
        public Path input;
        /**
         * The CSV copy in the output directory, not the scratch channels.csv that is handed to the
         * backend.
         */
        public Path csv;
        /** The full SpillOT result stack. */
        public Path fullStack;
        /** target index (0-based) -> its single SpillOT result. */
        public Map<Integer, Path> channels = new TreeMap<>();
    }

    /** One progress update from the export or the Python backend. */
    public static final class Progress {
        /**
         * Either "export", "planning" or "done" from this class, or whatever phase name the
         * backend prints.
         */
        public final String phase;
        public final long completed;
        public final long total;
        public final double fraction;
        /**
         * Null means unknown; the constructor maps negative and non-finite values to null.
         */
        public final Double etaSeconds;
        public final String message;

        /**
         * Normalises the inputs so consumers never see a fraction outside 0..1, a negative ETA or
         * a null message.
         */
        public Progress(String phase, long completed, long total, double fraction, Double etaSeconds,
                        String message) {
            this.phase = phase;
            this.completed = completed;
            this.total = total;
            // Clamp to [0, 1]; a non-finite fraction counts as no progress.
            this.fraction = Double.isFinite(fraction) ? Math.max(0.0, Math.min(1.0, fraction)) : 0.0;
            // Only a finite, non-negative ETA is kept, so NaN, infinity or -1 from the backend all
            // become "unknown".
            this.etaSeconds = etaSeconds != null && Double.isFinite(etaSeconds) && etaSeconds >= 0.0
                    ? etaSeconds : null;
            // A null message becomes empty so that runProcess can call isBlank on it without a
            // null check.
            this.message = message == null ? "" : message;
        }
    }

    /** Run without detailed progress reporting. */
    public static Result run(ImageServer<BufferedImage> server, Params params, Consumer<String> log,
                             Consumer<Integer> progress, BooleanSupplier cancelled)
            throws IOException, InterruptedException {
        // Passes null for detailed progress; report skips null consumers, so no phase updates are
        // delivered.
        return run(server, params, log, progress, cancelled, null);
    }

    /**
     * Run SpillOT on the region given by {@code params.region} (or the whole
     * image if null) and save the results in {@code params.outputDir}, named
     * from {@code params.baseName}:
     * <pre>
     *   &lt;base&gt;.tif                     the analysed input
     *   &lt;base&gt;.csv                     the channel CSV
     *   &lt;base&gt;_SpillOT.tif             the full SpillOT stack
     *   &lt;base&gt;_Channel_N_SpillOT.tif   one result per target channel
     * </pre>
     * {@code progress} receives the number of target channels whose result has been
     * found; {@code detailedProgress} receives phase updates.
     */
    public static Result run(ImageServer<BufferedImage> server, Params params, Consumer<String> log,
                             Consumer<Integer> progress, BooleanSupplier cancelled,
                             Consumer<Progress> detailedProgress)
            throws IOException, InterruptedException {
        // Null callbacks are replaced with no-ops so that later code can call them without checks.
        Consumer<String> llog = log != null ? log : s -> { };
        // A null supplier means the run can only be cancelled by interrupting the thread.
        BooleanSupplier cancel = cancelled != null ? cancelled : () -> false;

        // Counts planes on the chosen axis, so a single-channel z or time stack with two or more
        // planes is accepted.
        int nch = nPlanes(server);
        if (server.isRGB() || nch < 2)
            throw new IllegalArgumentException("SpillOT needs a multichannel (non-RGB) image with at least 2 channels.");
        // For example, 24 passes, while 25 (odd) and 2 (below 4) are rejected.
        if (params.patchSize < 4 || params.patchSize % 2 != 0)
            throw new IllegalArgumentException("Patch size must be an even integer >= 4.");
        if (params.workers < 1)
            throw new IllegalArgumentException("Number of worker processes must be >= 1.");
        if (params.memoryBudgetMB < 0)
            throw new IllegalArgumentException("Memory budget must be >= 0 MB (0 = automatic).");
        if (params.outputDir == null || params.baseName == null || params.baseName.isBlank())
            throw new IllegalArgumentException("An output directory and file name are required.");

        // Cancellation is checked before any files or processes are created.
        checkCancelled(cancel);

        // Clean the source selections against the actual image: drop self loops and
        // out-of-range channel indices.
        Map<Integer, Set<Integer>> sources = new TreeMap<>();
        for (var e : params.sources.entrySet()) {
            int target = e.getKey();
            Set<Integer> s = new TreeSet<>();
            // For example, on a 4-channel image target 2 with sources {2, 0, 7} keeps only {0},
            // and a target whose only source is itself is dropped entirely.
            for (int src : e.getValue()) if (src != target && src >= 0 && src < nch) s.add(src);
            if (target >= 0 && target < nch && !s.isEmpty()) sources.put(target, s);
        }
        // The check runs after cleaning, so selections made up only of self loops or bad indices
        // also end up here.
        if (sources.isEmpty())
            throw new IllegalArgumentException("Nothing to do: no target channel has a suspected source channel selected.");

        // Null when envPath is null or blank, which the check below reports as a missing
        // interpreter.
        Path python = pythonFromEnv(params.envPath);
        if (python == null || !Files.exists(python))
            throw new IOException("Could not find Python in the conda environment '" + params.envPath + "'.\n"
                    + "Create it with:\n  conda create -n spillot -c conda-forge python=3.11 numpy scipy tifffile imagecodecs\n"
                    + "then paste the environment path shown by 'conda env list'.");

        // Default to the whole image when no region is given.
        ImageRegion region = params.region != null ? params.region
                : ImageRegion.createInstance(0, 0, server.getWidth(), server.getHeight(), 0, 0);
        // With the default patch size of 24 the region must be at least 28 x 28 pixels.
        if (region.getWidth() < params.patchSize + 4 || region.getHeight() < params.patchSize + 4)
            throw new IllegalArgumentException("The region (" + region.getWidth() + " x " + region.getHeight()
                    + " px) is too small for patch size " + params.patchSize + ".");

        // Created before the disk-space check, because getFileStore needs an existing path.
        Files.createDirectories(params.outputDir);
        Result result = new Result();
        // These three paths are where the backend is expected to write; runLowMemory only checks
        // that they exist and are non-empty.
        result.input = params.outputDir.resolve(params.baseName + ".tif");
        result.csv = params.outputDir.resolve(params.baseName + ".csv");
        result.fullStack = params.outputDir.resolve(params.baseName + "_SpillOT.tif");

        // Other pixel types are rejected instead of converted, so the exported values always match
        // the source samples.
        if (server.getPixelType() != PixelType.UINT8
                && server.getPixelType() != PixelType.UINT16
                && server.getPixelType() != PixelType.FLOAT32) {
            throw new IllegalArgumentException("SpillOT supports uint8, uint16 and float32 images. "
                    + "This image is " + server.getPixelType()
                    + ". Convert a copy explicitly to a supported pixel type before running so any "
                    + "precision change is intentional.");
        }
        // All validation has passed at this point, and nothing has been written yet except the
        // output directory.
        return runLowMemory(server, params, region, sources, python, result, llog, progress, cancel,
                detailedProgress);
    }

    private static Result runLowMemory(ImageServer<BufferedImage> server, Params params, ImageRegion region,
                                       Map<Integer, Set<Integer>> sources, Path python, Result result,
                                       Consumer<String> llog, Consumer<Integer> progress,
                                       BooleanSupplier cancel, Consumer<Progress> detailedProgress)
            throws IOException, InterruptedException {
        // Same plane count that run validated; it sets the channel dimension of the raw file and
        // the manifest shape.
        int nch = nPlanes(server);
        // Tile side is chosen from the free heap so that one tile of all channels fits in memory.
        int tile = exportTileSide(nch);
        List<String> names = channelNames(server);
        // These start as null so the finally block can tell which resources were actually created.
        Path work = null;
        Path contiguousInput = null;
        Path manifest = null;
        Path runner = null;
        ImagePlus previewTile = null;
        try {
            // Sent before any pixels are read, so a caller sees activity during a slow first read.
            report(detailedProgress, new Progress("export", 0, 1, 0.0, null,
                    "Preparing tiled export; estimating remaining time"));
            checkCancelled(cancel);

            // The smallest requested region avoids reading a full WSI into the JVM.
            // Its pixel type controls the whole exported raw file.
            ImageRegion previewRegion = ImageRegion.createInstance(region.getX(), region.getY(),
                    Math.min(tile, region.getWidth()), Math.min(tile, region.getHeight()),
                    region.getZ(), region.getT());
            // The first tile is read only to learn the bit depth, then handed to exportRaw, which
            // uses it as the tile at (0,0) instead of reading it again.
            previewTile = readStack(server, previewRegion, 1.0);
            // Bit depth maps to NumPy dtype strings, with explicit little-endian order for 16 and
            // 32 bits to match the byte order of writeRawTile.
            int bits = previewTile.getBitDepth();
            String dtype = switch (bits) {
                case 8 -> "|u1";
                case 16 -> "<u2";
                case 32 -> "<f4";
                default -> throw new IOException("Unsupported exported pixel type: " + bits + " bit");
            };
            // 1, 2 or 4 bytes per sample, since any other depth has already thrown.
            int bytes = bits / 8;

            // Estimate the disk space needed for temporary data and results, plus a margin.
            long pixels = Math.multiplyExact((long) region.getWidth(), region.getHeight());
            // The exact size of the raw file; multiplyExact throws ArithmeticException on overflow
            // instead of wrapping to a small value.
            long rawBytes = Math.multiplyExact(Math.multiplyExact(pixels, nch), bytes);
            // Peak estimate is four times the raw file, plus one plane per target, plus 5 bytes
            // per pixel. For 1000 x 1000 pixels, 4 channels, 16 bits and 2 targets: 32,000,000 +
            // 4,000,000 + 5,000,000 = 41,000,000 bytes.
            long estimatedPeakBytes = Math.addExact(Math.multiplyExact(rawBytes, 4L),
                    Math.addExact(Math.multiplyExact(Math.multiplyExact(pixels, bytes), sources.size()),
                            Math.multiplyExact(pixels, 5L)));
            // The margin is at least 256 MiB or a tenth of the peak; continuing the example,
            // 41,000,000 + 268,435,456 bytes is reported as "0.3" GiB.
            long requiredBytes = Math.addExact(estimatedPeakBytes,
                    Math.max(256L * 1024L * 1024L, estimatedPeakBytes / 10L));
            // The output directory's file store also holds the scratch directory, so one check
            // covers both.
            long available = Files.getFileStore(params.outputDir.toAbsolutePath()).getUsableSpace();
            if (available < requiredBytes)
                throw new IOException("Not enough free space in " + params.outputDir.toAbsolutePath()
                        + ".\nThis run needs approximately " + formatGiB(requiredBytes)
                        + " GiB of free disk space for temporary data and results; "
                        + formatGiB(available) + " GiB is available.\n"
                        + "Choose an output folder on a larger disk or free space, then run again.");

            // The scratch directory sits inside the output directory; recoverPublication requires
            // that the backup directory be a direct child of it.
            work = Files.createTempDirectory(params.outputDir.toAbsolutePath(), ".spillot-work-");
            contiguousInput = work.resolve("input.raw");
            manifest = work.resolve("manifest.json");

            llog.accept("Exporting " + region.getWidth() + " x " + region.getHeight()
                    + " px, " + nch + " channels in tiles up to " + tile + " x " + tile + " px.");
            llog.accept("RAM use is planned automatically; tiles run serially. Large images may still take a long time.");
            // Writes the whole region into input.raw and consumes previewTile as its first tile.
            exportRaw(server, region, nch, tile, bits, contiguousInput, rawBytes, previewTile, cancel,
                    detailedProgress);
            // exportRaw has already flushed the preview as tile (0,0), so the reference is cleared
            // to avoid a second flush in finally.
            previewTile = null;
            checkCancelled(cancel);

            // This scratch CSV is what the manifest points the backend at; result.csv is a
            // separate file in the output directory.
            Path csv = work.resolve("channels.csv");
            writeCsv(csv, names, sources);
            Map<String, Object> doc = buildManifest(server, params, region, names, contiguousInput, csv, dtype);
            // JSON keeps nulls, so an unknown pixel size is written as an explicit null rather
            // than omitted.
            Files.writeString(manifest, JSON.toJson(doc), StandardCharsets.UTF_8);

            // The scripts go into their own temporary directory outside the output folder;
            // cleanupRunner removes it in finally.
            runner = extractRunner();
            report(detailedProgress, new Progress("planning", 0, 1, EXPORT_FRACTION, null,
                    "Planning memory use; estimating remaining time"));
            // Backend fractions are mapped to 0.15 + 0.849 * f, so the backend's 1.0 reaches 0.999
            // and 1.0 is kept for the "done" update after the outputs are checked. The cancel file
            // is the same path the manifest gives as cancel_path.
            runProcess(List.of(python.toString(), runner.toString(), "--manifest", manifest.toString()),
                    params.envPath, llog, cancel, update -> report(detailedProgress,
                            new Progress(update.phase, update.completed, update.total,
                                    EXPORT_FRACTION + 0.849 * update.fraction, update.etaSeconds, update.message)),
                    work.resolve("cancel.requested"));
            // A zero exit code alone is not trusted; each expected output must exist and be
            // non-empty.
            requireOutput(result.input);
            requireOutput(result.fullStack);
            requireOutput(result.csv);
            // Targets are visited in ascending order because sources is a TreeMap, and names are
            // 1-based, so target 0 gives "_Channel_1_SpillOT.tif".
            int detected = 0;
            for (int target : sources.keySet()) {
                Path output = params.outputDir.resolve(params.baseName + "_Channel_" + (target + 1)
                        + "_SpillOT.tif");
                requireOutput(output);
                result.channels.put(target, output);
                if (progress != null) progress.accept(++detected);
            }
            llog.accept("Saved full SpillOT stack -> " + result.fullStack);
            // The completed and total counts here are targets, not tiles or backend steps.
            report(detailedProgress, new Progress("done", sources.size(), sources.size(), 1.0, 0.0, "Finished"));
            return result;
        } finally {
            // Non-null only if exportRaw never took ownership of the preview tile, for example
            // when the space check failed.
            if (previewTile != null) previewTile.flush();
            // Runs on success, failure and cancellation alike; a null runner is ignored.
            cleanupRunner(runner);
            try {
                // Restore any interrupted publication, then remove the scratch directory.
                recoverPublication(work, params.outputDir);
                // Reached only if recovery succeeded, so backups are never deleted while a restore
                // is incomplete.
                cleanupWorkDirectory(work, llog);
            } catch (IOException cleanup) {
                // Throwing here replaces any exception from the try block, and skipping cleanup
                // leaves the scratch directory and its backups in place.
                String message = "Could not recover an interrupted output publication. Temporary files and "
                        + "backups have been preserved at " + work + ". " + cleanup.getMessage();
                llog.accept(message);
                throw new IOException(message, cleanup);
            }
        }
    }

    /**
     * Builds the backend's JSON description of the run. The shape is channel-major (channels,
     * height, width), matching the offsets in writeRawTile, and the scratch and cancel paths are
     * taken from the raw file's parent directory.
     */
    static Map<String, Object> buildManifest(ImageServer<BufferedImage> server, Params params,
                                             ImageRegion region, List<String> names, Path rawInput,
                                             Path csv, String dtype) {
        int nch = nPlanes(server);
        Map<String, Object> doc = new LinkedHashMap<>();
        doc.put("input_raw", rawInput.toAbsolutePath().toString());
        doc.put("shape", List.of(nch, region.getHeight(), region.getWidth()));
        doc.put("dtype", dtype);
        doc.put("output_dir", params.outputDir.toAbsolutePath().toString());
        doc.put("base_name", params.baseName);
        doc.put("csv_path", csv.toAbsolutePath().toString());
        doc.put("scratch_dir", rawInput.toAbsolutePath().getParent().toString());
        doc.put("cancel_path", rawInput.toAbsolutePath().getParent().resolve("cancel.requested").toString());
        doc.put("channel_names", names);
        // Colors exist only for real channels, so z and time stacks get no "channel_colors" key.
        if (channelAxis(server) == Axis.CHANNEL) {
            List<Integer> colors = new ArrayList<>();
            for (int c = 0; c < nch; c++) colors.add(server.getChannel(c).getColor());
            doc.put("channel_colors", colors);
        }
        PixelCalibration cal = server.getPixelCalibration();
        double pixelWidth = cal.getPixelWidthMicrons();
        double pixelHeight = cal.getPixelHeightMicrons();
        // The pixel size is sent only when both sides are finite and positive; otherwise it is an
        // explicit JSON null.
        doc.put("pixel_size_um", Double.isFinite(pixelWidth) && Double.isFinite(pixelHeight)
                && pixelWidth > 0.0 && pixelHeight > 0.0 ? List.of(pixelWidth, pixelHeight) : null);
        // Origin is in full-image pixels, so the backend can place results relative to the source
        // image.
        doc.put("origin_xy", List.of(region.getX(), region.getY()));
        doc.put("patch_size", params.patchSize);
        doc.put("workers", params.workers);
        doc.put("ignore_overexposed", params.ignoreOverexposed);
        doc.put("memory_budget_mb", params.memoryBudgetMB);
        return doc;
    }

    /**
     * Halves a 256-pixel side until one tile of all channels fits the budget, with 16 as the
     * floor.
     */
    static int exportTileSide(int channels) {
        Runtime runtime = Runtime.getRuntime();
        // Free heap is the maximum heap minus what is currently in use, which can be more than
        // freeMemory alone reports.
        long heapFree = runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory());
        long usableHeap = Math.max(1L, heapFree);
        // The budget is an eighth of the free heap, capped at 64 MiB and never below 1 byte.
        long budget = Math.max(1L, Math.min(64L << 20, usableHeap / 8L));
        // Conservative per-pixel memory estimate for reading and exporting a tile.
        long bytesPerPixel = Math.max(32L, 16L * channels);
        int side = 256;
        while (side > 16 && (long) side * side * bytesPerPixel > budget) side /= 2;
        return side;
    }

    /**
     * Reads the region tile by tile and writes each tile straight into its channel-major position
     * in a preallocated file, so the whole region is never held in memory at once.
     */
    static void exportRaw(ImageServer<BufferedImage> server, ImageRegion region, int channels, int tile,
                          int bits, Path output, long fileSize, ImagePlus firstTileStack,
                          BooleanSupplier cancel, Consumer<Progress> progress)
            throws IOException, InterruptedException {
        int width = region.getWidth();
        int height = region.getHeight();
        // Ceiling division in each direction: 1000 x 600 pixels with 256-pixel tiles gives 4 x 3 =
        // 12 tiles.
        long totalTiles = ((long) width + tile - 1L) / tile * (((long) height + tile - 1L) / tile);
        long processedTiles = 0L;
        long t0 = System.nanoTime();
        long lastProgress = 0L;
        // CREATE_NEW fails if the file already exists, so a stale raw file is never reused.
        try (FileChannel file = FileChannel.open(output, StandardOpenOption.CREATE_NEW,
                StandardOpenOption.WRITE)) {
            // Writing one byte at the last offset sets the file to its full length up front, so
            // tiles can be written at any offset.
            file.position(fileSize - 1L);
            file.write(ByteBuffer.wrap(new byte[] {0}));
            for (int y = 0; y < height; y += tile) {
                for (int x = 0; x < width; x += tile) {
                    checkCancelled(cancel);
                    int tileWidth = Math.min(tile, width - x);
                    int tileHeight = Math.min(tile, height - y);
                    // The preview tile covers exactly the (0,0) tile because it was built with the
                    // same side and clipped to the region.
                    ImagePlus plus = x == 0 && y == 0 ? firstTileStack
                            : readStack(server, ImageRegion.createInstance(region.getX() + x,
                            region.getY() + y, tileWidth, tileHeight, region.getZ(), region.getT()), 1.0);
                    try {
                        ImageStack stack = plus.getStack();
                        // Do not trust the first tile if a caller supplied a server whose
                        // metadata changed while the image was being exported.
                        if (stack.getSize() != channels || stack.getBitDepth() != bits
                                || stack.getWidth() != tileWidth || stack.getHeight() != tileHeight) {
                            throw new IOException("Image dimensions or pixel type changed while exporting a tile.");
                        }
                        writeRawTile(file, stack, x, y, width, height, bits, cancel);
                    } finally {
                        // Each tile's pixels are released as soon as they are written, including
                        // the reused preview tile.
                        plus.flush();
                    }
                    processedTiles++;
                    long now = System.nanoTime();
                    // Updates are limited to one per 250 ms, but the final tile always reports, so
                    // the export ends at exactly 0.15.
                    if (processedTiles == totalTiles || now - lastProgress >= 250_000_000L) {
                        double elapsed = (now - t0) / 1_000_000_000.0;
                        // The ETA is given only after 2 tiles and 2 seconds; for example 10 s for
                        // 4 of 12 tiles gives 10 / 4 * 8 = 20 s.
                        Double eta = processedTiles >= 2 && elapsed >= 2.0
                                ? elapsed / processedTiles * (totalTiles - processedTiles) : null;
                        report(progress, new Progress("export", processedTiles, totalTiles,
                                EXPORT_FRACTION * processedTiles / totalTiles, eta,
                                "Exporting tile " + processedTiles + " of " + totalTiles));
                        lastProgress = now;
                    }
                }
            }
            // Contents are flushed to disk before the backend opens the file; false skips forcing
            // file metadata.
            file.force(false);
        }
    }

    /** Write one exported tile into the raw file at its channel-major position. */
    static void writeRawTile(FileChannel file, ImageStack stack, int x, int y, int fullWidth,
                             int fullHeight, int bits, BooleanSupplier cancel)
            throws IOException, InterruptedException {
        // Tile size comes from the stack, while fullWidth and fullHeight describe the whole raw
        // file.
        int width = stack.getWidth();
        int height = stack.getHeight();
        int bytesPerPixel = bits / 8;
        if (bits != 8 && bits != 16 && bits != 32)
            throw new IOException("Unsupported pixel depth: " + bits);
        // Bounds are checked in long arithmetic so that large coordinates cannot wrap and slip
        // past the check.
        if (x < 0 || y < 0 || (long) x + width > fullWidth || (long) y + height > fullHeight)
            throw new IOException("Tile lies outside the exported image.");
        if (stack.getBitDepth() != bits)
            throw new IOException("Tile pixel depth does not match the raw output.");
        // One row of one channel at a time, in little-endian order to match the dtype strings the
        // manifest declares.
        ByteBuffer row = ByteBuffer.allocate(width * bytesPerPixel).order(ByteOrder.LITTLE_ENDIAN);
        // ImageJ stack slices are 1-based, so channel c is slice c + 1.
        for (int c = 0; c < stack.getSize(); c++) {
            Object pixels = stack.getPixels(c + 1);
            for (int yy = 0; yy < height; yy++) {
                checkCancelled(cancel);
                row.clear();
                int rowOffset = yy * width;
                // Bytes are copied as they are; 16-bit values keep their bit pattern, so Java's
                // signed shorts still read back as unsigned under the "<u2" dtype.
                if (pixels instanceof byte[] values) row.put(values, rowOffset, width);
                else if (pixels instanceof short[] values) {
                    for (int xx = 0; xx < width; xx++) row.putShort(values[rowOffset + xx]);
                } else if (pixels instanceof float[] values) {
                    for (int xx = 0; xx < width; xx++) row.putFloat(values[rowOffset + xx]);
                } else throw new IOException("Unsupported exported pixel buffer: "
                        + pixels.getClass());
                // Flip switches the buffer from filling to draining, so the write sends exactly
                // the bytes just put.
                row.flip();
                // For channel 1, tile (256, 512), row 3, a 1000 x 600 image and 2 bytes per
                // sample: ((600 + 515) * 1000 + 256) * 2 = 2,230,512.
                long offset = (((long) c * fullHeight + y + yy) * fullWidth + x) * bytesPerPixel;
                while (row.hasRemaining()) {
                    checkCancelled(cancel);
                    // A positional write may write only part of the row and does not move the
                    // channel's own position, so the offset is advanced by hand until the row is
                    // drained.
                    offset += file.write(row, offset);
                }
            }
        }
    }

    private static String formatGiB(long bytes) {
        // Locale.ROOT keeps the decimal point a dot in the message whatever the default locale is.
        return String.format(Locale.ROOT, "%.1f", bytes / 1_073_741_824.0);
    }

    private static void cleanupWorkDirectory(Path work, Consumer<String> llog) {
        if (work == null || !Files.exists(work)) return;
        try (Stream<Path> paths = Files.walk(work)) {
            // Reverse path order lists entries inside a directory before the directory itself, so
            // children are deleted before their parents.
            for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) {
                try {
                    Files.deleteIfExists(path);
                } catch (IOException e) {
                    // Each failure is only logged, so one locked file does not stop the rest of
                    // the cleanup.
                    llog.accept("Could not remove temporary file " + path + ": " + e.getMessage());
                }
            }
        } catch (IOException e) {
            llog.accept("Could not clean temporary directory " + work + ": " + e.getMessage());
        }
    }

    /**
     * Backend lines that start with this tab-terminated prefix carry JSON progress and are not
     * logged raw.
     */
    private static final String PROGRESS_PREFIX = "SPILLOT_PROGRESS\t";
    /**
     * Share of the overall progress bar given to the tiled export; the backend fills most of the
     * rest.
     */
    private static final double EXPORT_FRACTION = 0.15;
    /**
     * serializeNulls keeps keys whose value is null in the manifest.
     */
    private static final Gson JSON = new GsonBuilder().serializeNulls().create();

    /**
     * Uses a publication journal in the scratch directory, if one is present, to put back outputs
     * that a publication may have left half-replaced. Every path in the journal is checked to lie
     * inside this run's directories before anything is moved. A pending journal is undone entry by
     * entry in reverse order, a committed journal is simply removed, and any exception leaves the
     * journal in place.
     */
    static void recoverPublication(Path work, Path outputDir) throws IOException {
        if (work == null) return;
        Path root = work.toAbsolutePath().normalize();
        Path journal = root.resolve("publication.json");
        if (!Files.exists(journal)) return;
        try {
            JsonObject doc = JsonParser.parseString(Files.readString(journal, StandardCharsets.UTF_8))
                    .getAsJsonObject();
            JsonElement version = doc.get("version");
            // BigDecimal comparison accepts 1 and 1.0 but rejects strings, booleans and every
            // other number.
            if (version == null || !version.isJsonPrimitive() || !version.getAsJsonPrimitive().isNumber()
                    || version.getAsBigDecimal().compareTo(BigDecimal.ONE) != 0)
                throw new IOException("Unknown publication journal version.");
            // A missing "state" field raises a runtime exception, which the catch below turns into
            // an IOException.
            String state = doc.get("state").getAsString();
            if (!state.equals("pending") && !state.equals("committed"))
                throw new IOException("Unknown publication state: " + state);
            Path output = outputDir.toAbsolutePath().normalize();
            Path recordedOutput = Paths.get(doc.get("output_dir").getAsString()).toAbsolutePath().normalize();
            if (!recordedOutput.equals(output))
                throw new IOException("Publication journal does not match the output directory.");
            Path backups = Paths.get(doc.get("backup_dir").getAsString()).toAbsolutePath().normalize();
            // The backup directory must be a direct child of the scratch directory and carry the
            // expected prefix.
            if (!root.equals(backups.getParent())
                    || !backups.getFileName().toString().startsWith(".spillot-publication-backups-"))
                throw new IOException("Publication backups are outside the run's temporary directory.");
            List<Path[]> entries = new ArrayList<>();
            List<Boolean> existed = new ArrayList<>();
            for (JsonElement element : doc.getAsJsonArray("entries")) {
                JsonObject entry = element.getAsJsonObject();
                Path destination = Paths.get(entry.get("destination").getAsString()).toAbsolutePath().normalize();
                Path backup = Paths.get(entry.get("backup").getAsString()).toAbsolutePath().normalize();
                Path staged = Paths.get(entry.get("staged").getAsString()).toAbsolutePath().normalize();
                // Destinations must sit directly in the output directory, backups directly in the
                // backup directory, and staged files anywhere under the scratch directory except
                // the directory itself.
                if (!output.equals(destination.getParent()) || !backups.equals(backup.getParent())
                        || !staged.startsWith(root) || staged.equals(root))
                    throw new IOException("Publication journal contains a path outside this run.");
                JsonElement preexisting = entry.get("existed");
                if (preexisting == null || !preexisting.isJsonPrimitive()
                        || !preexisting.getAsJsonPrimitive().isBoolean())
                    throw new IOException("Publication journal 'existed' values must be JSON booleans.");
                entries.add(new Path[] {destination, backup, staged});
                existed.add(preexisting.getAsBoolean());
            }
            if (state.equals("pending")) {
                // Undone in reverse order, so later replacements are rolled back before earlier
                // ones.
                for (int i = entries.size() - 1; i >= 0; i--) {
                    Path[] entry = entries.get(i);
                    // NOFOLLOW_LINKS checks the backup entry itself, not the target of a link.
                    if (Files.exists(entry[1], LinkOption.NOFOLLOW_LINKS)) {
                        try {
                            // A surviving backup is moved back over the destination, atomically
                            // when the file system supports it and as a plain replace otherwise.
                            Files.move(entry[1], entry[0], StandardCopyOption.ATOMIC_MOVE,
                                    StandardCopyOption.REPLACE_EXISTING);
                        } catch (AtomicMoveNotSupportedException e) {
                            Files.move(entry[1], entry[0], StandardCopyOption.REPLACE_EXISTING);
                        }
                    } else if (existed.get(i)) {
                        if (!Files.exists(entry[0], LinkOption.NOFOLLOW_LINKS)) {
                            throw new IOException("Both the prior output and its backup are missing: " + entry[0]);
                        }
                    } else if (!Files.exists(entry[2], LinkOption.NOFOLLOW_LINKS)) {
                        Files.deleteIfExists(entry[0]);
                    }
                }
            }
            // Deleted only after every entry is handled, so a failed recovery leaves the journal
            // for inspection.
            Files.delete(journal);
        } catch (RuntimeException e) {
            // Missing fields, wrong JSON types and malformed JSON all arrive as runtime exceptions
            // and are reported as one IOException.
            throw new IOException("Invalid publication journal: " + journal, e);
        }
    }

    private static void requireOutput(Path path) throws IOException {
        // A missing file, a directory and a zero-length file are all treated as a failed result.
        if (!Files.isRegularFile(path) || Files.size(path) == 0L)
            throw new IOException("SpillOT result not found or empty: " + path);
    }

    private static void checkCancelled(BooleanSupplier cancelled) throws InterruptedException {
        // isInterrupted does not clear the interrupt flag, so callers further up still see the
        // interruption.
        if (cancelled.getAsBoolean() || Thread.currentThread().isInterrupted())
            throw new InterruptedException("SpillOT was cancelled.");
    }

    private static void report(Consumer<Progress> progress, Progress update) {
        if (progress != null) progress.accept(update);
    }

    // ------------------------------------------------------------------
    // Multi-axis channel enumeration and region reading
    // ------------------------------------------------------------------

    /** Which image axis the SpillOT "channels" live on. */
    public enum Axis { CHANNEL, Z, T }

    /** Pick the axis with the most planes (ties favour channels, then z). */
    public static Axis channelAxis(ImageServer<?> server) {
        // Ties favour channels, then z: 3 channels and 3 slices gives CHANNEL, while 1 channel, 5
        // slices and 5 timepoints gives Z.
        int nc = server.nChannels(), nz = server.nZSlices(), nt = server.nTimepoints();
        if (nc >= nz && nc >= nt) return Axis.CHANNEL;
        if (nz >= nt) return Axis.Z;
        return Axis.T;
    }

    /** Number of channel planes on the chosen axis. */
    public static int nPlanes(ImageServer<?> server) {
        // The count always matches the axis channelAxis picks for the same server.
        return switch (channelAxis(server)) {
            case CHANNEL -> server.nChannels();
            case Z -> server.nZSlices();
            case T -> server.nTimepoints();
        };
    }

    /**
     * Channel names, with commas and line breaks replaced. Planes on a z or t axis,
     * and channels without a name, get generic names ("Ch1", "Ch2", ...).
     */
    public static List<String> channelNames(ImageServer<?> server) {
        List<String> names = new ArrayList<>();
        // Only the channel axis has server-supplied names; z and time planes always get generic
        // names.
        boolean channelAxisNamed = channelAxis(server) == Axis.CHANNEL;
        for (int c = 0; c < nPlanes(server); c++) {
            String nm = channelAxisNamed ? server.getChannel(c).getName() : null;
            // Commas and line breaks would break the CSV layout; for example "CD3, FITC" becomes
            // "CD3  FITC", because only the ends are trimmed.
            nm = (nm == null ? "" : nm).replaceAll("[,\\r\\n]+", " ").trim();
            // Names may still repeat after cleaning; matchName in readCsv then picks the first
            // match.
            names.add(nm.isEmpty() ? "Ch" + (c + 1) : nm);
        }
        return names;
    }

    /**
     * Read one region from the server and return it as a stack of single-channel
     * planes ordered along the channel axis. A channel-axis image is read with a
     * single multi-channel request; a z/t stack is read plane by plane. Slice
     * labels are set to the channel names.
     */
    public static ImagePlus readStack(ImageServer<BufferedImage> server, ImageRegion region, double downsample)
            throws IOException {
        Axis axis = channelAxis(server);
        int n = nPlanes(server);

        ImagePlus imp;
        // The request uses the region's own z and t, and the server returns all channels in one
        // image.
        if (axis == Axis.CHANNEL) {
            // One multi-channel tile: planes come back in channel order.
            RegionRequest request = RegionRequest.createInstance(server.getPath(), downsample, region);
            imp = IJTools.convertToImagePlus(server, request).getImage();
        } else {
            // Read one z/t plane at a time and stack them in that same order.
            ImageStack stack = null;
            ImagePlus first = null;
            for (int i = 0; i < n; i++) {
                // The plane index moves along the chosen axis, while the other coordinate stays at
                // the region's value.
                int z = axis == Axis.Z ? i : region.getZ();
                int t = axis == Axis.T ? i : region.getT();
                RegionRequest request = RegionRequest.createInstance(server.getPath(), downsample,
                        region.getX(), region.getY(), region.getWidth(), region.getHeight(), z, t);
                ImagePlus plane = IJTools.convertToImagePlus(server, request).getImage();
                // The first plane sets the stack size and supplies the title and calibration used
                // below.
                if (stack == null) { first = plane; stack = new ImageStack(plane.getWidth(), plane.getHeight()); }
                stack.addSlice(plane.getStack().getProcessor(1));
            }
            imp = new ImagePlus(first.getTitle(), stack);
            imp.setCalibration(first.getCalibration());
        }
        // The plane count is checked so that later code can rely on exactly one slice per channel.
        if (imp.getStackSize() != n)
            throw new IOException("Expected " + n + " channel planes but read " + imp.getStackSize() + ".");
        // Marks the planes as channels even when they were read from z or time.
        imp.setDimensions(n, 1, 1);  // (channels, z=1, t=1)
        List<String> names = channelNames(server);
        ImageStack st = imp.getStack();
        // Slice labels are 1-based like the slices themselves.
        for (int c = 0; c < n; c++) st.setSliceLabel(names.get(c), c + 1);
        return imp;
    }

    // ------------------------------------------------------------------
    // SpillOT control-file handling
    // ------------------------------------------------------------------

    /** Write the SpillOT channel CSV: one row per target, a 1 in each selected source column. */
    public static void writeCsv(Path csv, List<String> names, Map<Integer, Set<Integer>> sources)
            throws IOException {
        // A header of an empty cell followed by the names, then one row per channel. For names A,
        // B, C and sources {1: {0}} the output is ",A,B,C", "A,0,0,0", "B,1,0,0", "C,0,0,0" with
        // no trailing newline.
        int n = names.size();
        StringBuilder sb = new StringBuilder();
        sb.append(',').append(String.join(",", names));
        for (int r = 0; r < n; r++) {
            sb.append('\n').append(names.get(r));
            Set<Integer> srcs = sources.getOrDefault(r, Set.of());
            // Diagonal cells are always 0, even if a self loop is present in the map.
            for (int c = 0; c < n; c++) sb.append(',').append((r != c && srcs.contains(c)) ? '1' : '0');
        }
        Files.writeString(csv, sb.toString(), StandardCharsets.UTF_8);
    }

    /**
     * Read the CSV back into source selections ({@code sources.get(target)} = sources).
     * Matches rows/columns by channel name first (case-insensitive), and falls back to
     * positional order only when the CSV has at least as many rows/columns as channels.
     * Never throws: returns an empty map if the file cannot be read.
     */
    public static Map<Integer, Set<Integer>> readCsv(Path csv, List<String> names) {
        Map<Integer, Set<Integer>> out = new TreeMap<>();
        try {
            if (csv == null || !Files.isRegularFile(csv)) return out;
            List<String> lines = new ArrayList<>();
            for (String raw : Files.readAllLines(csv, StandardCharsets.UTF_8)) {
                // Blank lines are skipped, and a byte-order mark is removed wherever it appears in
                // a line.
                if (!raw.isBlank()) lines.add(raw.replace("\ufeff", ""));  // drop BOM
            }
            // A header plus at least one data row is needed; anything shorter gives an empty map.
            if (lines.size() < 2) return out;
            int n = names.size();

            // The -1 limit keeps trailing empty cells, so column positions stay aligned.
            String[] header = lines.get(0).split(",", -1);
            // Column 0 holds row names, so header cell j + 1 describes data column j.
            int[] colToName = new int[Math.max(0, header.length - 1)];   // CSV col j+1 -> name idx
            // Positional fallback applies only when there are at least as many columns as
            // channels; otherwise an unmatched header is ignored.
            final boolean colsPositional = colToName.length >= n;
            for (int j = 0; j < colToName.length; j++)
                colToName[j] = matchName(header[j + 1], names, colsPositional ? j : -1);

            // The same rule applies to rows: the data rows must number at least as many as the
            // channels.
            boolean rowsPositional = (lines.size() - 1) >= n;
            for (int i = 1; i < lines.size(); i++) {
                String[] cells = lines.get(i).split(",", -1);
                int row = matchName(cells[0], names, rowsPositional ? i - 1 : -1);
                if (row < 0) continue;
                for (int j = 0; j < colToName.length; j++) {
                    int col = colToName[j];
                    // Unmatched columns, diagonal cells and rows too short to reach the column are
                    // skipped.
                    if (col < 0 || col == row || j + 1 >= cells.length) continue;
                    try {
                        // Any value whose magnitude is within 1e-6 of 1 counts, so "1", "1.0" and
                        // "-1" select a source while "0", "2" and "x" do not.
                        if (Math.abs(Math.abs(Double.parseDouble(cells[j + 1].trim())) - 1.0) <= 1e-6)
                            out.computeIfAbsent(row, k -> new TreeSet<>()).add(col);
                    } catch (NumberFormatException ignored) { }
                }
            }
        } catch (Exception ignored) {
            // Any failure discards partial results and gives an empty map instead of an exception.
            return new TreeMap<>();
        }
        return out;
    }

    /** Index of {@code cell} in {@code names} (case-insensitive), else {@code fallback} if positional mapping applies. */
    private static int matchName(String cell, List<String> names, int fallback) {
        // The first name that matches exactly, ignoring case, wins; a blank cell goes straight to
        // the fallback.
        String s = cell == null ? "" : cell.trim();
        if (!s.isEmpty()) {
            for (int i = 0; i < names.size(); i++)
                if (names.get(i).equalsIgnoreCase(s)) return i;
        }
        // The fallback is used only if it is a valid index, so -1 or a position past the names
        // gives -1.
        return (fallback >= 0 && fallback < names.size()) ? fallback : -1;
    }

    public static String sanitize(String name) {
        // Runs of disallowed characters become one underscore and underscores at the ends are
        // removed; "My image (1).tif" becomes "My_image_1_.tif".
        String out = (name == null ? "" : name).replaceAll("[^A-Za-z0-9._-]+", "_").replaceAll("^_+|_+$", "");
        // A name with no allowed characters, such as "***", becomes "image".
        return out.isEmpty() ? "image" : out;
    }

    // ------------------------------------------------------------------
    // Python environment + subprocess
    // ------------------------------------------------------------------

    static boolean isWindows() {
        // Case-insensitive match on the os.name system property; a missing property counts as not
        // Windows.
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("windows");
    }

    /** Python executable inside a conda env root (handles Windows vs Unix layout). */
    public static Path pythonFromEnv(String envRoot) {
        // A blank root gives null rather than a path relative to the working directory.
        if (envRoot == null || envRoot.isBlank()) return null;
        Path root = Paths.get(envRoot.trim());
        // "/x/envs/spillot" gives /x/envs/spillot/bin/python on Unix-like systems; on Windows the
        // interpreter sits in the root as python.exe.
        return isWindows() ? root.resolve("python.exe") : root.resolve("bin").resolve("python");
    }

    /** Best-effort guess of a conda env root by its name; returns "" if none is found. */
    public static String guessCondaEnv(String envName) {
        // Collect candidate env roots and pick the first one that actually contains Python.
        Set<Path> candidates = new LinkedHashSet<>();
        try {
            String prefix = System.getenv("CONDA_PREFIX");
            // The active environment is used only when its folder name equals the requested name,
            // ignoring case.
            if (prefix != null && Paths.get(prefix).getFileName().toString().equalsIgnoreCase(envName))
                candidates.add(Paths.get(prefix));

            Path home = Paths.get(System.getProperty("user.home"));
            for (String base : List.of("miniconda3", "miniforge3", "mambaforge", "anaconda3", "micromamba",
                    "Miniconda3", "Anaconda3", "opt/anaconda3", "opt/miniconda3"))
                candidates.add(home.resolve(base).resolve("envs").resolve(envName));
            candidates.add(home.resolve(".conda").resolve("envs").resolve(envName));

            if (isWindows()) {
                candidates.add(Paths.get("C:\\ProgramData\\Anaconda3\\envs", envName));
                candidates.add(Paths.get("C:\\ProgramData\\miniconda3\\envs", envName));
            } else {
                List.of("/opt/anaconda3", "/opt/miniconda3", "/opt/miniforge3",
                                "/opt/homebrew/Caskroom/miniconda/base", "/opt/homebrew/Caskroom/miniforge/base")
                        .forEach(base -> candidates.add(Paths.get(base, "envs", envName)));
            }

            // Returns the first candidate that actually contains an interpreter.
            for (Path c : candidates)
                if (pythonFromEnv(c.toString()) != null && Files.exists(pythonFromEnv(c.toString()))) return c.toString();
            return "";
        } catch (Exception e) {
            return "";
        }
    }

    /** Copy both Python backend scripts from this jar into a new temporary directory. */
    static Path extractRunner() throws IOException {
        // The scripts go in a fresh system temporary directory, with both files side by side.
        Path directory = Files.createTempDirectory("spillot-wellatec-");
        Path main = directory.resolve("SpillOTMemory.py");
        try {
            for (String resource : List.of("SpillOT.py", "SpillOTMemory.py")) {
                // A relative resource name is resolved against this class's package inside the
                // jar.
                try (InputStream in = SpillOT.class.getResourceAsStream(resource)) {
                    if (in == null) throw new IOException(resource + " is missing from the extension jar.");
                    Files.copy(in, directory.resolve(resource), StandardCopyOption.REPLACE_EXISTING);
                }
            }
            // The returned path is the script that runProcess launches; cleanupRunner uses its
            // parent to find the directory.
            return main;
        } catch (IOException e) {
            // A partly extracted directory is removed before the error is rethrown.
            cleanupRunner(main);
            throw e;
        }
    }

    private static void cleanupRunner(Path runner) {
        if (runner == null) return;
        // Only the two known script names are deleted, so deleting the directory fails and is
        // ignored if anything else was left in it.
        Path directory = runner.getParent();
        try {
            Files.deleteIfExists(directory.resolve("SpillOT.py"));
            Files.deleteIfExists(directory.resolve("SpillOTMemory.py"));
            Files.deleteIfExists(directory);
        } catch (IOException ignored) {
            // Best effort: leftover temporary files are harmless.
        }
    }

    private static void runProcess(List<String> cmd, String envRoot, Consumer<String> log,
                                   BooleanSupplier cancelled, Consumer<Progress> progress,
                                   Path cancelPath)
            throws IOException, InterruptedException {
        checkCancelled(cancelled);
        // stderr is merged into stdout so that one reader drains both streams and the error tail
        // includes stderr lines.
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
        // Put the environment's own directories first on PATH.
        Map<String, String> env = pb.environment();
        String pathKey = "PATH";
        // The existing key's spelling is reused, since on Windows the variable may be named
        // "Path".
        for (String k : env.keySet()) if (k.equalsIgnoreCase("PATH")) pathKey = k;
        Path root = Paths.get(envRoot.trim());
        // On Windows the environment's DLL and script folders and its root come first; elsewhere
        // only its bin folder is added.
        List<String> pre = isWindows()
                ? List.of(root.resolve("Library").resolve("bin").toString(), root.resolve("Scripts").toString(),
                        root.toString())
                : List.of(root.resolve("bin").toString());
        env.put(pathKey, String.join(File.pathSeparator, pre)
                + File.pathSeparator + env.getOrDefault(pathKey, ""));
        // The thread limits are set only if the caller has not set them, keeping OpenMP and MKL
        // single-threaded per process.
        env.putIfAbsent("OMP_NUM_THREADS", "1");
        env.putIfAbsent("MKL_NUM_THREADS", "1");
        // Unbuffered output makes progress lines arrive as they are printed; the other variable
        // keeps .pyc files out of the temporary script directory.
        env.put("PYTHONUNBUFFERED", "1");
        env.put("PYTHONDONTWRITEBYTECODE", "1");
        Process proc = pb.start();
        // Set by the reader thread once the backend reports "complete" at fraction 1.0; after
        // that, cancellation no longer aborts the run.
        AtomicBoolean processCompleted = new AtomicBoolean(false);
        // descendants() lists only processes alive at that moment, so the set is topped up on
        // every poll and children that exit early are still remembered for termination.
        Set<ProcessHandle> descendants = new LinkedHashSet<>();

        // Drain stdout on a background thread (so a full pipe never deadlocks the
        // child) while we poll so cancel can kill promptly. Keep the tail for errors.
        Deque<String> tail = new ArrayDeque<>();
        // Only the last 40 ordinary output lines are kept for the failure message.
        Thread logger = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(proc.getInputStream(),
                    StandardCharsets.UTF_8))) {
                String line;
                String lastPhase = "";
                while ((line = r.readLine()) != null) {
                    Progress update = parseProgressLine(line);
                    if (update != null) {
                        if ("complete".equals(update.phase) && update.fraction >= 1.0)
                            processCompleted.set(true);
                        report(progress, update);
                        // A progress message is logged only when the phase changes, so repeated
                        // updates do not flood the log.
                        if (!update.phase.equals(lastPhase) && !update.message.isBlank()) log.accept(update.message);
                        lastPhase = update.phase;
                        continue;
                    }
                    // Locked because the calling thread reads the tail after the process exits.
                    synchronized (tail) { tail.addLast(line); if (tail.size() > 40) tail.removeFirst(); }
                    log.accept(line);
                }
            } catch (IOException ignored) { }
        }, "spillot-output");
        // Daemon, so a stuck reader cannot keep the JVM alive.
        logger.setDaemon(true);
        logger.start();

        try {
            descendants.addAll(proc.descendants().toList());
            // Polls every 200 ms so cancellation is noticed promptly while the process runs.
            while (!proc.waitFor(200, TimeUnit.MILLISECONDS)) {
                descendants.addAll(proc.descendants().toList());
                if (!processCompleted.get()
                        && (cancelled.getAsBoolean() || Thread.currentThread().isInterrupted()))
                    throw new InterruptedException("SpillOT was cancelled.");
            }
        } catch (InterruptedException e) {
            // Cancel file first, then a forced kill; the join lets the reader drain the remaining
            // output.
            terminateProcessTree(proc, descendants, cancelPath);
            // Interruption during the join restores the interrupt flag instead of losing it.
            try { logger.join(2000); } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
            // Cancellation can win a race after the Python process has already completed and
            // its outputs have been published. Preserve that completed result; fail closed only
            // when completion is not authoritatively established.
            if (cancelPath != null && !proc.isAlive() && proc.exitValue() == 0 && processCompleted.get()) return;
            throw e;
        }
        // Waits for the reader so the tail is complete before it is used in an error message.
        try { logger.join(2000); } catch (InterruptedException e) {
            terminateProcessTree(proc, descendants, cancelPath);
            // An interrupted join still keeps a result that the backend reported as complete with
            // exit code 0.
            if (cancelPath == null || proc.exitValue() != 0 || !processCompleted.get()) throw e;
        }
        if (proc.exitValue() != 0) {
            // Also kills any descendants left running after a failed exit.
            terminateProcessTree(proc, descendants, cancelPath);
            String msg;
            synchronized (tail) { msg = String.join("\n", tail); }
            throw new IOException("The SpillOT Python backend failed (exit " + proc.exitValue() + ").\n\n" + msg);
        }
    }

    static Progress parseProgressLine(String line) {
        // Returning null makes runProcess treat the line as ordinary output, so it is logged and
        // kept in the tail.
        if (line == null || !line.startsWith(PROGRESS_PREFIX)) return null;
        try {
            // For example, a prefixed line with {"phase":"ot","fraction":0.5} gives phase "ot",
            // counts 0, fraction 0.5, no ETA and an empty message.
            JsonObject value = JsonParser.parseString(line.substring(PROGRESS_PREFIX.length())).getAsJsonObject();
            // A missing field takes a default: the phase becomes "processing", counts and fraction
            // become 0, and the message becomes empty.
            String phase = value.has("phase") ? value.get("phase").getAsString() : "processing";
            long completed = value.has("completed") ? value.get("completed").getAsLong() : 0L;
            long total = value.has("total") ? value.get("total").getAsLong() : 0L;
            double fraction = value.has("fraction") ? value.get("fraction").getAsDouble() : 0.0;
            Double eta = value.has("eta_seconds") && !value.get("eta_seconds").isJsonNull()
                    ? value.get("eta_seconds").getAsDouble() : null;
            String message = value.has("message") ? value.get("message").getAsString() : "";
            return new Progress(phase, completed, total, fraction, eta, message);
        } catch (RuntimeException malformed) {
            // Bad JSON or wrong field types are treated as a plain log line instead of ending the
            // read.
            return null;
        }
    }

    /**
     * Asks for a cooperative stop by writing the cancel file, or uses normal termination if that
     * is not possible, and waits up to 5 seconds. Then it force-kills the process and every
     * remembered descendant still alive and waits about 2 more seconds for them to exit. An
     * interrupt during the grace period skips straight to the forced kill and restores the
     * interrupt flag.
     */
    private static void terminateProcessTree(Process process, Set<ProcessHandle> knownDescendants,
                                             Path cancelPath) {
        knownDescendants.addAll(process.descendants().toList());
        boolean cooperativeCancelRequested = false;
        if (cancelPath != null && process.isAlive()) {
            try {
                // CREATE with TRUNCATE_EXISTING works whether or not the cancel file already
                // exists.
                Files.writeString(cancelPath, "cancel\n", StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
                cooperativeCancelRequested = true;
            } catch (IOException ignored) {
                // A hard process-tree kill below remains the fallback.
            }
        }
        // When the cancel file was written, the process is left to stop on its own during the
        // grace period.
        if (!cooperativeCancelRequested && process.isAlive()) process.destroy();
        boolean interrupted = false;
        try {
            // Grace period of 5 seconds, polled every 100 ms while new descendants are collected.
            long deadline = System.nanoTime() + 5_000_000_000L;
            while (process.isAlive() && System.nanoTime() < deadline) {
                knownDescendants.addAll(process.descendants().toList());
                process.waitFor(100, TimeUnit.MILLISECONDS);
            }
        } catch (InterruptedException e) {
            interrupted = true;
            knownDescendants.addAll(process.descendants().toList());
            if (process.isAlive()) process.destroyForcibly();
            for (ProcessHandle child : knownDescendants) if (child.isAlive()) child.destroyForcibly();
            try {
                process.waitFor(2, TimeUnit.SECONDS);
                long deadline = System.nanoTime() + 2_000_000_000L;
                while (knownDescendants.stream().anyMatch(ProcessHandle::isAlive)
                        && System.nanoTime() < deadline) Thread.sleep(25);
            } catch (InterruptedException ignored) {
                interrupted = true;
            }
            if (interrupted) Thread.currentThread().interrupt();
            return;
        } catch (Throwable e) {
            knownDescendants.addAll(process.descendants().toList());
            if (process.isAlive()) process.destroyForcibly();
            for (ProcessHandle child : knownDescendants) if (child.isAlive()) child.destroyForcibly();
            try {
                process.waitFor(2, TimeUnit.SECONDS);
                long deadline = System.nanoTime() + 2_000_000_000L;
                while (knownDescendants.stream().anyMatch(ProcessHandle::isAlive)
                        && System.nanoTime() < deadline) Thread.sleep(25);
            } catch (InterruptedException ignored) {
                interrupted = true;
            }
            if (interrupted) Thread.currentThread().interrupt();
            throw e;
        }
        // Normal path after the grace period: whatever is still alive is killed.
        knownDescendants.addAll(process.descendants().toList());
        if (process.isAlive()) process.destroyForcibly();
        for (ProcessHandle child : knownDescendants) if (child.isAlive()) child.destroyForcibly();
        try {
            process.waitFor(2, TimeUnit.SECONDS);
            long deadline = System.nanoTime() + 2_000_000_000L;
            // Descendants are polled every 25 ms for up to 2 seconds, since they are not waited on
            // directly.
            while (knownDescendants.stream().anyMatch(ProcessHandle::isAlive)
                    && System.nanoTime() < deadline) Thread.sleep(25);
        } catch (InterruptedException ignored) {
            interrupted = true;
        }
        // Restores the interrupt flag swallowed by the waits so the caller still sees it.
        if (interrupted) Thread.currentThread().interrupt();
    }
}
