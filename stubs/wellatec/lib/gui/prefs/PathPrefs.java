// Stand-in for the WellaTec host (not part of SpillOT): preferences kept across runs with
// java.util.prefs.
package wellatec.lib.gui.prefs;

import java.util.prefs.Preferences;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public final class PathPrefs {

    private static final Preferences NODE = Preferences.userRoot().node("wellatec");

    private PathPrefs() { }

    /** A property holding the stored value (or the default); every change is stored. */
    public static StringProperty createPersistentPreference(String name, String defaultValue) {
        StringProperty property = new SimpleStringProperty(NODE.get(name, defaultValue));
        property.addListener((obs, old, value) -> {
            if (value == null) NODE.remove(name);
            else NODE.put(name, value);
        });
        return property;
    }

    public static IntegerProperty createPersistentPreference(String name, int defaultValue) {
        IntegerProperty property = new SimpleIntegerProperty(NODE.getInt(name, defaultValue));
        property.addListener((obs, old, value) -> NODE.putInt(name, value.intValue()));
        return property;
    }
}
