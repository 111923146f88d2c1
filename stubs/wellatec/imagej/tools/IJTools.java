// Stand-in for the WellaTec host (not part of SpillOT): reads a region of a server as an ImageJ
// image.
package wellatec.imagej.tools;

import java.awt.image.BufferedImage;
import java.io.IOException;

import ij.ImagePlus;
import ij.ImageStack;
import ij.measure.Calibration;
import ij.process.ImageProcessor;

import wellatec.lib.images.servers.ImageJServer;
import wellatec.lib.images.servers.ImageServer;
import wellatec.lib.regions.RegionRequest;

public final class IJTools {

    private IJTools() { }

    /** A region read from a server. */
    public static final class PathImage {

        private final ImagePlus image;

        private PathImage(ImagePlus image) {
            this.image = image;
        }

        public ImagePlus getImage() {
            return image;
        }
    }

    /**
     * The request's region at its plane (z, t), every channel one slice in channel order, scaled
     * by 1 / downsample, with the server's calibration scaled to match.
     */
    public static PathImage convertToImagePlus(ImageServer<BufferedImage> server, RegionRequest request)
            throws IOException {
        if (!(server instanceof ImageJServer ijServer))
            throw new IOException("Not an ImageJ server: " + server.getPath());
        ImagePlus source = ijServer.getImagePlus();
        double downsample = request.getDownsample();
        int width = Math.max(1, (int) Math.round(request.getWidth() / downsample));
        int height = Math.max(1, (int) Math.round(request.getHeight() / downsample));
        ImageStack planes = source.getStack();
        ImageStack stack = new ImageStack(width, height);
        for (int c = 0; c < source.getNChannels(); c++) {
            int index = source.getStackIndex(c + 1, request.getZ() + 1, request.getT() + 1);
            ImageProcessor plane = planes.getProcessor(index);
            plane.setRoi(request.getX(), request.getY(), request.getWidth(), request.getHeight());
            ImageProcessor region = plane.crop();
            if (region.getWidth() != width || region.getHeight() != height) {
                region.setInterpolationMethod(ImageProcessor.BILINEAR);
                region = region.resize(width, height, true);
            }
            stack.addSlice(planes.getSliceLabel(index), region);
        }
        ImagePlus image = new ImagePlus(source.getTitle(), stack);
        image.setDimensions(source.getNChannels(), 1, 1);
        Calibration cal = source.getCalibration().copy();
        cal.pixelWidth *= downsample;
        cal.pixelHeight *= downsample;
        image.setCalibration(cal);
        return new PathImage(image);
    }
}
