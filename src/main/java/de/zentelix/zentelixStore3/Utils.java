package de.zentelix.zentelixStore3;

import com.sun.jna.Native;
import com.sun.jna.platform.win32.Shell32;
import com.sun.jna.platform.win32.ShlObj;
import com.sun.jna.platform.win32.WinDef;

import de.zentelix.simpleutils.OperatingSystem;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;

import javafx.embed.swing.SwingFXUtils;
import javafx.scene.image.Image;

import javax.imageio.ImageIO;

import net.sf.image4j.codec.ico.ICOEncoder;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.io.FileUtils;
import org.ini4j.Ini;
import org.ini4j.Wini;
import org.json.JSONObject;

public class Utils {


    /**
     * Keeps the entries that contain every space-separated search word, ignoring case. For
     * example, "foo bar" matches "Bar of Foo" but not "foo only". A blank search splits to a
     * single empty word, which every entry contains, so the whole list is returned.
     */
    public static List<String> searchList(String searchWords, List<String> listOfStrings) {
        List<String> searchWordsArray = Arrays.asList(searchWords.trim().split(" "));
        return listOfStrings.stream().filter(input -> 
            searchWordsArray.stream().allMatch(word -> 
                    input.toLowerCase().contains(word.toLowerCase()))).collect(Collectors.toList());
    }

    /**
     * Downloads an image with a GET request and converts it to a JavaFX image. Any failure, from a
     * bad URL to a read error, is rethrown wrapped in a plain Exception.
     */
    public static Image getImageFromURL(String address) throws Exception {
        BufferedImage bimage = null;
        Image returnimage = null;
        try {
            URL url = new URL(address);
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("GET");
            con.setRequestProperty("User-Agent", "Mozilla/5.0 exampleStore/" + Main.AppVer + Main.AppVerRelease);

            con.connect();
            bimage = ImageIO.read(con.getInputStream());
            returnimage = SwingFXUtils.toFXImage(bimage, null);
            con.disconnect();
            return returnimage;

        } catch (Exception e) {
            throw new Exception(e);
        }
    }


    /**
     * Works the same as getImageFromURL but returns the AWT image, which the icon encoders in
     * createAppLink need.
     */
    public static BufferedImage getImageFromURLAsBufferedImage(String address) throws Exception {
        BufferedImage bimage = null;
        try {
            URL url = new URL(address);
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("GET");
            con.setRequestProperty("User-Agent", "Mozilla/5.0 exampleStore/" + Main.AppVer + Main.AppVerRelease);

            con.connect();
            bimage = ImageIO.read(con.getInputStream());
            con.disconnect();
            return bimage;

        } catch (Exception e) {
            throw new Exception(e);
        }
    }


    public static File newFile(File destinationDir, ZipEntry zipEntry) throws IOException {
        File destFile = new File(destinationDir, zipEntry.getName());

        String destDirPath = destinationDir.getCanonicalPath();
        String destFilePath = destFile.getCanonicalPath();

        // Comparing canonical paths resolves "..", so an entry like "../x" is rejected. The added
        // separator stops a sibling such as "/dest2" from passing as being inside "/dest".
        if (!destFilePath.startsWith(destDirPath + File.separator)) {
            throw new IOException("Entry is outside of the target dir: " + zipEntry.getName());
        }
        return destFile;
    }

    //Liest Datei komplett aus und gibt String mit Inhalt zurück
    public static String readLineByLineJava8(String filePath) {
        // Each line gets "\n" appended, so CRLF endings become LF and the result always ends with
        // a newline unless the file is empty. On an IOException the stack trace is printed and the
        // text read so far is returned, possibly empty.
        StringBuilder contentBuilder = new StringBuilder();

        try (Stream<String> stream = Files.lines(Paths.get(filePath), StandardCharsets.UTF_8)) {
            stream.forEach(s -> contentBuilder.append(s).append("\n"));
        } catch (IOException e) {
            e.printStackTrace();
        }

        return contentBuilder.toString();
    }


    //Löscht eine AppLink, basierend auf der App ID
    public static void deleteAppLink(int appid) throws IOException {



        if (OperatingSystem.getOS() == OperatingSystem.OS.WINDOWS) {
            String[] extensions = new String[]{"url"};
            // Searches recursively, so .url files in subfolders of the desktop are checked too.
            List<File> files = (List<File>) FileUtils.listFiles(new File(getWindowsDesktopFolder()), extensions, true);
            for (File file : files) {
                String filepath = file.getCanonicalPath();
                // Any failure for one file, such as an unparsable file or a missing URL key (null
                // on equals), is swallowed so the scan goes on with the next file.
                try {
                    Wini ini = new Wini(new File(filepath));
                    String iniurl = ini.get("InternetShortcut", "URL");
                    String iniicon = ini.get("InternetShortcut", "IconFile");
                    // The match must be exact, so this URL has to stay in step with the one
                    // createAppLink writes. The icon is removed through the path stored in the
                    // shortcut itself.
                    if (iniurl.equals("mhst://apprun/" + appid)) {
                        Files.delete(Paths.get(filepath));
                        Files.deleteIfExists(Paths.get(iniicon));
                    }
                } catch (Exception exception) {
                }

            }
        }
        if (OperatingSystem.getOS() == OperatingSystem.OS.LINUX) {
            String[] extensions = new String[]{"desktop"};
            // Throws if the XDG desktop entry is missing, since getLinuxDesktopFolder then returns
            // null.
            List<File> files = (List<File>) FileUtils.listFiles(new File(getLinuxDesktopFolder()), extensions, true);
            for (File file : files) {
                String filepath = file.getCanonicalPath();
                try {
                    Ini ini = new Ini(new File(filepath));
                    String iniurl = ini.get("Desktop Entry", "URL");
                    String iniicon = ini.get("Desktop Entry", "Icon");
                    if (iniurl.equals("mhst://apprun/" + appid)) {
                        Files.delete(Paths.get(filepath));
                        Files.deleteIfExists(Paths.get(iniicon));
                    }
                } catch (Exception exception) {
                }

            }
        }
    }


