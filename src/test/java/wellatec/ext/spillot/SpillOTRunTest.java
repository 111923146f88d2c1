/*
 * Checks the SpillOT backend directly, without the dialog. The tests cover a full run on an image
 * with known spillover, cancellation partway through a run, recovery of an interrupted publication
 * from its journal, and matching of CSV headers to channels. params gives the shared baseline that
 * the run tests build on, and spilloverTiff is reused by the GUI tests so that both paths see the
 * same data.
 */
package wellatec.ext.spillot;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import ij.IJ;
import ij.ImagePlus;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import wellatec.lib.images.servers.ImageServers;

class SpillOTRunTest {

    /**
     * This is null when the system property is not set; it is passed unchanged as the environment
     * path.
     */
    static final String ENV = System.getProperty("spillot.env");
    static final int W = 96;
    static final int H = 96;
    /**
     * Flattened (x, y) pairs: three source spots and two spots that belong to the target.
     */
    static final int[] SOURCE_SPOTS = {20, 20, 70, 30, 40, 75};
    static final int[] OWN_SPOTS = {75, 75, 15, 60};

    @TempDir
    Path dir;

    static SpillOT.Params params(Path output) {
        var p = new SpillOT.Params();
        p.envPath = ENV;
        p.outputDir = output;
        p.baseName = "sample";
        p.workers = 2;
        // The key is the target channel and the value holds its sources: CD8 (1) is removed from
        // CD3 (0).
        p.sources.put(0, Set.of(1));
        return p;
    }

    /** CD3 = its own spots + half of CD8 (spillover); CD8 and DAPI are clean. */
    static Path spilloverTiff(Path dir) {
        float[] source = FxSupport.spots(W, H, 2000, SOURCE_SPOTS);
        float[] target = FxSupport.spots(W, H, 2000, OWN_SPOTS);
        // Where both fields are near zero, the target is own plus half the source. For example, at
        // (20,20) the source is about 2000, so the target is about 1000, or 1100 once the
        // background is added. At (75,75) the nearest source spot is 35 pixels away, whose term
        // exp(-1225/50) is negligible, so the target stays near 2100.
        for (int i = 0; i < target.length; i++) target[i] += 0.5f * source[i];
        return FxSupport.writeTiff(dir.resolve("sample.tif"), W, H, SpillOTExtensionTest.NAMES, 100,
                target, source, FxSupport.spots(W, H, 2000, 50, 50));
    }

    static float[] plane(ImagePlus image, int channel) {
        // ImageJ numbers stack slices from 1.
        return (float[]) image.getStack().getProcessor(channel + 1).convertToFloatProcessor().getPixels();
    }

    static double correlation(float[] a, float[] b) {
        double ma = 0, mb = 0, ab = 0, aa = 0, bb = 0;
        for (int i = 0; i < a.length; i++) { ma += a[i]; mb += b[i]; }
        ma /= a.length;
        mb /= b.length;
        for (int i = 0; i < a.length; i++) {
            ab += (a[i] - ma) * (b[i] - mb);
            aa += (a[i] - ma) * (a[i] - ma);
            bb += (b[i] - mb) * (b[i] - mb);
        }
        // Pearson correlation. A constant array gives 0/0, which is NaN, and NaN fails both
        // correlation assertions below.
        return ab / Math.sqrt(aa * bb);
    }

