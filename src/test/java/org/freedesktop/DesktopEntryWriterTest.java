package org.freedesktop;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringWriter;

import org.junit.jupiter.api.Test;

class DesktopEntryWriterTest {

    @Test
    void writesTheGroupAndItsPairsInOrder() throws Exception {
        DesktopEntry entry = new DesktopEntry();
        entry.set("Type", "Link");
        entry.set("Name", "Mark Runner");
        entry.set("URL", "mhst://apprun/1");
        StringWriter out = new StringWriter();
        new DesktopEntryWriter(out).write(entry);
        assertEquals("[Desktop Entry]\nType=Link\nName=Mark Runner\nURL=mhst://apprun/1\n", out.toString());
    }
}
