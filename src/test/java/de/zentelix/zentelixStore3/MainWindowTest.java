/*
 * Builds the main window in the test JVM with MainController.start and checks the store list,
 * search, details, links, bug reports, side tabs, the service message, the exit warning, start-up
 * deep links and the skin. The static configure, open and helper methods set the program up as it
 * runs at start, and InstallTest uses them too. Controls are found by fx:id through
 * TestStore.node, and UI actions run on the FX thread through fxRun or fx, while the test thread
 * polls with waitFor. App row 12 is removed before and after each test, because one test records
 * it as installed.
 */
package de.zentelix.zentelixStore3;

import static de.zentelix.zentelixStore3.TestStore.XDG_OPEN_LOG;
import static de.zentelix.zentelixStore3.TestStore.click;
import static de.zentelix.zentelixStore3.TestStore.dialog;
import static de.zentelix.zentelixStore3.TestStore.fx;
import static de.zentelix.zentelixStore3.TestStore.fxRun;
import static de.zentelix.zentelixStore3.TestStore.node;
import static de.zentelix.zentelixStore3.TestStore.read;
import static de.zentelix.zentelixStore3.TestStore.texts;
import static de.zentelix.zentelixStore3.TestStore.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import insidefx.undecorator.Undecorator;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Labeled;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuButton;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextInputControl;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;

import org.controlsfx.control.StatusBar;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The main window as MainController.start builds it, against the store server stand-in. */
class MainWindowTest {

    /**
     * The names the store list shows after loading, in order. The search and home tests compare
     * against this list.
     */
    static final List<String> STORE = List.of("Mark Runner", "Folder Viewer", "Windows Painter", "Broken Download", "Iconless Notes");

    @TempDir
    Path dir;
    Stage stage;

    @BeforeEach
    void configure() throws Exception {
        configure(dir, "message.title=\n");
        // Removes a row 12 that an earlier test left, so app 12 does not start out installed.
        Database.removeApp(12);
    }

    /** As Main.main prepares the program: the database, English, the view with the skin, apps and icons in dir. */
    static void configure(Path dir, String settings) throws Exception {
        // The server helper is started and given its settings before the database is prepared and
        // the window opens.
        TestStore.start();
        TestStore.settings(settings);
        Database.preparedatabase();
        // English is fixed so that label texts match the assertions. A test may override it by
        // loading a config.
        LanguageManager.lang = "en_us";
        // No app's details open at start. appdetailsLinkOpensThatApp turns this on.
        Main.openApp = false;
        Main.run_disableskin = false;
        // Installed apps and icons go under dir, so every file a test writes stays in its temp
        // folder.
        Main.defualtapplocation = dir.resolve("apps").toString();
        Main.defualticonlocation = dir.resolve("icons").toString();
    }

    @AfterEach
    void close() throws Exception {
        TestStore.closeWindows();
        Database.removeApp(12);
    }

    /** Opens the main window and waits until the store list and the language are loaded. */
    static Stage open() throws Exception {
        // The Stage must be created and started on the FX thread, so fx runs this there and hands
        // the stage back.
        Stage stage = fx(() -> {
            Stage s = new Stage();
            new MainController().start(s);
            return s;
        });
        // "OK." in the status bar means the store list has loaded, and text on the home button
        // means the language is applied.
        waitFor(() -> "OK.".equals(((StatusBar) node(stage, "sbbottom")).getText())
                && !text(stage, "btnhome").isEmpty(), 30);
        return stage;
    }

    static String text(Stage stage, String id) {
        Node node = node(stage, id);
        // Anything that is not Labeled is taken as a text field, and any other node type throws
        // ClassCastException.
        return node instanceof Labeled ? ((Labeled) node).getText() : ((TextInputControl) node).getText();
    }

    static List<String> items(Stage stage, String id) {
        // Copies the items, so the caller gets a snapshot instead of the live list that the FX
        // thread may change.
        return List.copyOf(((ListView<String>) node(stage, id)).getItems());
    }

