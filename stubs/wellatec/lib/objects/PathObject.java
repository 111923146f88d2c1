// Stand-in for the WellaTec host (not part of SpillOT): an object drawn on the image, such as an
// annotation, with its ROI.
package wellatec.lib.objects;

import wellatec.lib.roi.interfaces.ROI;

public class PathObject {

    private final ROI roi;

    public PathObject(ROI roi) {
        this.roi = roi;
    }

    public ROI getROI() {
        return roi;
    }
}
