/*
 * Runs the packaged program as a child JVM in a temp folder, for start-up paths that end in
 * System.exit or Swing dialogs and would end or block the test JVM. The test writes the server
 * settings first, starts the child with TestStore.child, then finds and drives its windows by
 * title with xdotool. The process each test starts is killed in teardown.
 */
package de.zentelix.zentelixStore3;

import static de.zentelix.zentelixStore3.TestStore.WORK;
import static de.zentelix.zentelixStore3.TestStore.child;
import static de.zentelix.zentelixStore3.TestStore.config;
import static de.zentelix.zentelixStore3.TestStore.read;
import static de.zentelix.zentelixStore3.TestStore.waitFor;
import static de.zentelix.zentelixStore3.TestStore.window;
import static de.zentelix.zentelixStore3.TestStore.xdotool;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs that end in System.exit or a Swing dialog: the packaged jar runs in a child JVM. */
class StartTest {

    @TempDir
    Path dir;
    Process program;

    @BeforeEach
    void start() throws Exception {
        // Closes windows left by in-process tests, so title searches find only the child's
        // windows.
        TestStore.start();
        TestStore.closeWindows();
    }

    @AfterEach
    void stop() throws Exception {
        if (program != null) {
            // Forcibly ended and waited on, so no child keeps running into the next test.
            program.destroyForcibly().waitFor();
        }
    }

    /**
     * Confirms the dialog until the program ends: Return for a JavaFX alert, a click on the OK button
     * that a Swing message dialog centres at its bottom.
     */
    private void confirmUntilExit(String dialog) throws Exception {
        // The window size comes from the text after "Geometry: ". For example, "400x150" splits
        // into width 400 and height "150" plus a line end, which trim removes.
        String[] size = xdotool("getwindowgeometry", dialog).replaceAll("(?s).*Geometry: ", "").split("x");
        waitFor(() -> {
            // Return confirms a JavaFX alert and does nothing to a Swing dialog, so both kinds are
            // tried on each pass.
            xdotool("windowfocus", "--sync", dialog, "key", "Return");
            // Clicks mid-width, 26 pixels above the bottom. For a 400x150 dialog that is point
            // (200, 124).
            xdotool("mousemove", "--window", dialog, String.valueOf(Integer.parseInt(size[0]) / 2),
                    String.valueOf(Integer.parseInt(size[1].trim()) - 26), "click", "1");
            // Repeats the attempts until the process exits, giving it one second after each.
            return program.waitFor(1, TimeUnit.SECONDS);
        }, 30);
    }

