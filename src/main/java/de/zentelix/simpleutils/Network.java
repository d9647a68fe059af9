/*
 * Opens a URL with the system's handler: rundll32 on Windows and xdg-open everywhere else. It
 * starts the process without waiting, and a failure to start is only printed.
 */
package de.zentelix.simpleutils;

import java.io.IOException;

public class Network {

    /**
     * Opens the URL in the desktop's browser.
     */
    public static void OpenBrowser(String url) {
        try {
            if (OperatingSystem.getOS() == OperatingSystem.OS.WINDOWS) {
                new ProcessBuilder("rundll32", "url.dll,FileProtocolHandler", url).start();
            } else {
                new ProcessBuilder("xdg-open", url).start();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
