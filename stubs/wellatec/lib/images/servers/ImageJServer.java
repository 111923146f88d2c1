// Stand-in for the WellaTec host (not part of SpillOT): the one image server, a TIFF read whole with
// ImageJ. Channels, z-slices and timepoints come from the hyperstack dimensions, channel names from
// the slice labels, colours from the channel LUTs (white for RGB) and the pixel size from the calibration.
package wellatec.lib.images.servers;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import ij.CompositeImage;
import ij.ImagePlus;
import ij.io.Opener;
import ij.measure.Calibration;
import ij.process.LUT;

public class ImageJServer implements ImageServer<BufferedImage> {

    private static final Set<String> MICRONS = Set.of("\u00B5m", "\u03BCm", "um", "micron", "microns");

    private final Path path;
    private final ImagePlus image;
    private ImageServerMetadata metadata;

    public ImageJServer(Path path) throws IOException {
        this.path = path.toAbsolutePath();
        this.image = new Opener().openImage(this.path.toString());
        if (image == null)
            throw new IOException("ImageJ could not read " + this.path);
        List<ImageChannel> channels = new ArrayList<>();
        for (int c = 0; c < image.getNChannels(); c++) {
            String label = image.getStack().getSliceLabel(image.getStackIndex(c + 1, 1, 1));
            // ImageJ may keep more lines of text after the label itself.
            String name = label == null || label.isBlank() ? "Channel " + (c + 1) : label.split("\n")[0].trim();
            LUT lut = image.isComposite() ? ((CompositeImage) image).getChannelLut(c + 1)
                    : image.getProcessor().getLut();
            channels.add(new ImageChannel(name, lut == null ? 0xFFFFFF : lut.getRGB(255) & 0xFFFFFF));
        }
        this.metadata = new ImageServerMetadata(channels);
    }

    /** The ImageJ image behind this server, for region reads. */
    public ImagePlus getImagePlus() {
        return image;
    }

    @Override
    public boolean isRGB() {
        return image.getBitDepth() == 24;
    }

    @Override
    public int nChannels() {
        return image.getNChannels();
    }

    @Override
    public int nZSlices() {
        return image.getNSlices();
    }

    @Override
    public int nTimepoints() {
        return image.getNFrames();
    }

    @Override
    public int getWidth() {
        return image.getWidth();
    }

    @Override
    public int getHeight() {
        return image.getHeight();
    }

    @Override
    public PixelType getPixelType() {
        return switch (image.getBitDepth()) {
            case 16 -> PixelType.UINT16;
            case 32 -> PixelType.FLOAT32;
            default -> PixelType.UINT8;
        };
    }

    @Override
    public ImageChannel getChannel(int channel) {
        return metadata.getChannels().get(channel);
    }

    @Override
    public ImageServerMetadata getMetadata() {
        return metadata;
    }

    @Override
    public void setMetadata(ImageServerMetadata metadata) {
        this.metadata = metadata;
    }

    @Override
    public String getPath() {
        return path.toString();
    }

    @Override
    public Collection<URI> getURIs() {
        return List.of(path.toUri());
    }

    @Override
    public PixelCalibration getPixelCalibration() {
        Calibration cal = image.getCalibration();
        boolean microns = MICRONS.contains(cal.getUnit());
        return new PixelCalibration(microns ? cal.pixelWidth : Double.NaN, microns ? cal.pixelHeight : Double.NaN);
    }
}