    @Test
    void runRemovesSpilloverOnlyFromTheTarget() throws Exception {
        Path image = spilloverTiff(dir);
        Path out = dir.resolve("out");
        SpillOT.Result result = SpillOT.run(ImageServers.buildServer(image.toUri()), params(out), null, null, null);

        // Only the target gets a per-channel file, and its name numbers channels from 1: channel 0
        // becomes Channel_1.
        assertEquals(Map.of(0, out.resolve("sample_Channel_1_SpillOT.tif")), result.channels);
        assertTrue(Files.size(result.csv) > 0);
        ImagePlus original = IJ.openImage(image.toString());
        ImagePlus input = IJ.openImage(result.input.toString());
        ImagePlus cleaned = IJ.openImage(result.fullStack.toString());
        ImagePlus single = IJ.openImage(result.channels.get(0).toString());
        assertEquals(List.of(SpillOTExtensionTest.NAMES), ImageServers.buildServer(result.fullStack.toUri())
                .getMetadata().getChannels().stream().map(c -> c.getName()).toList());
        // The saved input copy must match the original in every channel.
        for (int c = 0; c < 3; c++)
            assertArrayEquals(plane(original, c), plane(input, c));
        // Only the target channel may change, and the single-channel file must hold exactly the
        // cleaned target plane.
        assertArrayEquals(plane(original, 1), plane(cleaned, 1));
        assertArrayEquals(plane(original, 2), plane(cleaned, 2));
        assertArrayEquals(plane(cleaned, 0), plane(single, 0));

        float[] target = plane(cleaned, 0);
        float[] source = FxSupport.spots(W, H, 2000, SOURCE_SPOTS);
        float[] own = FxSupport.spots(W, H, 2000, OWN_SPOTS);
        // The spillover is gone where the source's spots are, the target's own spots stay.
        assertTrue(Math.abs(correlation(target, source)) < 0.2, "correlation " + correlation(target, source));
        assertTrue(correlation(target, own) > 0.9, "correlation " + correlation(target, own));
        // Before cleaning, this pixel is about 1100. It must drop below 200, while the own-spot
        // pixel (about 2100) must stay above 1700.
        assertTrue(target[20 * W + 20] < 100 + 0.1 * 1000, "left at a source spot: " + target[20 * W + 20]);
        assertTrue(target[75 * W + 75] > 100 + 0.8 * 2000, "left at an own spot: " + target[75 * W + 75]);
    }

    @Test
    void cancelWhileTheBackendWorksLeavesTheOutputFolderAsItWas() throws Exception {
        // The large image and tiny patches give the backend enough work that the cancel flag is
        // raised while it is still processing.
        int w = 1600, h = 1600;
        float[][] planes = new float[3][w * h];
        for (int i = 0; i < w * h; i++) {
            // Modular patterns make the three channels differ from each other; the third is a
            // horizontal ramp from 0 to 1599.
            planes[0][i] = (i * 7919L % 1000);
            planes[1][i] = (i * 104729L % 997);
            planes[2][i] = i % w;
        }
        Path image = FxSupport.writeTiff(dir.resolve("big.tif"), w, h, SpillOTExtensionTest.NAMES, 0, planes);
        Path out = Files.createDirectories(dir.resolve("out"));
        // An earlier result already sits at the output path and must survive the cancelled run
        // unchanged.
        Path earlier = Files.writeString(out.resolve("sample_SpillOT.tif"), "earlier result");
        var p = params(out);
        p.patchSize = 4;
        // A second target, DAPI, with both other channels as sources, adds more work.
        p.sources.put(2, Set.of(0, 1));
        var cancel = new AtomicBoolean();
        assertThrows(InterruptedException.class, () -> SpillOT.run(ImageServers.buildServer(image.toUri()), p,
                null, null, cancel::get, update -> {
                    // The first progress update outside the planning and export phases sets the
                    // flag that cancel::get reports to the run. The run is then expected to stop
                    // with InterruptedException.
                    if (!update.phase.equals("export") && !update.phase.equals("planning")) cancel.set(true);
                }));
        // No partial outputs, work folder or backups may remain, only the earlier file.
        try (var files = Files.list(out)) {
            assertEquals(List.of(earlier), files.toList());
        }
        assertEquals("earlier result", Files.readString(earlier));
    }

