package org.freedesktop;

import java.io.IOException;
import java.io.Writer;

public class DesktopEntryWriter {

    private IniStyleFileWriter delegate;

    /**
     * Create a DesktopEntryWriter that writes to the specified writer.
     */
    public DesktopEntryWriter(Writer writer) {
        delegate = new IniStyleFileWriter(writer);
    }

    /**
     * Write the content of a specified FreeDesktop File to the writer.
     *
     * @param file the desktop file whose content will be written
     * @throws java.io.IOException any IOException that arises while writing
     */
    public void write(DesktopEntry file) throws IOException {
        delegate.write(file);
    }
}
