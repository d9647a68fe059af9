/*
 * Runs the first-run wizard, a JavaFX window whose tab pane steps through language choice,
 * component setup and a ready page. startup first compares this client's version with the one the
 * service reports, and hands off to UpdaterController when they differ. The Next button drives the
 * steps. The language step fetches the chosen language, then a background Task installs a protocol
 * handler on Windows and writes the JSON configuration. The Task pushes every UI change through
 * Platform.runLater and re-enables Next when done. The last click ends the process.
 */
package de.zentelix.zentelixStore3;

import de.zentelix.simpleutils.OperatingSystem;
import de.zentelix.simpleutils.PathUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.util.LinkedList;
import java.util.ResourceBundle;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.ToggleGroup;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.json.JSONObject;

public class FirstRunController extends Application implements Initializable {

    @FXML
    private Button btnnext;
    @FXML
    private TabPane tpmain;
    @FXML
    private Tab tablanguage;
    @FXML
    private RadioButton rb_lang_english;
    @FXML
    private ToggleGroup language;
    @FXML
    private RadioButton rb_lang_german;
    @FXML
    private RadioButton rb_lang_russian;
    @FXML
    private Tab tabcomponentsetup;
    @FXML
    private ProgressBar pbsetup;
    @FXML
    private Label lblsetupstatus;
    @FXML
    private Tab tabreadytostart;
    @FXML
    private Label lblheader;


    /**
     * Next starts disabled; rb_lang_selected re-enables it when a language radio button fires its
     * action.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        lblheader.setText("First, set your language");
        tpmain.getSelectionModel().select(tablanguage);
        btnnext.setDisable(true);
    }

    /**
     * Platform.exit stops the JavaFX toolkit, and System.exit(0) then ends the JVM even if other
     * threads, such as a running setup task, are still alive.
     */
    void exitapp() {

        System.out.println("Exiting...");
        Platform.exit();
        System.exit(0);
    }

    @Override
    public void start(Stage stage) throws IOException {
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/de/zentelix/zentelixStore3/FirstRun.fxml"));
        Parent root = loader.load();
        Scene scene = new Scene(root);

        // Closing the window at any step ends the whole process rather than only hiding the stage.
        stage.setOnCloseRequest(new EventHandler<WindowEvent>() {
            public void handle(WindowEvent e) {
                exitapp();
            }
        });


        stage.setTitle(Main.AppName);

        // The later resizableProperty call overrides this, so the window ends up not resizable by
        // the user.
        stage.setResizable(true);
        stage.setMinWidth(600);
        stage.setMinHeight(400);
        stage.resizableProperty().setValue(false);

        stage.setScene(scene);
        stage.show();
    }

    public static void startup(String[] args) throws IOException {

        // The service status is fetched even when the update check is disabled, so its
        // clientversion key must be present either way or getString throws.
        JSONObject ServiceStatus = Main.getservicestatus();
        final String clientversion = ServiceStatus.getString("clientversion");
        Boolean normalstart = true;

        if (!Main.run_disableupdatecheck) {
            // Uses exact string equality, so any difference between Main.AppVer and the reported
            // clientversion routes to the updater instead of the wizard.
            normalstart = Main.AppVer.equals(clientversion);
        }


        if (normalstart) {
            launch(args);
        } else {
            UpdaterController.startup(args);
        }
    }


    @FXML

