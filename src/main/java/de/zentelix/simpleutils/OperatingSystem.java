/*
 * Works out the running system from the os.name property, and finds the Windows command
 * interpreter from environment variables.
 */
package de.zentelix.simpleutils;

import java.io.File;
import java.util.Locale;

public class OperatingSystem {

    public enum OS {
        WINDOWS, LINUX, MAC, SOLARIS, OTHER
    }

    public static OS getOS() {
        // Lowercasing with Locale.ROOT keeps the matching independent of the default locale.
        String name = System.getProperty("os.name").toLowerCase(Locale.ROOT);
        // The checks run in order and the first match wins, so the order of these tests decides
        // any name that holds more than one marker.
        if (name.contains("win")) {
            return OS.WINDOWS;
        }
        if (name.contains("linux")) {
            return OS.LINUX;
        }
        if (name.contains("mac")) {
            return OS.MAC;
        }
        if (name.contains("sunos") || name.contains("solaris")) {
            return OS.SOLARIS;
        }
        return OS.OTHER;
    }

    /**
     * The Windows command interpreter, from ComSpec or else in the system folder.
     */
    public static String getCMDonlyWindows() {
        String comspec = System.getenv("ComSpec");
        if (comspec != null) {
            return comspec;
        }
        // Without ComSpec the path is built from SystemRoot. If SystemRoot is unset as well, the
        // concatenation yields text starting with "null".
        return System.getenv("SystemRoot") + File.separator + "System32" + File.separator + "cmd.exe";
    }
}