    static String tab(Stage stage) {
        // Returns the fx:id of the selected tab, which the tests compare against tab ids.
        return ((TabPane) node(stage, "contenttabpane")).getSelectionModel().getSelectedItem().getId();
    }

    static void fire(Stage stage, String id) throws Exception {
        // fire runs the button's action on the FX thread without a real mouse click.
        fxRun(((ButtonBase) node(stage, id))::fire);
    }

    /** A double click on the app in the list, then waits for its details. */
    static void details(Stage stage, String list, String app) throws Exception {
        ListView<String> view = node(stage, list);
        // The double click opens whichever app is selected, so the selection has to come first.
        fxRun(() -> view.getSelectionModel().select(app));
        click(view, 2);
        // The details load asynchronously. Both the name label and the tab switch have to show
        // before the caller goes on.
        waitFor(() -> app.equals(text(stage, "lblappname")) && "tabappdetails".equals(tab(stage)), 30);
    }

    @Test
    void storeListShowsEnabledVerifiedAppsInTheConfiguredLanguage() throws Exception {
        // A de_de config loaded before open overrides the English that configure set, so the
        // labels come out in German.
        Main.ConfigurationLocation = TestStore.config(dir, "de_de").toString();
        Main.loadconfig();
        Stage stage = open();
        assertEquals(STORE, items(stage, "lvapps"));
        assertNotNull(((ImageView) node(stage, "imgmhstlogo")).getImage());
        // The side buttons are enabled once the store list is loaded.
        for (String button : List.of("btnhome", "btnmyapps", "btndownloads", "btnsettings", "btnabout", "btnreportbug", "btnexit")) {
            assertFalse(((Node) node(stage, button)).isDisabled(), button);
        }
        assertEquals("Startseite", text(stage, "btnhome"));
        assertEquals("Fehler melden", text(stage, "btnreportbug"));
        assertEquals("Suchen", text(stage, "btnsearch"));
    }

    @Test
    void searchKeepsAppsHoldingEveryWordAndHomeRestoresTheList() throws Exception {
        Stage stage = open();
        TextInputControl search = node(stage, "txtsearch");
        // Each KEY_TYPED filters the list at once, without btnsearch. "runner MARK" matches
        // regardless of case and word order.
        for (char c : "runner MARK".toCharArray()) {
            fxRun(() -> search.fireEvent(new KeyEvent(KeyEvent.KEY_TYPED, String.valueOf(c), "", KeyCode.UNDEFINED,
                    false, false, false, false)));
        }
        assertEquals(List.of("Mark Runner"), items(stage, "lvapps"));
        // A single "o" keeps every app whose name holds it, and the first store app has no "o".
        fxRun(() -> search.setText("o"));
        fire(stage, "btnsearch");
        assertEquals(List.of("Folder Viewer", "Windows Painter", "Broken Download", "Iconless Notes"), items(stage, "lvapps"));
        // Words taken from two different names match nothing, because every word has to be in the
        // same name.
        fxRun(() -> search.setText("folder mark"));
        fire(stage, "btnsearch");
        assertEquals(List.of(), items(stage, "lvapps"));
        fire(stage, "btnhome");
        assertEquals(STORE, items(stage, "lvapps"));
    }

