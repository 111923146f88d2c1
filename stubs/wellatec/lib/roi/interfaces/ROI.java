// Stand-in for the WellaTec host (not part of SpillOT): a region of interest, read through its
// bounding box.
package wellatec.lib.roi.interfaces;

public interface ROI {

    boolean isEmpty();

    double getBoundsX();

    double getBoundsY();

    double getBoundsWidth();

    double getBoundsHeight();
}
