package org.freedesktop;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

/**
 * Writes a desktop entry as an ini-style group: the group header line, then one key=value line a pair.
 */
public class IniStyleFileWriter {

    private final Writer writer;

    public IniStyleFileWriter(Writer writer) {
        this.writer = writer;
    }

    public void write(DesktopEntry entry) throws IOException {
        writer.write("[" + DesktopEntry.GROUP + "]\n");
        for (Map.Entry<String, String> pair : entry.getEntries().entrySet()) {
            writer.write(pair.getKey() + "=" + pair.getValue() + "\n");
        }
        writer.flush();
    }
}
