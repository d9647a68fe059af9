/*
 * Program entry point. It decides whether this is a first run by checking for the config file,
 * prepares the database, and scans the command-line arguments for mhst URLs and switches. It then
 * hands control to first-run setup, the main window or the updater. It also holds build constants
 * and the mutable paths and flags that other classes read as static fields. loadconfig overwrites
 * the default paths and the language code, and main calls it before asking the server for its
 * status.
 */
package de.zentelix.zentelixStore3;

import de.zentelix.simpleutils.PathUtils;

import java.io.File;
import java.io.IOException;

import javax.swing.JOptionPane;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class Main {

    //App Version
    public static final String AppVer = "3.0.0.6RC3";
    //Build type
    public static final String AppVerRelease = "release";


    //Brand name
    public static final String AppName = "zentelixStore";
    public static final String mhstprotocol = "mhst";

    //Database
    public static final String DatabaseLocation = PathUtils.getappdirectory() + File.separator + "morihofistore.db";

    //Copyright
    public static final String AppCopyright = "Copyright © 2015-2021 Jane Doe\n" +
            "Copyright © 2018-2021 appstore.example";

    //All user defined configuration
    public static String ConfigurationLocation = PathUtils.getappdirectory() + File.separator + "config.json";
    //Configuration - Default location to install apps (if not set by user)
    public static String defualtapplocation = PathUtils.getappdirectory() + File.separator + "apps";
    //Configuration - Icons download dir
    public static String defualticonlocation = PathUtils.getappdirectory() + File.separator + "icons";

    //Advanced variables
    public static Boolean linux_usewine = false;
    /**
     * Set by an appdetails URL argument so that later startup code can open that app's page;
     * openAppId stays 0 when no such argument parses.
     */
    public static Boolean openApp = false;
    public static int openAppId = 0;
    public static Boolean firstrun = false;
    public static Boolean run_disableskin = false;

    public static Boolean run_disableupdatecheck = false;

    @SuppressWarnings("ConstantConditions")
    public static void main(String[] args) throws JSONException, IOException {

        System.out.println(AppCopyright);
        System.out.println(AppName + " V." + AppVer + " (" + AppVerRelease + ") is starting up...");


        // A first run means only that the config file is absent. This is checked before any
        // argument is handled.
        firstrun = !new File(ConfigurationLocation).exists();


        // The database is prepared before arguments are scanned because an apprun URL queries
        // isAppInstalled.
        Database.preparedatabase();


        // Arguments are handled in order. A later appdetails URL overwrites an earlier openAppId.
        for (String arg : args) {
            if (arg.startsWith("/url:")) {
                String url = arg.substring("/url:".length());
                if (url.startsWith("mhst://appdetails/")) {
                    try {
                        openAppId = Integer.valueOf(url.substring("mhst://appdetails/".length()));
                        openApp = true;
                    } catch (Exception ex) {

                    }
                }
                // An apprun URL starts the app, or shows a warning or error dialog, and then exits
                // at once. No window opens and no later argument is read.
                if (url.startsWith("mhst://apprun/")) {
                    try {
                        openAppId = Integer.valueOf(url.substring("mhst://apprun/".length()));

                        if (Database.isAppInstalled(openAppId)) {
                            AppUtils.AppRun(openAppId);
                        } else {
                            JOptionPane.showMessageDialog(null, "Unable to start app: App is not installed", AppName, JOptionPane.WARNING_MESSAGE);
                        }
                    } catch (Exception ex) {
                        JOptionPane.showMessageDialog(null, "Unable to start app: " + ex.getMessage(), AppName, JOptionPane.ERROR_MESSAGE);
                    }


                    System.exit(0);
                }
            }

            // startsWith means any argument beginning with these words also turns the switch on.
            if (arg.startsWith("/noversioncheck")) {
                run_disableupdatecheck = true;
            }

            if (arg.startsWith("/disableskin")) {
                run_disableskin = true;
            }
        }


        // A first run goes straight to setup, without loading the config or checking the server.
        if (firstrun) {
            FirstRunController.startup(args);
        } else {
            loadconfig();

            // Both keys must be present in the server reply; otherwise getInt or getString throws
            // and startup stops.
            JSONObject ServiceStatus = getservicestatus();
            int servicestatus = ServiceStatus.getInt("servicestatus");
            String clientversion = ServiceStatus.getString("clientversion");


            // Status 2 only shows the maintenance notice. Only status 1 leads to a window, so any
            // other value ends main without launching one.
            if (servicestatus == 2) {
                JOptionPane.showMessageDialog(null, "zentelixStore Servers are currently under maintenance. Please try again later", AppName, JOptionPane.WARNING_MESSAGE);
            }

            if (servicestatus == 1) {
                Boolean normalstart = true;
                if (run_disableupdatecheck == false) {
                    // The comparison is an exact string match, so any difference from the server's
                    // version, older or newer, opens the updater.
                    normalstart = AppVer.equals(clientversion);
                }

                if (normalstart) {
                    MainController.startup(args);
                } else {
                    UpdaterController.startup(args);
                }

            }

        }


    }

    /**
     * Sends a plain GET with a fresh client and parses the whole reply body as one JSON object.
     * Network failures propagate as IOException.
     */
    public static JSONObject getservicestatus() throws IOException {
        OkHttpClient client = new OkHttpClient();

        Request request = new Request.Builder()
                .url("https://data.appstore.example/appdir/service.php")
                .build();


        Response response = client.newCall(request).execute();
        String responsestring = response.body().string();

        return new JSONObject(responsestring);
    }

    /**
     * The config file must be JSON holding all three keys, or getString throws JSONException. The
     * stored paths replace the defaults built from the app directory.
     */
    public static void loadconfig() {
        JSONObject configobj = new JSONObject(Utils.readLineByLineJava8(ConfigurationLocation));
        LanguageManager.lang = configobj.getString("lang");

        defualtapplocation = configobj.getString("defualtapplocation");
        defualticonlocation = configobj.getString("defualticonlocation");
    }
}
