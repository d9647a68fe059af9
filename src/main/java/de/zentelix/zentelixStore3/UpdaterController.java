/*
 * Shows the update window and downloads the new client jar to an update file in the app directory.
 * The download runs as a background task that FXML loading starts through initialize, and it
 * reports progress on a label and a bar. Afterwards the task writes a pid file. On Windows it then
 * runs an external patch program and waits for it; on Linux it replaces the running jar itself,
 * restarts it with the same Java runtime and exits. UI changes go through Platform.runLater
 * because the task runs off the JavaFX thread, and any exception shows an alert and exits with
 * status 1.
 */
package de.zentelix.zentelixStore3;

import com.sun.jna.platform.win32.Kernel32;

import de.zentelix.simpleutils.ByteUtils;
import de.zentelix.simpleutils.OperatingSystem;
import de.zentelix.simpleutils.PathUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedList;
import java.util.ResourceBundle;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

public class UpdaterController extends Application implements Initializable {

    /**
     * Injected by FXMLLoader when the loaded FXML names this class as its controller; initialize
     * uses both fields.
     */
    @FXML
    private ProgressBar pbupdatedl;
    @FXML
    private Label lblstatus;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // The download and file work run in a Task on a separate thread so the JavaFX thread stays
        // free to repaint the progress.
        Task<Void> task = new Task<Void>() {
            @Override
            public Void call() {
                try {
                    String dlfilepath = PathUtils.getappdirectory() + File.separator + "morihofistore.update";
                    String urlstring = "https://data.appstore.example/appdir/clientupdate/morihofistore.jar";
                    URL url = new URL(urlstring);
                    HttpURLConnection httpConnection = (HttpURLConnection) (url.openConnection());
                    httpConnection.addRequestProperty("User-Agent", "Mozilla/5.0 " + Main.AppName + "/" + Main.AppVer + Main.AppVerRelease);
                    // Taken from the response's Content-Length header; the progress figures divide
                    // by this value.
                    long completeFileSize = httpConnection.getContentLength();


                    BufferedInputStream in = new BufferedInputStream(httpConnection.getInputStream());
                    FileOutputStream fos = new FileOutputStream(dlfilepath);
                    BufferedOutputStream bout = new BufferedOutputStream(fos, 1024);
                    byte[] data = new byte[1024];
                    long downloadedFileSize = 0;
                    int x = 0;
                    // read returns -1 at end of stream, and each pass writes exactly the x bytes
                    // just read.
                    while ((x = in.read(data, 0, 1024)) >= 0) {
                        downloadedFileSize += x;

                        // After 512 KiB of a 2048 KiB file this is 25.0, shown as "25%" with the
                        // bar at 0.25.
                        Double currentProgress = (double) downloadedFileSize / completeFileSize * 100;

                        // Formatted outside the lambdas into fresh locals each pass, because the
                        // runLater lambdas may only capture effectively final values.
                        String dlfs = ByteUtils.convertToStringRepresentation(downloadedFileSize);
                        String cofs = ByteUtils.convertToStringRepresentation(completeFileSize);
                        // One UI update is queued per chunk of at most 1024 bytes.
                        Platform.runLater(() -> {
                            lblstatus.setText(Long.toString(Math.round(currentProgress)) + "% (" + dlfs + "/" + cofs + ")");
                        });

                        Double pbprogress = currentProgress / 100;

                        Platform.runLater(() -> {
                            pbupdatedl.setProgress(pbprogress);
                        });

                        bout.write(data, 0, x);
                    }
                    // Closing flushes the buffered stream, so the update file is complete on disk
                    // before the next steps use it.
                    bout.close();
                    in.close();

                    // Any old pid file is deleted and a new one written. It holds the current
                    // process id on Windows and 0 on other systems.
                    String pidpath = PathUtils.getappdirectory() + File.separator + "mhst.pid";
                    int pid = 0;
                    Files.deleteIfExists(Paths.get(pidpath));
                    if (OperatingSystem.getOS() == OperatingSystem.OS.WINDOWS) {
                        pid = Kernel32.INSTANCE.GetCurrentProcessId();
                    }
                    BufferedWriter writer = new BufferedWriter(new FileWriter(pidpath));
                    writer.write(String.valueOf(pid));

                    writer.close();

                    if (OperatingSystem.getOS() == OperatingSystem.OS.WINDOWS) {
                        LinkedList<String> exec = new LinkedList<>();
                        exec.add(PathUtils.getappdirectory() + File.separator + "updatepatch.exe");


                        ProcessBuilder p = new ProcessBuilder();
                        p.command(exec);
                        p.directory(new File(PathUtils.getappdirectory()));
                        Process installproc = p.start();
                        // waitFor blocks the task until the patch program ends; nothing after this
                        // exits the process on Windows.
                        installproc.waitFor();
                    }
                    if (OperatingSystem.getOS() == OperatingSystem.OS.LINUX) {
                        Path target = Paths.get(PathUtils.getappjarfilepath());
                        Path source = Paths.get(dlfilepath);
                        // The old jar is deleted before the copy because Files.copy without
                        // options refuses to overwrite an existing target. The update file and pid
                        // file are then removed.
                        Files.deleteIfExists(target);
                        Files.copy(source, target);
                        Files.deleteIfExists(source);
                        Files.deleteIfExists(Paths.get(pidpath));
                        // The child uses the java binary under java.home, so the restarted client
                        // runs on the same runtime as this one.
                        String JAVA_HOME = System.getProperty("java.home");
                        String JAVA_HOME_bindir = JAVA_HOME + File.separator + "bin";
                        String JAVA_HOME_binfile = "";
                        if (OperatingSystem.getOS() != OperatingSystem.OS.WINDOWS) {
                            JAVA_HOME_binfile = JAVA_HOME_bindir + File.separator + "java";
                        }

                        LinkedList<String> exec = new LinkedList<>();
                        exec.add(JAVA_HOME_binfile);
                        exec.add("-jar");
                        exec.add(PathUtils.getappjarfilepath());

                        ProcessBuilder p = new ProcessBuilder();
                        p.command(exec);
                        p.directory(new File(PathUtils.getappdirectory()));
                        p.start();
                        // Pauses one second after starting the new process before this one exits.
                        Thread.sleep(1000);
                        System.exit(0);
                    }


                } catch (Exception ex) {
                    // The alert must be built on the JavaFX thread; the process exits only after
                    // the user dismisses it.
                    Platform.runLater(() -> {
                        Alert alert = new Alert(Alert.AlertType.ERROR);
                        alert.setTitle(Main.AppName);
                        alert.setHeaderText("Unable to update");
                        alert.setContentText("There was an error during update: " + ex.getMessage() + "\n Please try again later!");

                        alert.showAndWait();
                        System.exit(1);
                    });

                }

                return null;
            }
        };


        // A plain, non-daemon thread runs the task; it starts while the FXML is still loading
        // inside start.
        Thread thread = new Thread(task);
        thread.start();
    }

    /**
     * Platform.exit alone would leave the download thread running, so System.exit follows to end
     * the whole process.
     */
    public void exitapp() {
        System.out.println("Exiting...");
        Platform.exit();
        System.exit(0);

    }


    /**
     * Loading the FXML calls initialize, so the download begins before the stage is even shown.
     */
    @Override
    public void start(Stage stage) throws IOException {
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/de/zentelix/zentelixStore3/Updater.fxml"));
        Parent root = fxmlLoader.load();


        Scene scene = new Scene(root);
        // Closing the window ends the whole process, even during a download.
        stage.setOnCloseRequest(new EventHandler<WindowEvent>() {
            @Override
            public void handle(WindowEvent e) {

                exitapp();
            }
        });

        stage.setTitle(Main.AppName + " Update");
        stage.setResizable(false);
        stage.resizableProperty().setValue(false);
        stage.setScene(scene);
        stage.show();
    }

    /**
     * launch blocks until the JavaFX application ends, and JavaFX creates its own instance of this
     * class to call start on.
     */
    public static void startup(String[] args) {
        launch(args);
    }
}