    //Holt den Speicherort des Desktops (Windows)
    public static String getWindowsDesktopFolder() {
        if (OperatingSystem.getOS() == OperatingSystem.OS.WINDOWS) {
            // The buffer is MAX_PATH chars long, and Native.toString stops at the first NUL the
            // shell writes. Other systems get null.
            char[] pszPath = new char[WinDef.MAX_PATH];
            Shell32.INSTANCE.SHGetFolderPath(null,
                    ShlObj.CSIDL_DESKTOPDIRECTORY, null, ShlObj.SHGFP_TYPE_CURRENT, pszPath);
            return Native.toString(pszPath);
        }
        return null;
    }


    //Holt den Speicherort des Desktops (Linux)
    public static String getLinuxDesktopFolder() throws IOException {
        // Reads ~/.config/user-dirs.dirs, skipping comment lines and lines without "=". For
        // example, XDG_DESKTOP_DIR="$HOME/Desktop" becomes the key XDG_DESKTOP_DIR with $HOME
        // replaced from the environment and the quotes removed. A missing file throws
        // FileNotFoundException, and a missing key gives null.
        File userdirsfile = new File(System.getProperty("user.home") + File.separator + ".config" + File.separator + "user-dirs.dirs");
        HashMap<String, String> env = new HashMap<>();
        try (BufferedReader br = new BufferedReader(new FileReader(userdirsfile))) {
            String line;
            while ((line = br.readLine()) != null) {
                if (!line.startsWith("#") && line.contains("=")) {
                    // Only the text between the first and second "=" is kept as the value.
                    String[] parts = line.split("\\=");
                    String val = parts[1].replace("$HOME", System.getenv("HOME")).replace("\"", "");
                    env.put(parts[0], val);
                }
            }
        }
        return env.get("XDG_DESKTOP_DIR");
    }

    /**
     * Works the same as the guard in newFile but for a name built from server data. An app name
     * containing "../" or a separator that leads out of the folder is refused before any file is
     * written.
     */
    private static String pathInFolder(String folder, String fileName) throws IOException {
        String path = folder + File.separator + fileName;
        String folderPath = new File(String.valueOf(folder)).getCanonicalPath();
        if (!new File(path).getCanonicalPath().startsWith(folderPath + File.separator)) {
            throw new IOException("Entry is outside of the target dir: " + fileName);
        }
        return path;
    }

    public static void createAppLink(int appid) throws Exception {

        // The icon folder is created first, because both branches write the icon into it before
        // writing the shortcut.
        if (!Files.exists(Paths.get(Main.defualticonlocation))) {
            Files.createDirectories(Paths.get(Main.defualticonlocation));
        }

        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url("https://data.appstore.example/appdir/v2/getappinfo.php?id=" + appid)
                .build();
        Response response = client.newCall(request).execute();
        // getString throws if the response lacks "iconurl" or "name", so nothing is written for an
        // incomplete answer.
        JSONObject apponlineinfo = new JSONObject(response.body().string());
        String appiconurl = apponlineinfo.getString("iconurl");
        String appname = apponlineinfo.getString("name");

        if (OperatingSystem.getOS() == OperatingSystem.OS.WINDOWS) {

            // The two %s slots take the launch URL and the icon path. Lines end in CRLF as in
            // Windows shortcut files.
            String urlfilecontent = "[InternetShortcut]\r\nURL=%s\r\n" +
                    "IDList=\r\nIconFile=%s\r\n" +
                    "IconIndex=0\r\nHotKey=0\r\nProp3=19,0";

            String shortcutpath = pathInFolder(getWindowsDesktopFolder(), appname + ".url");
            String iconpath = Main.defualticonlocation + File.separator + appid + ".ico";

            // The icon is stored as <appid>.ico, so a second link for the same id overwrites it.
            ICOEncoder.write(getImageFromURLAsBufferedImage(appiconurl), new File(iconpath));

            BufferedWriter writer = new BufferedWriter(new FileWriter(shortcutpath));
            writer.write(String.format(urlfilecontent, "mhst://apprun/" + appid, iconpath));


            writer.close();
        }
        if (OperatingSystem.getOS() == OperatingSystem.OS.LINUX) {

            // The three %s slots take the name, the launch URL and the icon path. Type=Link with a
            // URL key is what deleteAppLink reads back from the "Desktop Entry" section.
            String urlfilecontent = "[Desktop Entry]\r\n" +
                    "Encoding=UTF-8\r\n" +
                    "Name=%s\r\n" +
                    "Type=Link\r\n" +
                    "URL=%s\r\n" +
                    "Icon=%s";

            String shortcutpath = pathInFolder(getLinuxDesktopFolder(), appname + ".desktop");
            String iconpath = Main.defualticonlocation + File.separator + appid + ".png";

            ImageIO.write(getImageFromURLAsBufferedImage(appiconurl), "png", new File(iconpath));

            BufferedWriter writer = new BufferedWriter(new FileWriter(shortcutpath));
            writer.write(String.format(urlfilecontent, appname, "mhst://apprun/" + appid, iconpath));

            writer.close();
        }

    }
}
