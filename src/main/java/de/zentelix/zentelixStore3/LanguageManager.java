/*
 * Holds the user-interface strings as public static fields and fills them in one pass.
 * downloadlanguage fetches a JSON object for a language code over HTTP and copies one key into
 * each field. Other classes read the fields directly, so the text they show depends on whether and
 * how far that download has run. The separate lang field keeps the language code, which
 * Main.loadconfig reads from the configuration file.
 */
package de.zentelix.zentelixStore3;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class LanguageManager {

    /**
     * Every text field starts as the empty string. A label built before downloadlanguage runs, or
     * with a field that a failed download never reached, shows nothing rather than null.
     */
    public static String LANG_ABOUT = "";
    public static String LANG_PLEASEWAIT = "";
    public static String LANG_STARTPAGE = "";
    public static String LANG_SETTINGS = "";
    public static String LANG_CACHEISREFRESHING = "";
    public static String LANG_REPORTBUG = "";
    public static String LANG_EXITAPP = "";
    public static String LANG_IMPRINT = "";
    public static String LANG_DATAPROTECTION = "";

    public static String LANG_APPCOMPATIBLEINFO = "";
    public static String LANG_APPISCOMPATIBLE = "";
    public static String LANG_APPISUNCOMPATIBLE = "";

    public static String LANG_INSTALL = "";
    public static String LANG_UNINSTALL = "";
    public static String LANG_OPEN = "";

    public static String LANG_DETAILS = "";
    public static String LANG_SEARCH = "";
    public static String LANG_MYAPPS = "";
    public static String LANG_DOWNLOADS = "";
    public static String LANG_DOWNLOAD_IN_QUENE_BTN = "";

    public static String LANG_CURRENTDOWNLOAD = "";
    public static String LANG_DOWNLOAD_IN_QUENE = "";
    public static String LANG_CURRENTSTATUS = "";

    public static String LANG_STATUS_DOWNLOADING = "";
    public static String LANG_STATUS_EXTRACTING = "";
    public static String LANG_STATUS_ADDINGCSHORTCUTS = "";

    public static String LANG_DOWNLOADS_IN_QUEUE = "";

    public static String LANG_LASTDOWNLOADERRORS = "";

    public static String LANG_NOTIFICATION_DOWNLOADCOMPLETE_TITLE = "";
    public static String LANG_NOTIFICATION_DOWNLOADCOMPLETE_INNER = "";
    public static String LANG_NOTIFICATION_DOWNLOADFAILED_TITLE = "";
    public static String LANG_NOTIFICATION_DOWNLOADFAILED_INNER = "";

    public static String LANG_CLEARLIST = "";
    public static String LANG_SUBMIT = "";
    public static String LANG_EMAILBQ = "";
    public static String LANG_DESCRIPTION = "";
    public static String LANG_TITLE = "";

    public static String LANG_COMPLETINGSETUP = "";
    public static String LANG_STATUS = "";
    public static String LANG_SETUPSTATUS_PROTOCOLINSTALL = "";
    public static String LANG_SETUPSTATUS_WRITECONFIG = "";

    public static String LANG_MSG_COMPLETINGSETUPFAILED_TITLE = "";
    public static String LANG_MSG_COMPLETINGSETUPFAILED_INNER = "";

    public static String LANG_NEXT = "";
    public static String LANG_FINISH = "";

    public static String LANG_THANKYOUFORSUBITBUG = "";

    public static String LANG_SERVICEMESSAGE = "";
    public static String LANG_UNABLETOGETSERVICEMESSAGE = "";

    public static String LANG_ADVANCEDOPTIONS = "";
    public static String LANG_SHOWONWEBSITE = "";
    public static String LANG_OPENINSTALLATIONFOLDER = "";

    public static String LANG_MSG_RUNNINGDOWNLOAD_TITLE = "";
    public static String LANG_MSG_RUNNINGDOWNLOAD_INNER = "";

    /**
     * Language code taken from the configuration's "lang" key by Main.loadconfig. downloadlanguage
     * never reads this field; it uses only its own argument.
     */
    public static String lang = "";

    /**
     * Puts the language code between a fixed "lang_" prefix and a ".php" suffix in the request
     * path, so "de" asks for lang_de.php. Network errors surface as IOException. A missing or
     * non-string key makes getString throw the unchecked JSONException. Because the fields are
     * assigned one after another, such a failure leaves the earlier fields updated and the later
     * ones with their previous values.
     */
    public static void downloadlanguage(String language) throws IOException {


        // A new client is built on each call; nothing is kept between downloads.
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url("http://data.appstore.example/multiui/lang_" + language + ".php")
                .build();


        // try-with-resources closes the response and its body once every field has been copied,
        // and also when parsing throws.
        try (Response response = client.newCall(request).execute()) {
            // The whole body is read into one string and must be a single JSON object; anything
            // else throws JSONException before any field changes.
            JSONObject langobj = new JSONObject(response.body().string());
            LANG_ABOUT = langobj.getString("about");
            LANG_PLEASEWAIT = langobj.getString("pleasewait");
            LANG_STARTPAGE = langobj.getString("startpage");
            LANG_SETTINGS = langobj.getString("settings");
            // JSON key names do not always match field names: "elementsload3" supplies the
            // cache-refreshing text. Keys must match the server's spelling exactly.
            LANG_CACHEISREFRESHING = langobj.getString("elementsload3");
            LANG_REPORTBUG = langobj.getString("reportabug");
            LANG_EXITAPP = langobj.getString("exitapp");
            LANG_IMPRINT = langobj.getString("imprint");
            LANG_DATAPROTECTION = langobj.getString("dataprotection");

            LANG_APPCOMPATIBLEINFO = langobj.getString("appcompatibleinfo");
            LANG_APPISCOMPATIBLE = langobj.getString("appiscompatible");
            LANG_APPISUNCOMPATIBLE = langobj.getString("appisuncompatible");

            LANG_INSTALL = langobj.getString("install");
            LANG_UNINSTALL = langobj.getString("uninstall");
            LANG_OPEN = langobj.getString("open");
            LANG_DETAILS = langobj.getString("details");
            LANG_SEARCH = langobj.getString("search");
            LANG_MYAPPS = langobj.getString("myapps");
            LANG_DOWNLOADS = langobj.getString("downloads");
            // The button text comes from "dlinqueuebtn". The similarly named
            // LANG_DOWNLOAD_IN_QUENE further down comes from a different key, "dlsinquene".
            LANG_DOWNLOAD_IN_QUENE_BTN = langobj.getString("dlinqueuebtn");

            LANG_CURRENTDOWNLOAD = langobj.getString("currentdownload");
            LANG_CURRENTSTATUS = langobj.getString("currentstatus");

            LANG_STATUS_DOWNLOADING = langobj.getString("statusdownloading");
            LANG_STATUS_EXTRACTING = langobj.getString("statusextracting");

            LANG_DOWNLOAD_IN_QUENE = langobj.getString("dlsinquene");
            LANG_LASTDOWNLOADERRORS = langobj.getString("lastdownloaderrors");

            LANG_NOTIFICATION_DOWNLOADCOMPLETE_TITLE = langobj.getString("notifdownloadcompletedtitle");
            LANG_NOTIFICATION_DOWNLOADCOMPLETE_INNER = langobj.getString("notifdownloadcompletedinner");

            LANG_NOTIFICATION_DOWNLOADFAILED_TITLE = langobj.getString("notifdownloadfailedtitle");
            LANG_NOTIFICATION_DOWNLOADFAILED_INNER = langobj.getString("notifdownloadfailedinner");

            LANG_CLEARLIST = langobj.getString("clearlist");
            LANG_SUBMIT = langobj.getString("submit");
            LANG_EMAILBQ = langobj.getString("emailbq");
            LANG_DESCRIPTION = langobj.getString("desc");
            LANG_TITLE = langobj.getString("title");

            // This status text is assigned here, apart from the other download status strings
            // above.
            LANG_STATUS_ADDINGCSHORTCUTS = langobj.getString("addingshortcuts");

            LANG_COMPLETINGSETUP = langobj.getString("completingsetup");
            LANG_STATUS = langobj.getString("status");
            LANG_SETUPSTATUS_PROTOCOLINSTALL = langobj.getString("setupstatusprotocolinstall");
            LANG_SETUPSTATUS_WRITECONFIG = langobj.getString("setupstatuswriteconfig");

            LANG_MSG_COMPLETINGSETUPFAILED_TITLE = langobj.getString("msgcompletingsetupfailedtitle");
            LANG_MSG_COMPLETINGSETUPFAILED_INNER = langobj.getString("msgcompletingsetupfailedinner");

            LANG_NEXT = langobj.getString("next");
            LANG_FINISH = langobj.getString("finishbtn");

            LANG_THANKYOUFORSUBITBUG = langobj.getString("thanksforsubmitbug");

            LANG_SERVICEMESSAGE = langobj.getString("servicemessage");
            LANG_UNABLETOGETSERVICEMESSAGE = langobj.getString("msgunablegetservicemessage");

            LANG_ADVANCEDOPTIONS = langobj.getString("advancedoptions");
            // Another key whose name differs from its field: the website-link text comes from
            // "viewonmorihofistorewebsite".
            LANG_SHOWONWEBSITE = langobj.getString("viewonmorihofistorewebsite");
            LANG_OPENINSTALLATIONFOLDER = langobj.getString("openinstallfolder");

            LANG_MSG_RUNNINGDOWNLOAD_TITLE = langobj.getString("msgrunningdownloadstitle");
            LANG_MSG_RUNNINGDOWNLOAD_INNER = langobj.getString("msgrunningdownloadsinner");
        }

    }

}