    void btnnext_click(ActionEvent event) throws IOException {

        // Lets each click run only one step. The first branch selects tabcomponentsetup, and
        // without this flag the second check would then also fire and jump straight to the ready
        // tab.
        Boolean executedaction = false;
        if (tpmain.getSelectionModel().getSelectedItem() == tablanguage && executedaction == false) {
            executedaction = true;
            // Locking the choices and Next keeps a second click from starting another setup task;
            // the task re-enables Next at its end.
            rb_lang_german.setDisable(true);
            rb_lang_english.setDisable(true);
            rb_lang_russian.setDisable(true);
            btnnext.setDisable(true);

            String lang = "";

            // The checks run in order, so English would win if several were selected; with none
            // selected, lang stays empty.
            if (rb_lang_german.isSelected()) {
                lang = "de_de";
            }
            if (rb_lang_russian.isSelected()) {
                lang = "ru_ru";
            }
            if (rb_lang_english.isSelected()) {
                lang = "en_us";
            }

            LanguageManager.lang = lang;
            // This runs on the FX thread before the LANG_ strings are read below, so the window
            // waits until it returns.
            LanguageManager.downloadlanguage(lang);

            lblheader.setText(LanguageManager.LANG_COMPLETINGSETUP);
            btnnext.setText(LanguageManager.LANG_NEXT);
            tpmain.getSelectionModel().select(tabcomponentsetup);
            lblsetupstatus.setText(LanguageManager.LANG_STATUS + "...");


            // Runs off the FX thread, so every widget update inside goes through
            // Platform.runLater, because JavaFX controls must be touched only on that thread.
            Task<Void> task = new Task<Void>() {
                @Override
                public Void call() {

                    if (OperatingSystem.getOS() == OperatingSystem.OS.WINDOWS) {
                        Platform.runLater(() -> {
                            lblsetupstatus.setText(LanguageManager.LANG_STATUS + LanguageManager.LANG_SETUPSTATUS_PROTOCOLINSTALL);
                            pbsetup.setProgress(ProgressBar.INDETERMINATE_PROGRESS);
                        });

                        //Install protocol handler
                        try {
                            LinkedList<String> exec = new LinkedList<>();
                            // cmd /c runs the installer from the app directory, and waitFor blocks
                            // this background thread until it exits.
                            exec.add(OperatingSystem.getCMDonlyWindows());
                            exec.add("/c");
                            exec.add(PathUtils.getappdirectory() + File.separator + "protocolinstaller.exe");
                            exec.add("/install");

                            ProcessBuilder p = new ProcessBuilder();
                            p.command(exec);
                            p.directory(new File(PathUtils.getappdirectory()));
                            Process installproc = p.start();
                            installproc.waitFor();

                            System.out.println(installproc.exitValue());
                            // Exit code 2 or 3 becomes an exception with a readable message for
                            // the alert; any other nonzero code is only printed and setup carries
                            // on.
                            if (installproc.exitValue() != 0) {
                                if (installproc.exitValue() == 2) {
                                    throw new Exception("Installer is running on Mono. Mono is not compatible");
                                } else if (installproc.exitValue() == 3) {
                                    throw new Exception("Unable to find Java Runtime Environment");
                                }
                            }
                        } catch (Exception e) {
                            // The alert and System.exit(1) are queued on the FX thread, while this
                            // thread continues on to the config step.
                            Platform.runLater(() -> {
                                Alert alert = new Alert(Alert.AlertType.ERROR);
                                alert.setTitle(Main.AppName);
                                alert.setHeaderText(LanguageManager.LANG_MSG_COMPLETINGSETUPFAILED_TITLE);
                                alert.setContentText(LanguageManager.LANG_MSG_COMPLETINGSETUPFAILED_INNER.replace("[1]", Main.AppName) + e.getMessage());
                                alert.showAndWait();
                                System.exit(1);
                            });
                        }

                    }

                    // Progress moves from indeterminate to 0.5 while the config is written, and to
                    // 1.0 once it is on disk.
                    Platform.runLater(() -> {
                        lblsetupstatus.setText(LanguageManager.LANG_STATUS + LanguageManager.LANG_SETUPSTATUS_WRITECONFIG);
                        pbsetup.setProgress(0.5);
                    });
                    JSONObject configobj = new JSONObject();
                    configobj.put("lang", LanguageManager.lang);
                    configobj.put("defualtapplocation", Main.defualtapplocation);
                    configobj.put("defualticonlocation", Main.defualticonlocation);

                    // FileWriter replaces any existing file at Main.ConfigurationLocation with the
                    // single JSON object built above.
                    try (BufferedWriter writer = new BufferedWriter(new FileWriter(Main.ConfigurationLocation))) {
                        writer.write(configobj.toString());

                        writer.close();
                        Platform.runLater(() -> {
                            pbsetup.setProgress(1.0);
                        });
                    } catch (IOException e) {
                        Platform.runLater(() -> {
                            Alert alert = new Alert(Alert.AlertType.ERROR);
                            alert.setTitle(Main.AppName);
                            alert.setHeaderText(LanguageManager.LANG_MSG_COMPLETINGSETUPFAILED_TITLE);
                            alert.setContentText(LanguageManager.LANG_MSG_COMPLETINGSETUPFAILED_INNER.replace("[1]", Main.AppName) + e.getMessage());
                            alert.showAndWait();
                            System.exit(1);
                        });
                    }
                    // This is reached after both steps whether or not they failed, since the catch
                    // blocks do not return; on failure the queued alert exits the process once it
                    // is dismissed.
                    Platform.runLater(() -> btnnext.setDisable(false));
                    return null;
                }
            };


            Thread thread = new Thread(task);
            thread.start();

        }

        // A click on the setup tab only advances to the ready tab and relabels Next as Finish.
        if (tpmain.getSelectionModel().getSelectedItem() == tabcomponentsetup && executedaction == false) {
            executedaction = true;
            tpmain.getSelectionModel().select(tabreadytostart);
            btnnext.setText(LanguageManager.LANG_FINISH);
        }
        if (tpmain.getSelectionModel().getSelectedItem() == tabreadytostart && executedaction == false) {
            executedaction = true;
            System.exit(0);
        }
    }

    @FXML
    void rb_lang_selected(ActionEvent event) {
        btnnext.setDisable(false);
    }

}
