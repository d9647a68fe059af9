package de.zentelix.simpleutils;

import java.io.File;
import java.io.IOException;

public class PathUtils {

    /**
     * The jar, or the classes folder, the program runs from.
     */
    public static String getappjarfilepath() {
        try {
            return new File(PathUtils.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getAbsolutePath();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The folder that holds the jar the program runs from.
     */
    public static String getappdirectory() {
        return new File(getappjarfilepath()).getParent();
    }

    /**
     * Opens the folder in the desktop's file manager.
     */
    public static void openFileLocation(File folder) throws IOException {
        if (OperatingSystem.getOS() == OperatingSystem.OS.WINDOWS) {
            new ProcessBuilder("explorer", folder.getAbsolutePath()).start();
        } else {
            new ProcessBuilder("xdg-open", folder.getAbsolutePath()).start();
        }
    }
}
