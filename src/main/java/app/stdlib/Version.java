/*
 * A three-part version whose parts each lie in 0..255, packed into one int. That int drives
 * ordering, equality and hashing. The static block sets Companion first and then LATEST, which
 * comes from CurrentVersion.
 */
package app.stdlib;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntRange;

public final class Version implements Comparable {

    private final int major;
    private final int minor;
    private final int patch;
    private final int versionCode;
    public static final Version.Companion Companion;
    public static final Version LATEST;

    private final int calcCode(int major, int minor, int patch) {
        // Each part gets 8 bits, so 1.2.3 packs to (1<<16)+(2<<8)+3 = 66051. A part outside 0..255
        // throws IllegalArgumentException, so no Version can hold one.
        if (new IntRange(0, 255).contains(major) && new IntRange(0, 255).contains(minor) && new IntRange(0, 255).contains(patch)) {
            return (major << 16) + (minor << 8) + patch;
        } else {
            String message = "Version components are out of range: " + major + '.' + minor + '.' + patch;
            throw new IllegalArgumentException(message.toString());
        }
    }

    public Version(int major, int minor, int patch) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
        // Computed last, so an invalid part makes the constructor throw before the object can be
        // used.
        this.versionCode = this.calcCode(major, minor, patch);
    }

    public int compareVersions(Version other) {
        Intrinsics.checkNotNullParameter(other, "other");
        // Codes stay within 0..16777215, so the subtraction cannot overflow. Only the sign
        // matters: 1.2.0 against 1.1.9 gives 66048-65801 = 247.
        return this.versionCode - other.versionCode;
    }

    @Override
    public int compareTo(Object other) {
        // A non-Version argument makes this cast throw ClassCastException.
        return this.compareVersions((Version) other);
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else {
            Version otherVersion = other instanceof Version ? (Version)other : null;
            // Comparing codes matches comparing all three parts, because packing in range is
            // one-to-one.
            return otherVersion == null ? false : this.versionCode == otherVersion.versionCode;
        }
    }

    public int hashCode() {
        return this.versionCode;
    }

    public String toString() {
        return this.major + "." + this.minor + "." + this.patch;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    static {
        Companion = new Version.Companion(null);
        LATEST = CurrentVersion.current();
    }

}
