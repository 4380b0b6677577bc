/*
 * Detects the running Java version once, at class load, by probing for classes in order and
 * keeping the last match, then answers equality and at-least queries against it. The probe ends at
 * java.text.Normalizer, so the highest version it can report is 1.6.
 */
package com.torvelia.robosuite.api.java.util;

import java.util.StringTokenizer;

public class VersionUtil {
    private final static String _CURRENT_JAVA_VERSION;
    private final static int _MAJOR;
    private final static int _MINOR;

    static {
        String currentVersion = "1.0";
        int major = 1;
        int minor = 0;
        // Each Class.forName that fails throws and skips the remaining steps, leaving the previous
        // version string and minor number in place; for example, if StrictMath is absent the
        // result stays 1.2.
        try {
            Class.forName("java.lang.Void");
            currentVersion = "1.1";
            ++minor; // 1
            Class.forName("java.lang.ThreadLocal");
            currentVersion = "1.2";
            ++minor; // 2
            Class.forName("java.lang.StrictMath");
            currentVersion = "1.3";
            ++minor; // 3
            Class.forName("java.lang.CharSequence");
            currentVersion = "1.4";
            ++minor; // 4
            Class.forName("java.lang.StringBuilder");
            currentVersion = "1.5";
            ++minor; // 5
            Class.forName("java.text.Normalizer");
            currentVersion = "1.6";
            ++minor; // 6
        }
        catch (ClassNotFoundException cnfe) {
            // ok: fall through
        }
        _CURRENT_JAVA_VERSION = currentVersion;
        _MAJOR = major;
        _MINOR = minor;
    }

    public static String getJavaVersion()
    {
        return _CURRENT_JAVA_VERSION;
    }

    public static boolean isJavaVersion(String version)
    {
        return _CURRENT_JAVA_VERSION.equals(version);
    }

    public static boolean isJavaVersion(int major,
                                        int minor)
    {
        return (_MAJOR == major) && (_MINOR == minor);
    }

    public static boolean isJavaVersionOrGreater(int major,
                                                 int minor)
    {
        // True when the running version is at least major.minor: a smaller major always passes,
        // and an equal major needs a minor no greater than _MINOR; on 1.6, (1, 4) gives true and
        // (1, 7) gives false.
        return (major < _MAJOR) || ((major == _MAJOR) && (minor <= _MINOR));
    }

    public static boolean isJavaVersionOrGreater(String version)
    {
        StringTokenizer tokenizer = new StringTokenizer(version, ".");

        try {
            int major = Integer.parseInt(tokenizer.nextToken());
            // A version without a dot, such as "1", is read as minor 0; an empty string or a
            // non-numeric token ends in IllegalArgumentException.
            int minor = tokenizer.hasMoreTokens() ? Integer.parseInt(tokenizer.nextToken()) : 0;
            return isJavaVersionOrGreater(major, minor);
        }
        catch (Exception e) {
            throw new IllegalArgumentException();
        }
    }

    //////////////
    // Internal //
    //////////////

    private VersionUtil() {
        // utility
    }
}
