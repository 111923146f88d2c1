// Stand-in for the WellaTec host (not part of SpillOT): a major.minor.patch version.
package wellatec.lib.common;

public final class Version {

    private final int major;
    private final int minor;
    private final int patch;

    private Version(int major, int minor, int patch) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
    }

    /** Parses "1.2.3" or "v1.2.3"; throws IllegalArgumentException for anything else. */
    public static Version parse(String text) {
        String[] parts = text.trim().replaceFirst("^[vV]", "").split("\\.");
        if (parts.length != 3)
            throw new IllegalArgumentException("Not a version: " + text);
        return new Version(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
    }

    @Override
    public String toString() {
        return "v" + major + "." + minor + "." + patch;
    }
}
