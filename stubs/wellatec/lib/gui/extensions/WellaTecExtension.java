// Stand-in for the WellaTec host (not part of SpillOT): the extension interface that the host
// finds with java.util.ServiceLoader.
package wellatec.lib.gui.extensions;

import wellatec.lib.common.Version;
import wellatec.lib.gui.WellaTecGUI;

public interface WellaTecExtension {

    /** Called once the main window exists, so the extension can add its menu items. */
    void installExtension(WellaTecGUI wellatec);

    String getName();

    String getDescription();

    /** The WellaTec version the extension was written for. */
    Version getWellaTecVersion();
}
