// Stand-in for the store's servers: the app "Mark Runner". The server builds MarkApp.jar from this
// file when it starts; it writes the arguments it got, one a line, into mark.txt in its working folder.
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

public class MarkApp {
    public static void main(String[] args) throws Exception {
        Files.write(Paths.get("mark.txt"), Arrays.asList(args));
    }
}
