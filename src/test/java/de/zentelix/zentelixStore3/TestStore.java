package de.zentelix.zentelixStore3;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Labeled;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Test support: starts the store server stand-in once, runs code on the JavaFX thread, reads what the
 * program's windows show, and starts the packaged jar in a child JVM with the stand-in's options.
 */
final class TestStore {
    static final Path WORK = Paths.get(System.getProperty("store.work"));
    static final Path XDG_OPEN_LOG = Paths.get(System.getenv("XDG_OPEN_LOG"));
    /** The statuses the program called System.exit with on the JavaFX thread; those calls are refused. */
    static final List<Integer> exits = new CopyOnWriteArrayList<>();
    private static boolean started;

    static synchronized void start() throws Exception {
        settings("");
        Files.deleteIfExists(XDG_OPEN_LOG);
        if (started) {
            return;
        }
        started = true;
        try (java.net.Socket running = new java.net.Socket("127.0.0.1", 443)) {
            return;
        } catch (IOException notRunning) {
            Files.deleteIfExists(WORK.resolve("server.log"));
            Process server = new ProcessBuilder(java(), "stubs/store-server/StoreServer.java", WORK.toString())
                    .redirectErrorStream(true).redirectOutput(WORK.resolve("server.log").toFile()).start();
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
            waitFor(() -> read(WORK.resolve("server.log")).contains("listening"), 60);
        } finally {
            fxStart();
        }
    }

    private static void fxStart() {
        Platform.startup(() -> { });
        Platform.setImplicitExit(false);
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                if (Platform.isFxApplicationThread()) {
                    exits.add(status);
                    throw new SecurityException("System.exit(" + status + ")");
                }
            }
        });
    }

    /** Overrides the stand-in's settings with these lines (empty: its own settings). */
    static void settings(String lines) throws IOException {
        Files.createDirectories(WORK);
        Files.writeString(WORK.resolve("settings.properties"), lines);
    }

    /** Writes the config.json a finished first run leaves in folder, with apps/ and icons/ inside it. */
    static Path config(Path folder, String lang) throws IOException {
        return Files.writeString(folder.resolve("config.json"), "{\"lang\":\"" + lang + "\",\"defualtapplocation\":\""
                + folder.resolve("apps") + "\",\"defualticonlocation\":\"" + folder.resolve("icons") + "\"}");
    }

    static String java() {
        return Paths.get(System.getProperty("java.home"), "bin", "java").toString();
    }

    static String read(Path file) {
        try {
            return Files.exists(file) ? Files.readString(file, StandardCharsets.UTF_8) : "";
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    interface Check {
        boolean holds() throws Exception;
    }

    static void waitFor(Check condition, int seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(100);
        }
    }

    static <T> T fx(java.util.concurrent.Callable<T> action) throws Exception {
        FutureTask<T> task = new FutureTask<>(action);
        Platform.runLater(task);
        return task.get(30, TimeUnit.SECONDS);
    }

    static void fxRun(Runnable action) throws Exception {
        fx(() -> {
            action.run();
            return null;
        });
    }

    /** The texts of every label, button and dialog shown in all open windows. */
    static String texts() throws Exception {
        return fx(() -> {
            StringBuilder out = new StringBuilder();
            for (Window window : new ArrayList<>(Window.getWindows())) {
                if (window.getScene() != null) {
                    collect(window.getScene().getRoot(), out);
                }
            }
            return out.toString();
        });
    }

    private static void collect(Node node, StringBuilder out) {
        if (node instanceof Labeled) {
            out.append(((Labeled) node).getText()).append('\n');
        }
        if (node instanceof DialogPane) {
            out.append(((DialogPane) node).getHeaderText()).append('\n').append(((DialogPane) node).getContentText()).append('\n');
        }
        if (node instanceof Parent) {
            ((Parent) node).getChildrenUnmodifiable().forEach(child -> collect(child, out));
        }
    }

    /** Waits for a dialog whose header or text holds this text, presses its OK button, and gives its text. */
    static String dialog(String text) throws Exception {
        String[] found = new String[1];
        waitFor(() -> {
            found[0] = fx(() -> {
                for (Window window : new ArrayList<>(Window.getWindows())) {
                    if (window.getScene() != null && window.getScene().getRoot() instanceof DialogPane) {
                        DialogPane pane = (DialogPane) window.getScene().getRoot();
                        String shown = pane.getHeaderText() + "\n" + pane.getContentText();
                        if (shown.contains(text)) {
                            ((Button) pane.lookupButton(ButtonType.OK)).fire();
                            return shown;
                        }
                    }
                }
                return null;
            });
            return found[0] != null;
        }, 30);
        return found[0];
    }

    static void closeWindows() throws Exception {
        fxRun(() -> new ArrayList<>(Window.getWindows()).forEach(Window::hide));
    }

    /** A click of the primary button, as a user's double click when count is 2. */
    static void click(Node node, int count) throws Exception {
        mouse(node, MouseEvent.MOUSE_CLICKED, count);
    }

    static void mouse(Node node, javafx.event.EventType<MouseEvent> type, int count) throws Exception {
        fxRun(() -> node.fireEvent(new MouseEvent(type, 1, 1, 1, 1, MouseButton.PRIMARY, count,
                false, false, false, false, true, false, false, false, false, true, null)));
    }

    @SuppressWarnings("unchecked")
    static <T> T node(Stage stage, String id) {
        return (T) stage.getScene().lookup("#" + id);
    }

    /** Starts a copy of the packaged jar in dir, as a user starts it, with the stand-in's JVM options. */
    static Process child(Path dir, String... args) throws IOException {
        Path jar = dir.resolve("zentelixStore.jar");
        if (!Files.exists(jar)) {
            Files.copy(Paths.get(System.getProperty("app.jar")), jar);
        }
        List<String> command = new ArrayList<>(List.of(java(), "-jar", jar.toString()));
        command.addAll(List.of(args));
        ProcessBuilder builder = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(dir.resolve("out.log").toFile()));
        builder.environment().put("JAVA_TOOL_OPTIONS", System.getProperty("store.options"));
        return builder.start();
    }

    /** Runs xdotool (the tests' hand on the child JVM's windows) and gives what it printed. */
    static String xdotool(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of("xdotool"));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        process.waitFor();
        return out;
    }

    /** Waits for a window with exactly this title and gives its id. */
    static String window(String title) throws Exception {
        waitFor(() -> !xdotool("search", "--name", "^" + title + "$").isEmpty(), 60);
        return xdotool("search", "--name", "^" + title + "$").split("\n")[0];
    }
}
