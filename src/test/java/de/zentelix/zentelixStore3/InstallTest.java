/*
 * Drives installs through the real main window, using a temporary home folder for each test.
 * configure applies the shared window setup and points the XDG desktop folder and user.home into
 * that home, so links, icons and unpacked apps stay there. It also clears the database rows of the
 * apps used here before and after each test. Every test picks an app with a double click through
 * details, fires the install button, and polls for results, because downloads run off the FX
 * thread.
 */
package de.zentelix.zentelixStore3;

import static de.zentelix.zentelixStore3.MainWindowTest.details;
import static de.zentelix.zentelixStore3.MainWindowTest.fire;
import static de.zentelix.zentelixStore3.MainWindowTest.items;
import static de.zentelix.zentelixStore3.MainWindowTest.text;
import static de.zentelix.zentelixStore3.TestStore.XDG_OPEN_LOG;
import static de.zentelix.zentelixStore3.TestStore.fxRun;
import static de.zentelix.zentelixStore3.TestStore.mouse;
import static de.zentelix.zentelixStore3.TestStore.node;
import static de.zentelix.zentelixStore3.TestStore.read;
import static de.zentelix.zentelixStore3.TestStore.texts;
import static de.zentelix.zentelixStore3.TestStore.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.MenuButton;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Install, the download queue, abort, run and uninstall, through the main window, with a HOME of the test's own. */
class InstallTest {

    /**
     * JUnit gives each test a new empty folder here.
     */
    @TempDir
    Path home;
    Path apps;
    Path desktop;
    Stage stage;

    @BeforeEach
    void configure() throws Exception {
        // A 20 ms download pace keeps downloads short. The empty message.title makes startup only
        // notify that the service message failed, as MainWindowTest's service-message test shows,
        // so no dialog blocks the window.
        MainWindowTest.configure(home, "message.title=\ndownload.pace.ms=20\n");
        apps = home.resolve("apps");
        desktop = Files.createDirectories(home.resolve("Desktop"));
        Files.createDirectories(home.resolve(".config"));
        // The program takes the desktop from this user-dirs file, so the .desktop links land in
        // the test folder where the test can read them.
        Files.writeString(home.resolve(".config/user-dirs.dirs"), "# the test's desktop\nXDG_DESKTOP_DIR=\"" + desktop + "\"\n");
        // Set before the window opens, so the program reads the .config folder above rather than
        // the real user's.
        System.setProperty("user.home", home.toString());
        // A row left over from an earlier run would make an app count as installed and turn its
        // button into Uninstall.
        removeApps();
        stage = MainWindowTest.open();
    }

    @AfterEach
    void close() throws Exception {
        TestStore.closeWindows();
        removeApps();
    }

    private static void removeApps() {
        // These are the three app ids the tests install. Ids 1 and 12 succeed, and id 5 is the
        // download that fails.
        for (int id : new int[]{1, 5, 12}) {
            Database.removeApp(id);
        }
    }

    private void install(String... names) throws Exception {
        for (String name : names) {
            // details returns only once the details tab shows this app, so btninstall acts on the
            // right app.
            details(stage, "lvapps", name);
            fire(stage, "btninstall");
        }
    }

    private void waitInstalled(String... names) throws Exception {
        // An app counts as installed once a .desktop link with its name exists.
        waitFor(() -> List.of(names).stream().allMatch(name -> Files.exists(desktop.resolve(name + ".desktop"))), 60);
    }

    @Test
    void installQueuesUnpacksRecordsAndLinksTheApps() throws Exception {
        TestStore.settings("message.title=\n");
        install("Mark Runner");
        // Once queued, the button shows the queue state and is disabled, so the same app cannot be
        // queued twice.
        assertEquals("In the download queue", text(stage, "btninstall"));
        assertTrue(((Node) node(stage, "btninstall")).isDisabled());
        install("Folder Viewer");
        fire(stage, "btndownloads");
        // The percent label has the form "N% (N B/N B)", for example "40% (400 B/1000 B)".
        waitFor(() -> text(stage, "lbldownloadsinqueue").equals("Downloads in the queue: 2")
                && text(stage, "lblcurrentdownloadname").equals("Current download: Mark Runner")
                && text(stage, "lblcurrentdownloadstatus").equals("Status: Downloading")
                && text(stage, "lblcurrentdownloadpercent").matches("\\d+% \\(\\d+ B/\\d+ B\\)"), 30);
        waitInstalled("Mark Runner", "Folder Viewer");

        // App 1's archive unpacks to app.ini and its jar, and app 12's to readme.txt. The database
        // stores the unpacked folder as installlocation.
        assertTrue(Files.exists(apps.resolve("1/app.ini")) && Files.exists(apps.resolve("1/MarkApp.jar")));
        assertTrue(Files.exists(apps.resolve("12/readme.txt")));
        assertEquals(apps.resolve("1").toString(), Database.getAppInfo(1).getString("installlocation"));
        String link = Files.readString(desktop.resolve("Mark Runner.desktop"));
        assertTrue(link.contains("URL=mhst://apprun/1\r\n"), link);
        assertTrue(Files.exists(home.resolve("icons/1.png")) && link.endsWith("Icon=" + home.resolve("icons/1.png")));
        // Waits for the install notification of the last queued app and for its details to switch
        // to Uninstall, which enables btnrun.
        waitFor(() -> texts().contains("Folder Viewer has been installed.") && "Uninstall".equals(text(stage, "btninstall")), 30);
        assertFalse(((Node) node(stage, "btnrun")).isDisabled());
        waitFor(() -> items(stage, "lvmyapps").containsAll(List.of("Mark Runner", "Folder Viewer")), 30);
    }