    @Test
    void detailsShowCompatibilityAndInstallState() throws Exception {
        // Recorded as installed before the window opens, so app 12 shows under my apps with
        // Uninstall.
        Database.addApp(12, "Folder Viewer", dir.resolve("apps/12").toString(), "", "linux");
        Stage stage = open();
        // An array, so the listener lambda can write the value.
        boolean[] loading = new boolean[1];
        // Records whether the loading spinner is visible at the moment the name label changes,
        // that is, just as the details arrive.
        fxRun(() -> ((Labeled) node(stage, "lblappname")).textProperty()
                .addListener((o, before, name) -> loading[0] = ((Node) node(stage, "piloading")).isVisible()));
        details(stage, "lvapps", "Mark Runner");
        assertTrue(loading[0], "the spinner shows until the details arrive");
        assertEquals("Stand-in Games", text(stage, "lblpublisher"));
        assertEquals("Compatibility: This app runs on your system", text(stage, "lblappcompatible"));
        assertEquals("Install", text(stage, "btninstall"));
        assertFalse(((Node) node(stage, "btninstall")).isDisabled());
        assertTrue(((Node) node(stage, "btnrun")).isDisabled());
        assertNotNull(((ImageView) node(stage, "imgappicon")).getImage());

        // This app does not run on the test system, so install stays disabled.
        details(stage, "lvapps", "Windows Painter");
        assertEquals("Compatibility: This app does not run on your system", text(stage, "lblappcompatible"));
        assertTrue(((Node) node(stage, "btninstall")).isDisabled());

        waitFor(() -> items(stage, "lvmyapps").contains("Folder Viewer"), 30);
        details(stage, "lvmyapps", "Folder Viewer");
        assertEquals("Compatibility: This app runs on your system", text(stage, "lblappcompatible"));
        assertEquals("Uninstall", text(stage, "btninstall"));
        assertFalse(((Node) node(stage, "btnrun")).isDisabled());

        ListView<String> apps = node(stage, "lvapps");
        fxRun(() -> apps.getSelectionModel().select("Iconless Notes"));
        click(apps, 2);
        // An app without an icon shows an image error dialog. Its details still load, with some
        // image in place.
        assertTrue(dialog("Error loading image").contains("Cannot load image"));
        waitFor(() -> "Iconless Notes".equals(text(stage, "lblappname")), 30);
        assertNotNull(((ImageView) node(stage, "imgappicon")).getImage());

        // A double click with nothing selected opens no details.
        fxRun(apps.getSelectionModel()::clearSelection);
        click(apps, 2);
        assertTrue(fx(apps::isVisible), "a double click on no app leaves the list shown");
    }

    @Test
    void websiteImprintAndDataProtectionOpenTheBrowser() throws Exception {
        Stage stage = open();
        details(stage, "lvapps", "Folder Viewer");
        // Item 0 of the advanced menu opens the app's web page.
        fxRun(((MenuButton) node(stage, "menbtnappadvancedoptions")).getItems().get(0)::fire);
        fire(stage, "btnimprint");
        fire(stage, "btndataprot");
        fire(stage, "lbllinkwebsite");
        // The four browser openings reach XDG_OPEN_LOG in no fixed order, so they are compared as
        // a set.
        waitFor(() -> read(XDG_OPEN_LOG).lines().count() == 4, 30);
        assertEquals(Set.of("https://demostore.example/app-details.php?appid=12", "https://www.publisher.example/impressum.php",
                "https://www.publisher.example/impressum.php#ds", "https://demostore.example/"),
                Set.copyOf(read(XDG_OPEN_LOG).lines().toList()));
    }

    @Test
    void bugReportNeedsEveryFieldAndShowsTheServersAnswer() throws Exception {
        Stage stage = open();
        Path reports = TestStore.WORK.resolve("bugreports.txt");
        // Reports are appended as lines. Counting them first means only the new line is read
        // afterwards.
        long before = read(reports).lines().count();
        fxRun(() -> {
            ((TextInputControl) node(stage, "txtbugtitle")).setText("Search is slow");
            ((TextInputControl) node(stage, "txtbugemail")).setText("user@example.org");
        });
        // Without a description nothing is sent, and the progress indicator stays hidden.
        fire(stage, "btnbugsend");
        assertFalse(((Node) node(stage, "pibugreport")).isVisible());

        fxRun(() -> ((TextInputControl) node(stage, "txtbugdescription")).setText("It takes long"));
        fire(stage, "btnbugsend");
        assertTrue(dialog("Thank you for reporting the bug!").contains("Thank you"));
        // After the thank-you dialog, the title and description fields are cleared.
        waitFor(() -> text(stage, "txtbugtitle").isEmpty() && text(stage, "txtbugdescription").isEmpty(), 30);
        String report = read(reports).lines().skip(before).findFirst().get();
        // The report is JSON holding the title, the language and the client version.
        assertTrue(report.contains("\"title\":\"Search is slow\"") && report.contains("\"lang\":\"en_us\"")
                && report.contains("\"client_version\":\"3.0.0.6RC3\""), report);

        fxRun(() -> {
            ((TextInputControl) node(stage, "txtbugtitle")).setText("Title");
            ((TextInputControl) node(stage, "txtbugemail")).setText("no address");
            ((TextInputControl) node(stage, "txtbugdescription")).setText("Text");
        });
        fire(stage, "btnbugsend");
        // An email that is not an address gets an answer the client reports as an unknown
        // response, shown as an error dialog.
        dialog("Unable to send bug: Unknown Response");
    }