    @Test
    void startPreparesTheDatabaseAndSeesAFirstRun() throws Exception {
        // No config in dir, so this is a first run.
        program = child(dir);
        window("zentelixStore");
        String out = read(dir.resolve("out.log"));
        assertTrue(out.contains("Copyright © 2015-2021 Jane Doe"), out);
        assertTrue(out.contains("zentelixStore V.3.0.0.6RC3 (release) is starting up..."), out);
        // The start creates the database file with its installedapps table.
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("morihofistore.db"))) {
            assertTrue(db.createStatement().executeQuery("SELECT name FROM sqlite_master WHERE name = 'installedapps'").next());
        }
    }

    @Test
    void maintenanceOpensNoWindowAndRunningOpensTheMainWindow() throws Exception {
        config(dir, "en_us");
        // In maintenance status, no window with the store's name appears.
        TestStore.settings("servicestatus=2\n");
        program = child(dir);
        window("zentelixStore");
        // An empty search result means no window matched.
        assertEquals("", xdotool("search", "--name", "^DemoStore$"));
        program.destroyForcibly().waitFor();

        TestStore.settings("servicestatus=1\nmessage.title=\n");
        program = child(dir);
        window("DemoStore");
    }

    @Test
    void anotherClientVersionUpdatesTheJarAndStartsIt() throws Exception {
        Path update = WORK.resolve("apps/1/MarkApp.jar");
        // A server client version other than the program's own makes it replace its jar with
        // update.jar and start that jar, which writes mark.txt.
        TestStore.settings("clientversion=9.9.9\nupdate.jar=" + update + "\n");
        Path wizardPath = Files.createDirectory(dir.resolve("first"));
        Path mainPath = Files.createDirectory(dir.resolve("main"));
        config(mainPath, "en_us");
        // The update happens both on a first run and with a config present, and each run must exit
        // with 0.
        for (Path folder : new Path[]{wizardPath, mainPath}) {
            program = child(folder);
            assertTrue(program.waitFor(60, TimeUnit.SECONDS));
            assertEquals(0, program.exitValue());
            waitFor(() -> Files.exists(folder.resolve("mark.txt")), 30);
            // The installed jar equals update.jar byte for byte.
            assertArrayEquals(Files.readAllBytes(update), Files.readAllBytes(folder.resolve("zentelixStore.jar")));
        }
    }

    @Test
    void aFailedUpdateShowsTheError() throws Exception {
        config(dir, "en_us");
        // update.jar names a file that does not exist, so the update fails with a dialog and exit
        // code 1.
        TestStore.settings("clientversion=9.9.9\nupdate.jar=missing.jar\n");
        program = child(dir);
        confirmUntilExit(window("zentelixStore"));
        assertEquals(1, program.exitValue());
    }

    @Test
    void noversioncheckSkipsTheVersionComparison() throws Exception {
        config(dir, "en_us");
        TestStore.settings("clientversion=9.9.9\nmessage.title=\n");
        // With /noversioncheck the differing version is ignored and the main window opens.
        program = child(dir, "/noversioncheck");
        window("DemoStore");
    }

    @Test
    void exitButtonAndTheSkinsCloseButtonEndTheProgram() throws Exception {
        config(dir, "en_us");
        TestStore.settings("message.title=\n");
        // One program run per point. Each click inside the main window has to end the program with
        // exit code 0.
        for (String[] point : new String[][]{{"89", "338"}, {"880", "16"}}) {
            program = child(dir);
            String main = window("DemoStore");
            // The side buttons are enabled once the store list is loaded.
            waitFor(() -> {
                xdotool("mousemove", "--window", main, point[0], point[1], "click", "1");
                return program.waitFor(1, TimeUnit.SECONDS);
            }, 60);
            assertEquals(0, program.exitValue());
        }
    }

    @Test
    void apprunLinkStartsAnInstalledAppOrSaysItIsNot() throws Exception {
        // App 1 is not installed yet, so the link shows a dialog and, once it is confirmed, the
        // program exits with 0.
        program = child(dir, "/url:mhst://apprun/1");
        confirmUntilExit(window("zentelixStore"));
        assertEquals(0, program.exitValue());

        // Installs app 1 by hand: its folder with the jar and app.ini, plus an installedapps row
        // pointing at that folder.
        Path app = Files.createDirectories(dir.resolve("apps/1"));
        Files.copy(WORK.resolve("apps/1/MarkApp.jar"), app.resolve("MarkApp.jar"));
        Files.copy(Path.of("stubs/store-server/apps/1/app.ini"), app.resolve("app.ini"));
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("morihofistore.db"))) {
            PreparedStatement row = db.prepareStatement("INSERT INTO installedapps (appid, appname, applocation, appversion, apprunson)"
                    + " VALUES (1, 'Mark Runner', ?, '', 'java8')");
            row.setString(1, app.toString());
            row.execute();
        }
        program = child(dir, "/url:mhst://apprun/1");
        assertTrue(program.waitFor(30, TimeUnit.SECONDS));
        assertEquals(0, program.exitValue());
        // The link now starts the app, which writes mark.txt, and the program exits on its own
        // with 0.
        waitFor(() -> read(app.resolve("mark.txt")).equals("hello store world\n"), 30);
    }
}