    /** A run's work directory with one published output and its journal in {@code state}. */
    Path journal(Path out, String state, Path destination) throws IOException {
        // Builds a publication half-way through: a.tif existed before (its backup holds "old") and
        // b.tif is new (existed false). Both destinations hold "new", and destination lets a
        // caller point the first entry anywhere.
        Path work = Files.createDirectories(out.resolve(".spillot-work-1"));
        Path backups = Files.createDirectories(work.resolve(".spillot-publication-backups-1"));
        Files.writeString(out.resolve("a.tif"), "new");
        Files.writeString(backups.resolve("a.tif"), "old");
        Files.writeString(out.resolve("b.tif"), "new");
        String entries = String.format("[{\"destination\": \"%s\", \"backup\": \"%s\", \"staged\": \"%s\", \"existed\": true},"
                        + "{\"destination\": \"%s\", \"backup\": \"%s\", \"staged\": \"%s\", \"existed\": false}]",
                destination, backups.resolve("a.tif"), work.resolve("a.tif"),
                out.resolve("b.tif"), backups.resolve("b.tif"), work.resolve("b.tif"));
        Files.writeString(work.resolve("publication.json"), String.format(
                "{\"version\": 1, \"state\": \"%s\", \"output_dir\": \"%s\", \"backup_dir\": \"%s\", \"entries\": %s}",
                state, out, backups, entries));
        return work;
    }

    @Test
    void recoverPublicationRollsBackPendingKeepsCommittedAndRefusesOutsidePaths() throws Exception {
        Path out = Files.createDirectories(dir.resolve("pending"));
        Path work = journal(out, "pending", out.resolve("a.tif"));
        // Pending means roll back: a.tif gets its backup again, b.tif is deleted because it did
        // not exist before, and the journal is removed.
        SpillOT.recoverPublication(work, out);
        assertEquals("old", Files.readString(out.resolve("a.tif")));
        assertFalse(Files.exists(out.resolve("b.tif")));
        assertFalse(Files.exists(work.resolve("publication.json")));

        out = Files.createDirectories(dir.resolve("committed"));
        work = journal(out, "committed", out.resolve("a.tif"));
        // Committed keeps the published files as they are and only removes the journal.
        SpillOT.recoverPublication(work, out);
        assertEquals("new", Files.readString(out.resolve("a.tif")));
        assertEquals("new", Files.readString(out.resolve("b.tif")));
        assertFalse(Files.exists(work.resolve("publication.json")));

        out = Files.createDirectories(dir.resolve("outside"));
        Path victim = Files.writeString(dir.resolve("victim.tif"), "keep");
        Path outsideWork = journal(out, "pending", victim);
        // A destination outside the output folder must be refused before anything is touched; the
        // victim keeps its content and the journal stays for a later attempt.
        assertThrows(IOException.class, () -> SpillOT.recoverPublication(outsideWork, dir.resolve("outside")));
        assertEquals("keep", Files.readString(victim));
        assertTrue(Files.exists(outsideWork.resolve("publication.json")));
    }

    @Test
    void readCsvMatchesChannelsByNameBeforePosition() throws Exception {
        // Rows are targets and columns are sources. The leading BOM is ignored and "dapi" matches
        // DAPI regardless of case. For example, the CD8 row has a 1 under CD3, giving target 1
        // with source 0.
        Path csv = Files.writeString(dir.resolve("c.csv"), "\ufeff,dapi,CD3,CD8\nCD8,0,1,0\nDAPI,0,0,1\nCD3,1,0,0\n");
        assertEquals(Map.of(1, Set.of(0), 2, Set.of(1), 0, Set.of(2)), SpillOT.readCsv(csv, List.of(SpillOTExtensionTest.NAMES)));
        // Fewer columns than channels: an unknown name is skipped instead of taken by position.
        Files.writeString(csv, ",x,CD8\nCD3,1,1\n");
        // Row CD3 has 1 under x, which is skipped, and 1 under CD8, giving target 0 with source 1.
        assertEquals(Map.of(0, Set.of(1)), SpillOT.readCsv(csv, List.of(SpillOTExtensionTest.NAMES)));
    }
}
