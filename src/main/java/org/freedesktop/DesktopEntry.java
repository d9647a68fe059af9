package org.freedesktop;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The key/value pairs of a desktop entry's [Desktop Entry] group, in the order they were set.
 */
public class DesktopEntry {

    public static final String GROUP = "Desktop Entry";

    private final Map<String, String> entries = new LinkedHashMap<>();

    public void set(String key, String value) {
        entries.put(key, value);
    }

    public Map<String, String> getEntries() {
        return entries;
    }
}