    @Test
    void failedDownloadIsNotifiedAndListedUntilCleared() throws Exception {
        install("Broken Download");
        // The failed download is listed with its name followed by " - " and a reason, and a
        // notification reports it too.
        waitFor(() -> items(stage, "lvdownloaderrors").size() == 1, 30);
        assertTrue(items(stage, "lvdownloaderrors").get(0).startsWith("Broken Download - "));
        assertTrue(texts().contains("Broken Download could not be downloaded: "));
        assertFalse(Database.isAppInstalled(5));
        fire(stage, "btncleardownloaderrorlist");
        // Clearing empties the error list. Nothing about id 5 gets installed.
        assertEquals(List.of(), items(stage, "lvdownloaderrors"));
    }

    @Test
    void abortStopsTheCurrentDownloadAndTheQueueGoesOn() throws Exception {
        // A 2000 ms pace holds the first download long enough to abort it. The pace is lowered
        // again before the second app is queued, so that one finishes quickly.
        TestStore.settings("message.title=\ndownload.pace.ms=2000\n");
        install("Mark Runner");
        // The archive on disk and a visible percent label mean the first download is in progress.
        waitFor(() -> Files.exists(apps.resolve("1.zip")) && ((Node) node(stage, "lblcurrentdownloadpercent")).isVisible(), 30);
        TestStore.settings("message.title=\ndownload.pace.ms=20\n");
        install("Folder Viewer");
        ImageView abort = node(stage, "ivbtnabortcurrentdl");
        // Hovering swaps the abort icon's image, and the top-left pixel tells which image shows.
        mouse(abort, MouseEvent.MOUSE_MOVED, 0);
        assertEquals(0xffe08080, abort.getImage().getPixelReader().getArgb(0, 0));
        mouse(abort, MouseEvent.MOUSE_EXITED, 0);
        assertEquals(0xffc0c0c0, abort.getImage().getPixelReader().getArgb(0, 0));
        // The click aborts only the current download. The queue then moves on to the second app.
        mouse(abort, MouseEvent.MOUSE_CLICKED, 1);
        waitInstalled("Folder Viewer");
        assertFalse(Database.isAppInstalled(1));
        // The aborted download leaves neither its archive nor an unpacked folder.
        assertFalse(Files.exists(apps.resolve("1.zip")) || Files.exists(apps.resolve("1")));
    }

    @Test
    void openStartsTheAppFromItsIniOrOpensItsFolder() throws Exception {
        install("Mark Runner", "Folder Viewer");
        waitInstalled("Mark Runner", "Folder Viewer");
        details(stage, "lvapps", "Mark Runner");
        fire(stage, "btnrun");
        // App 1 starts from its app.ini, and the app writes mark.txt into its folder. For app 12,
        // btnrun instead opens its folder, which xdg-open records in XDG_OPEN_LOG.
        waitFor(() -> read(apps.resolve("1/mark.txt")).equals("hello store world\n"), 30);
        details(stage, "lvapps", "Folder Viewer");
        fire(stage, "btnrun");
        waitFor(() -> read(XDG_OPEN_LOG).equals(apps.resolve("12") + "\n"), 30);
    }

    @Test
    void openInstallationFolderOpensIt() throws Exception {
        install("Folder Viewer");
        waitInstalled("Folder Viewer");
        // Item 1 of the advanced options menu opens the installation folder. Item 0, used in
        // MainWindowTest, opens the app's web page.
        fxRun(((MenuButton) node(stage, "menbtnappadvancedoptions")).getItems().get(1)::fire);
        waitFor(() -> read(XDG_OPEN_LOG).equals(apps.resolve("12") + "\n"), 30);
    }

    @Test
    void uninstallRemovesOnlyThatAppsShortcutRowAndFolder() throws Exception {
        install("Mark Runner", "Folder Viewer");
        waitInstalled("Mark Runner", "Folder Viewer");
        details(stage, "lvapps", "Mark Runner");
        fire(stage, "btninstall");
        // Uninstalling turns the button back to Install and removes the app from the installed
        // list, leaving the other app alone.
        waitFor(() -> "Install".equals(text(stage, "btninstall")) && items(stage, "lvmyapps").equals(List.of("Folder Viewer")), 30);
        assertTrue(((Node) node(stage, "btnrun")).isDisabled());
        assertFalse(Files.exists(desktop.resolve("Mark Runner.desktop")) || Files.exists(home.resolve("icons/1.png")));
        assertTrue(Files.exists(desktop.resolve("Folder Viewer.desktop")));
        assertFalse(Database.isAppInstalled(1) || Files.exists(apps.resolve("1")));
        assertTrue(Database.isAppInstalled(12) && Files.exists(apps.resolve("12")));
    }
}