    @Test
    void sideButtonsShowTheirTabsAndHeader() throws Exception {
        Stage stage = open();
        // Pairs of a side button and the tab it selects. The content header repeats the button's
        // text.
        String[][] buttons = {{"btnmyapps", "tabmyapps"}, {"btndownloads", "tabdownloads"}, {"btnsettings", "tabsettings"},
                {"btnabout", "tababout"}, {"btnreportbug", "tabreportbug"}, {"btnhome", "tabapps"}};
        for (String[] button : buttons) {
            fire(stage, button[0]);
            assertEquals(button[1], tab(stage));
            assertEquals(text(stage, button[0]), text(stage, "lblcontentheader"));
        }
        assertEquals("Version: 3.0.0.6RC3", text(stage, "lblversion"));
        assertEquals("DemoStore", text(stage, "lblstorename"));
        assertEquals("Release channel: release", text(stage, "lblreleasechannel"));
        assertTrue(text(stage, "lblcopyright").startsWith("Copyright"));
    }

    @Test
    void serviceMessageIsShownOrItsFailureNotified() throws Exception {
        open();
        // With an empty message title, fetching the service message fails and only a notification
        // appears.
        waitFor(() -> texts().contains("Unable to get the service message: "), 30);
        TestStore.closeWindows();
        // With no settings a service message is returned and shown as a dialog.
        TestStore.settings("");
        open();
        assertTrue(dialog("Welcome to the DemoStore").contains("The store is running on the stand-in server."));
    }

    @Test
    void exitWithADownloadRunningWarnsAndTheWindowStays() throws Exception {
        TestStore.settings("message.title=\ndownload.pace.ms=1000\n");
        Stage stage = open();
        details(stage, "lvapps", "Mark Runner");
        fire(stage, "btninstall");
        // Fired with runLater so the test thread does not wait on an action that stays open while
        // the warning dialog shows.
        Platform.runLater(((ButtonBase) node(stage, "btnexit"))::fire);
        assertTrue(dialog("Downloads are running").contains("DemoStore is still downloading 1 app(s)."));
        // The skin's close button leads to the same warning, and the window stays open after both.
        Platform.runLater(((ButtonBase) node(stage, "undecorator-close"))::fire);
        assertTrue(dialog("Downloads are running").contains("DemoStore is still downloading 1 app(s)."));
        assertTrue(stage.isShowing());
        // Aborting ends the download before teardown closes the window.
        click(node(stage, "ivbtnabortcurrentdl"), 1);
        waitFor(() -> MainController.downloadstatus.equals("inactive"), 30);
    }

    @Test
    void appdetailsLinkOpensThatApp() throws Exception {
        // With openApp set, the window opens the details of app 12 once it has loaded.
        Main.openApp = true;
        Main.openAppId = 12;
        Stage stage = open();
        waitFor(() -> "Folder Viewer".equals(text(stage, "lblappname")) && "tabappdetails".equals(tab(stage)), 30);
    }

    @Test
    void disableskinLeavesOutTheUndecorator() throws Exception {
        // By default the root is the Undecorator skin. run_disableskin leaves a plain root.
        assertTrue(open().getScene().getRoot() instanceof Undecorator);
        Main.run_disableskin = true;
        assertFalse(open().getScene().getRoot() instanceof Undecorator);
    }
}
