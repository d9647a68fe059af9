/*
 * A JavaFX desktop client for an app store, where one class serves as both the Application entry
 * point and the FXML controller. At startup it fetches the catalogue over HTTP into appcache and
 * the installed list from Database into applocalcache, and shows both in list views. Opening an
 * entry calls getappdetails, which fills the current* fields; the install, run, uninstall and
 * folder handlers then act on that selection. Installs go into downloadqueue and
 * downloadqueueAppId, which are kept in step and drained one at a time by a single background
 * thread that downloads a zip, extracts it, records the app and creates a link. Network and disk
 * work runs in Task threads, and every widget change is routed back through Platform.runLater.
 */
package de.zentelix.zentelixStore3;

import de.zentelix.simpleutils.ByteUtils;
import de.zentelix.simpleutils.Network;
import de.zentelix.simpleutils.OperatingSystem;
import de.zentelix.simpleutils.PathUtils;
import de.zentelix.simpleutils.Text;

import insidefx.undecorator.Undecorator;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedList;
import java.util.ResourceBundle;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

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
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.WindowEvent;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.io.FileUtils;
import org.controlsfx.control.Notifications;
import org.controlsfx.control.StatusBar;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainController extends Application implements Initializable {

	private Scene scene;


	public static enum AppApiType {
		APPID, APPNAME
	}



	@Override
	public void initialize(URL location, ResourceBundle resources) {

		try{
			// Any failure while loading the header logo is swallowed, so startup continues with an
			// empty image view.
			Image logoimage = Utils.getImageFromURL("http://demostore.example/new/images/getimage.php?image=storelogo");
			imgmhstlogo.setImage(logoimage);
		
		} catch (Exception e1){
			
		}
		// A double click on a catalogue entry opens its details. The lookup runs on a new thread
		// so the UI stays responsive, and the list and search controls are hidden behind the
		// spinner until it finishes.
		lvapps.setOnMouseClicked(new EventHandler<MouseEvent>() {

			@Override
			public void handle(MouseEvent event) {
				// Only a primary-button double click with a non-null selection counts; single
				// clicks and right clicks fall through and do nothing.
				if (event.getButton().equals(MouseButton.PRIMARY)) {
					if (event.getClickCount() == 2 && lvapps.getSelectionModel().getSelectedItem() != null) {

						Platform.runLater(() -> {
							piloading.setVisible(true);
							lvapps.setVisible(false);
							btnsearch.setVisible(false);
							txtsearch.setVisible(false);
						});
		
						// The widgets are restored after getappdetails whether it succeeded or
						// threw, because the exception is caught and only printed.
						final Task<Void> task = new Task<Void>() {
							@Override
							public Void call() {			
								String appname = lvapps.getSelectionModel().getSelectedItem();
								try {
									getappdetails(AppApiType.APPNAME,appname);
								} catch (Exception e) {
									e.printStackTrace();
								}
								
								Platform.runLater(() -> {
									piloading.setVisible(false);
									lvapps.setVisible(true);
									btnsearch.setVisible(true);
									txtsearch.setVisible(true);
								});
								
								
								return null;
								
							}
						};
						final Thread thread = new Thread(task);
					    thread.start();
					}
				}
			}

		});
		// Does the same as the catalogue handler, but for the installed-apps list. It hides and
		// restores lvmyapps instead of lvapps.
		lvmyapps.setOnMouseClicked(new EventHandler<MouseEvent>() {

			@Override
			public void handle(MouseEvent event) {
				if (event.getButton().equals(MouseButton.PRIMARY)) {
					if (event.getClickCount() == 2 && lvmyapps.getSelectionModel().getSelectedItem() != null) {

						Platform.runLater(() -> {
							piloading.setVisible(true);
							lvmyapps.setVisible(false);
							btnsearch.setVisible(false);
							txtsearch.setVisible(false);
						});
		
						final Task<Void> task = new Task<Void>() {
							@Override
							public Void call() {			
								String appname = lvmyapps.getSelectionModel().getSelectedItem();
								try {
									getappdetails(AppApiType.APPNAME,appname);
								} catch (Exception e) {
									e.printStackTrace();
								}
								
								Platform.runLater(() -> {
									piloading.setVisible(false);
									lvmyapps.setVisible(true);
									btnsearch.setVisible(true);
									txtsearch.setVisible(true);
								});
								
								
								return null;
								
							}
						};
						final Thread thread = new Thread(task);
					    thread.start();
					}
				}
			}

		});

		// The version label joins the version and release channel with no separator, so for
		// example "3.1" and "beta" show as "V.3.1beta".
		lblversioninfo.setText("V." + Main.AppVer + Main.AppVerRelease);
		lblcopyright.setText("Copyright \u00a9 2015-2021 Jane Doe\nCopyright \u00a9 2018-2021 publisher.example");
		lblstorename.setText("DemoStore");
		lblversion.setText("Version: " + Main.AppVer);
		lblreleasechannel.setText("Release channel: " + Main.AppVerRelease);

		lblcurrentdownloadname.setVisible(false);
		lblcurrentdownloadstatus.setVisible(false);

		pbdownload.setVisible(false);
		pibugreport.setVisible(false);

		// The main buttons stay disabled from here until refreshcache reaches its success branch
		// and re-enables them. If the catalogue download fails, they remain disabled.
		contenttabpane.getSelectionModel().select(tabapps);

		menubuttondisable(true);
		// applylanguage only queues its work with runLater, so the translated texts arrive after
		// initialize returns. LANG_STARTPAGE is read here, before that download has run.
		applylanguage();
		lblcontentheader.setText(LanguageManager.LANG_PLEASEWAIT);
	
		lblcontentheader.setText(LanguageManager.LANG_STARTPAGE);
		
		// Both refreshes start their own threads and return at once, so the lists fill in
		// asynchronously after the window appears.
		refreshcache();
		refreshlocalcache();
		// When the program was started to open one app, its details are loaded by numeric id. This
		// call runs on the FX thread and blocks it for the two HTTP requests.
		if (Main.openApp){
			try {
				getappdetails(AppApiType.APPID,String.valueOf(Main.openAppId));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * This selection state is written by getappdetails and read by the install, uninstall, run and
	 * website handlers. currentappindex is the numeric app id, not a list position.
	 */
	int currentappindex = 0;
	String currentappname = "";
	String currentimageurl = "";
	String currentappdlurl = "";
	String currentapprunson = "";
	/**
	 * Global download state. It is "unknown" until the queue thread first starts, "downloading"
	 * while that thread runs, and "inactive" after the queue empties. exitapp uses it to decide
	 * whether closing is allowed.
	 */
	public static String downloadstatus = "unknown";

	/**
	 * One OkHttpClient instance is shared by every request in this controller.
	 */
	OkHttpClient client = new OkHttpClient();

	

	/**
	 * Runs on its own thread after the window is shown. It expects a JSON object with "title" and
	 * "content" and displays them in an error-style alert. Any failure, including a missing key or
	 * a non-JSON body, becomes an information notification that includes the exception message.
	 */
	public void getserviceinfo() {
		try {
			Request request = new Request.Builder().url("http://data.demostore.example/appdir/msg.php").build();
			Response response = client.newCall(request).execute();
			String responsestring = response.body().string();
			JSONObject responseobj = new JSONObject(responsestring);
			Platform.runLater(() -> {
				Alert alert = new Alert(Alert.AlertType.ERROR);
				alert.setTitle(LanguageManager.LANG_SERVICEMESSAGE);
				alert.setHeaderText(responseobj.getString("title"));
				alert.setContentText(responseobj.getString("content"));
				alert.showAndWait();
			});
		} catch (Exception ex) {
			Platform.runLater(() -> {
				Notifications.create().title(LanguageManager.LANG_SERVICEMESSAGE)
						.text(LanguageManager.LANG_UNABLETOGETSERVICEMESSAGE + ex.getMessage()).showInformation();
			});
		}

	}

	/**
	 * Resolves an app to its numeric id, then loads its full record and fills the current* fields.
	 * The UI is updated afterwards on the FX thread. With APPNAME, the name is Base64-encoded and
	 * sent in a first request just to get the "id". With APPID, the string is parsed directly, so
	 * a non-numeric id throws NumberFormatException before any request is made.
	 */
	public void getappdetails(AppApiType type, String appnameorid) throws Exception {
		if (type == AppApiType.APPNAME){
			String appnameasbase64 = Text.Base64encode(appnameorid);
			Request request = new Request.Builder()
					.url("https://data.demostore.example/appdir/v2/getappinfo.php?appname=" + appnameasbase64).build();
			Response response = client.newCall(request).execute();
			String responsestring = response.body().string();
			JSONObject app = new JSONObject(responsestring);
			currentappindex = Integer.valueOf(app.getString("id"));
		}else{
			currentappindex = Integer.valueOf(appnameorid);
		}
		
		// This second request always goes by id, even in the APPNAME path. The name lookup is used
		// only to obtain currentappindex.
		Request request = new Request.Builder()
				.url("https://data.demostore.example/appdir/v2/getappinfo.php?id=" + currentappindex).build();
		Response response = client.newCall(request).execute();
		String responsestring = response.body().string();
		JSONObject app = new JSONObject(responsestring);
		currentimageurl = app.getString("iconurl");
		currentappname = app.getString("name");
		
		currentappdlurl = app.getString("downloadlocation");
		currentapprunson = app.getString("runson");
		
		
		// The lambda captures the local JSON object from the id request. It reads "runson", "name"
		// and "publisher" from it, while the image URL comes from the field set just above.
		Platform.runLater(() -> {
			Image appimage;
			// If the icon cannot be loaded, a bundled placeholder scaled to 200x200 is shown and
			// an error alert blocks until it is dismissed.
			try {
				appimage = Utils.getImageFromURL(currentimageurl);
			} catch (Exception e) {
				InputStream inputstreammimage = MainController.this.getClass().getResourceAsStream("/de/zentelix/zentelixStore3/noappicon.png");
				appimage = new Image(inputstreammimage, 200, 200, false, true);
				Alert alert = new Alert(AlertType.ERROR);
				alert.setTitle("DemoStore");
				alert.setHeaderText("Error loading image");
				alert.setContentText("Cannot load image: "+ e.getMessage());

				alert.showAndWait();
				
			}
			imgappicon.setImage(appimage);
			// The install button's label doubles as its state. btninstall_click compares this text
			// against LANG_INSTALL and LANG_UNINSTALL to decide what a click does.
			Boolean isinstalled = Database.isAppInstalled(currentappindex);
			if (isinstalled) {
				btninstall.setText(LanguageManager.LANG_UNINSTALL);
				btnrun.setDisable(false);
				menadvancedoptionsopeninstallationfolder.setVisible(true);
			} else {
				btninstall.setText(LanguageManager.LANG_INSTALL);
				btnrun.setDisable(true);
				menadvancedoptionsopeninstallationfolder.setVisible(false);
			}
			// Scans the parallel id list so that an app already waiting in the download queue
			// cannot be queued twice.
			Boolean isinqueue = false;
			for (Integer aid : downloadqueueAppId) {
				if (currentappindex == aid) {
					isinqueue = true;
				}
			}
			btnrun.setText(LanguageManager.LANG_OPEN);

			Boolean iscompatible = false;

			// Only three "runson" values are accepted: "windows" and "linux" when they match the
			// current OS, and "java8" on any OS. Any other value marks the app incompatible and
			// disables install.
			if (app.getString("runson").equals("windows") && (OperatingSystem.getOS() == OperatingSystem.OS.WINDOWS)) {
				iscompatible = true;
			}
			if (app.getString("runson").equals("linux") && (OperatingSystem.getOS() == OperatingSystem.OS.LINUX)) {
				iscompatible = true;
			}
			if (app.getString("runson").equals("java8")) {
				iscompatible = true;
			}

			String comp;
			if (iscompatible) {
				comp = LanguageManager.LANG_APPISCOMPATIBLE;
				lblappcompatible.setTextFill(Color.GREEN);
				btninstall.setDisable(false);
				// A queued app keeps the queue label and stays disabled, overriding the
				// installed/not-installed text set above.
				if (isinqueue) {
					btninstall.setText(LanguageManager.LANG_DOWNLOAD_IN_QUENE_BTN);
					btninstall.setDisable(true);
				}
			} else {
				comp = LanguageManager.LANG_APPISUNCOMPATIBLE;
				lblappcompatible.setTextFill(Color.RED);
				btninstall.setDisable(true);
			}
			lblappcompatible.setText(LanguageManager.LANG_APPCOMPATIBLEINFO + comp);
			lblappname.setText(app.getString("name"));
			lblpublisher.setText(app.getString("publisher"));

			
			
			contenttabpane.getSelectionModel().select(tabappdetails);
		});

	}

	/**
	 * Passing true disables the seven side-menu buttons, and false enables them. The imprint and
	 * data-protection buttons are left unchanged.
	 */
	public void menubuttondisable(Boolean status) {
		btnhome.setDisable(status);
		btnreportbug.setDisable(status);
		btnabout.setDisable(status);
		btnexit.setDisable(status);
		btndownloads.setDisable(status);
		btnmyapps.setDisable(status);
		btnsettings.setDisable(status);
	}
	

	/**
	 * Queued on the FX thread, so the language download itself blocks the UI while it runs. All
	 * labels are set only if the download completes without an IOException.
	 */
	public void applylanguage() {
		Platform.runLater(() -> {
			try {
				//Download and set language vars
				LanguageManager.downloadlanguage(LanguageManager.lang);
				
				
				
				btnhome.setText(LanguageManager.LANG_STARTPAGE);
				btnreportbug.setText(LanguageManager.LANG_REPORTBUG);
				btnabout.setText(LanguageManager.LANG_ABOUT);
				btnexit.setText(LanguageManager.LANG_EXITAPP);
				btnimprint.setText(LanguageManager.LANG_IMPRINT);
				btndataprot.setText(LanguageManager.LANG_DATAPROTECTION);
				// Overwrites any install/uninstall text that getappdetails set. The button state
				// therefore follows whichever of the two ran last.
				btninstall.setText(LanguageManager.LANG_INSTALL);
				btnrun.setText(LanguageManager.LANG_OPEN);
				lblappdetails.setText(LanguageManager.LANG_DETAILS);
				btnsearch.setText(LanguageManager.LANG_SEARCH);
				btnmyapps.setText(LanguageManager.LANG_MYAPPS);
				btndownloads.setText(LanguageManager.LANG_DOWNLOADS);
				lbllastdownloaderrors.setText(LanguageManager.LANG_LASTDOWNLOADERRORS);
				btncleardownloaderrorlist.setText(LanguageManager.LANG_CLEARLIST);
				btnsettings.setText(LanguageManager.LANG_SETTINGS);
				lblbugtitle.setText(LanguageManager.LANG_TITLE);
				lblbugemail.setText(LanguageManager.LANG_EMAILBQ);
				lblbugdescription.setText(LanguageManager.LANG_DESCRIPTION);
				btnbugsend.setText(LanguageManager.LANG_SUBMIT);
				menbtnappadvancedoptions.setText(LanguageManager.LANG_ADVANCEDOPTIONS);
				menadvancedoptionsshowonwebsite.setText(LanguageManager.LANG_SHOWONWEBSITE);
				menadvancedoptionsopeninstallationfolder.setText(LanguageManager.LANG_OPENINSTALLATIONFOLDER);
				
			} catch (IOException e) {
				Alert alert = new Alert(AlertType.ERROR);
				alert.setTitle("DemoStore");
				alert.setHeaderText("Unable to download language");
				alert.setContentText("Language cannot be downloaded: "+ e.getMessage());

				alert.showAndWait();
			}
		});

	}

	/**
	 * appcache holds the names of enabled and verified catalogue apps from the last refreshcache.
	 * Search and the home button rebuild lvapps from it.
	 */
	LinkedList<String> appcache = new LinkedList<String>();
	/**
	 * Names of installed apps read from Database, mirrored into lvmyapps by refreshlocalcache.
	 */
	LinkedList<String> applocalcache = new LinkedList<String>();

	@FXML
	private ImageView imgmhstlogo;

	@FXML
	private Button btnhome;

	@FXML
	private Button btnreportbug;

	@FXML
	private Button btnabout;

	@FXML
	private Button btnexit;

	@FXML
	private Label lblversioninfo;

	@FXML
	private AnchorPane apsidemenu;

	@FXML
	private StatusBar sbbottom;

	@FXML
	private Label lblcontentheader;

	@FXML
	private ListView<String> lvapps;

	@FXML
	private Tab tabapps;

	@FXML
	private Tab tabappdetails;

	@FXML
	private Tab tababout;

	@FXML
	private Tab tabreportbug;

	@FXML
	private Tab tabdownloads;

	@FXML
	private Tab tabmyapps;

	@FXML
	private TabPane contenttabpane;

	@FXML
	private Button btnimprint;

	@FXML
	private Button btndataprot;

	@FXML
	private Label lblappname;

	@FXML
	private Label lblpublisher;

	@FXML
	private ImageView imgappicon;

	@FXML
	private Label lblappcompatible;

	@FXML
	private Button btnrun;

	@FXML
	private Button btninstall;

	@FXML
	private Label lblappdetails;

	@FXML
	private Button btnsearch;

	@FXML
	private TextField txtsearch;

	@FXML
	private Button btnmyapps;

	@FXML
	private Button btndownloads;

	@FXML
	private ProgressBar pbdownload;

	@FXML
	private Label lblcurrentdownloadname;

	@FXML
	private Label lblcurrentdownloadstatus;

	@FXML
	private Label lbldownloadsinqueue;

	@FXML
	private Label lbllastdownloaderrors;

	@FXML
	private ListView<String> lvdownloaderrors;

	@FXML
	private Button btncleardownloaderrorlist;

	@FXML
	private Tab tabsettings;

	@FXML
	private Button btnsettings;

	@FXML
	private Label lblcopyright;

	@FXML
	private Label lblstorename;

	@FXML
	private Label lblversion;

	@FXML
	private Label lblreleasechannel;

	@FXML
	private Hyperlink lbllinkwebsite;

	@FXML
	private Label lblbugtitle;

	@FXML
	private Label lblbugemail;

	@FXML
	private Label lblbugdescription;

	@FXML
	private Button btnbugsend;

	@FXML
	private ProgressIndicator piloading;

	@FXML
	private ProgressIndicator pibugreport;

	@FXML
	private TextField txtbugtitle;

	@FXML
	private TextField txtbugemail;

	@FXML
	private TextArea txtbugdescription;

	@FXML
	private ListView<String> lvmyapps;

	@FXML
	private MenuButton menbtnappadvancedoptions;

	@FXML
	private MenuItem menadvancedoptionsshowonwebsite;

	@FXML
	private MenuItem menadvancedoptionsopeninstallationfolder;

	@FXML
	private Label lblcurrentdownloadpercent;

	@FXML
	private ImageView ivbtnabortcurrentdl;

	// ################## Functions

	public void refreshlocalcache() {// Load data from local store
		// Rebuilds the installed list on a background thread. Database entries without a "name"
		// key are skipped, and each name is added to the cache and queued separately for the list
		// view.
		final Task<Void> refreshtask = new Task<Void>() {
			@Override
			public Void call() {

				String appstr;
				int i = 0;
				JSONArray apps = Database.getInstalledApps();
				// Clearing both the cache and the view first keeps repeated refreshes, for example
				// after each finished download or uninstall, from duplicating entries.
				applocalcache.clear();
				Platform.runLater(() -> {
					lvmyapps.getItems().clear();
				});
				while (i < apps.length()) {
					appstr = apps.get(i).toString();
					JSONObject app = new JSONObject(appstr);

					if (app.has("name")) {

						String appname = app.getString("name");
						applocalcache.add(appname);
						Platform.runLater(() -> {
							lvmyapps.getItems().add(appname);
						});

					}

					i = i + 1;
				}

				return null;

			}
		};
		final Thread refreshthread = new Thread(refreshtask);
		refreshthread.start();
	}

	public void refreshcache() {// Refresh cache from API
		// Downloads the whole catalogue as a JSON array. A name is kept only when the entry has
		// "name" and both "enabled" and "verified" equal the string "1".
		final Task<Void> refreshtask = new Task<Void>() {
			@Override
			public Void call() {
				try {
					Platform.runLater(() -> {
						sbbottom.setText(LanguageManager.LANG_CACHEISREFRESHING);
					});

					appcache.clear();
					String appstr = null;
					int i = 0;

					Request request = new Request.Builder().url("http://data.demostore.example/appdir/v2/getappinfo2.php")
							.build();
					Response response = client.newCall(request).execute();
					String responsestr = response.body().string();
					JSONArray apps = new JSONArray(responsestr);

					while (i < apps.length()) {
						appstr = apps.get(i).toString();
						JSONObject app = new JSONObject(appstr);

						if (app.has("name")) {
							// An entry with "name" but without "enabled" or "verified" throws
							// JSONException. That ends the loop early and shows the failure alert,
							// keeping only the names added before it.
							if (app.getString("enabled").equals("1") && app.getString("verified").equals("1")) {
								String appname = app.getString("name");
								appcache.add(appname);
								Platform.runLater(() -> {
									lvapps.getItems().add(appname);
								});
							}

						}

						i = i + 1;
					}

					// Reaching this point is the only place the side-menu buttons are re-enabled
					// after initialize disabled them.
					Platform.runLater(() -> {
						sbbottom.setText("OK.");
						menubuttondisable(false);
					});

				} catch (Exception e) {
					Platform.runLater(() -> {
						Alert alert = new Alert(AlertType.ERROR);
						alert.setTitle("DemoStore");
						alert.setHeaderText("Cache download failed");
						alert.setContentText("Cannot refresh cache: "+ e.getMessage());

						alert.showAndWait();
						e.printStackTrace();
					});
				}
				return null;

			}
		};

		final Thread refreshthread = new Thread(refreshtask);
		refreshthread.start();
	}

	/**
	 * Called from the window close request with its event and from the exit button with null.
	 * While the queue thread is downloading, a warning is shown and a non-null event is consumed
	 * so the window stays open; otherwise the JavaFX platform and then the JVM are shut down.
	 */
	public void exitapp(WindowEvent e) {

		if (downloadstatus.equals("downloading")) {
			Alert alert = new Alert(AlertType.WARNING);
			alert.setTitle("DemoStore");
			alert.setHeaderText(LanguageManager.LANG_MSG_RUNNINGDOWNLOAD_TITLE);
			// The message template has two placeholders: "[1]" is replaced by the store name and
			// "[2]" by the number of queued items, for example "3".
			alert.setContentText(LanguageManager.LANG_MSG_RUNNINGDOWNLOAD_INNER.replace("[1]", "DemoStore").replace("[2]", String.valueOf(downloadqueue.size())));

			alert.showAndWait();
			if (e!=null){
				e.consume();
			}
		} else {
			System.out.println("Exiting...");
			Platform.exit();
			System.exit(0);
			
		}

	}

	// ### Startup
	@Override
	public void start(Stage stage) throws IOException {
		// Builds the window around the FXML layout. Its close handling and the service-message
		// fetch go to the controller that the loader returns, which is the object holding the
		// injected widgets.
		URL mainuri = MainController.class.getResource("/de/zentelix/zentelixStore3/Main.fxml");
		final FXMLLoader loader = new FXMLLoader(mainuri);

		Parent root = loader.load();
		// Unless the skin is disabled, the root is wrapped in an Undecorator with a transparent
		// scene and stage, so the library draws the window frame.
		if (Main.run_disableskin == false) {
			Undecorator undecorator = new Undecorator(stage, (Region) root);
			undecorator.getStylesheets().add("/skin/undecorator.css");
			scene = new Scene(undecorator);
			scene.setFill(Color.TRANSPARENT);
			stage.initStyle(StageStyle.TRANSPARENT);
		} else {
			scene = new Scene(root);
		}

		stage.setOnCloseRequest(new EventHandler<WindowEvent>() {

			@Override
			public void handle(WindowEvent e) {
				loader.<MainController>getController().exitapp(e);

			}
		});

		Image logo = new Image("/de/zentelix/zentelixStore3/Appmorihofistorelogo.png");
		stage.getIcons().add(logo);
		stage.setTitle("DemoStore");
		stage.setResizable(true);
		// The window can be resized, but not below 900 by 570 pixels.
		stage.setMinHeight(570);
		stage.setMinWidth(900);
		stage.setScene(scene);
		stage.show();
		// Fetching the service message on a plain thread after show keeps the HTTP call off the FX
		// thread. Any alert it opens is posted back via runLater.
		new Thread(loader.<MainController>getController()::getserviceinfo).start();

	}

	/**
	 * Static entry point that hands control to JavaFX's launch, which constructs this class and
	 * calls start.
	 */
	public static void startup(String[] args) {
		launch(args);

	}

	/**
	 * Hover effect for the abort icon: leaving it restores the "_b" image, and moving over it
	 * loads the "_r" image. Each event reloads the resource at 200x200.
	 */
	@FXML
	void ivbtnabortcurrentdl_mouseexit(MouseEvent event) {
		InputStream inputstreammimage = MainController.this.getClass().getResourceAsStream("/de/zentelix/zentelixStore3/abort_b.png");
		Image image = new Image(inputstreammimage, 200, 200, false, true);
		ivbtnabortcurrentdl.setImage(image);
	}

	@FXML
	void ivbtnabortcurrentdl_mousemove(MouseEvent event) {
		InputStream inputstreammimage = MainController.this.getClass().getResourceAsStream("/de/zentelix/zentelixStore3/abort_r.png");
		Image image = new Image(inputstreammimage, 200, 200, false, true);
		ivbtnabortcurrentdl.setImage(image);
	}

	/**
	 * Only sets the flag. The queue thread checks it after writing each 1024-byte chunk, then
	 * stops the transfer, deletes the partial zip and resets the flag.
	 */
	@FXML
    void ivbtnabortcurrentdl_mouseclick(MouseEvent event) {
		System.out.println("DL Abort");
		
		downloadabortflag = true;
    }
	
	@FXML
	void menadvancedoptionsshowonwebsite_click(ActionEvent event) {
		// Opens the store web page for the currently selected app id in the system browser.
		Network.OpenBrowser("https://demostore.example/app-details.php?appid="+currentappindex);
	}

	@FXML
	void menadvancedoptionsopeninstallationfolder_click(ActionEvent event) throws JSONException, IOException {
		
		// The folder path comes from the "installlocation" stored for the selected app when its
		// install finished.
		PathUtils.openFileLocation(new File(Database.getAppInfo(currentappindex).getString("installlocation")));
	}

	@FXML
	void btnbugsend_click(ActionEvent event) {
		// A report is sent only when title, email and description are all non-empty; otherwise the
		// click returns silently without showing the spinner.
		String bugtitle = txtbugtitle.getText();
		String bugemail = txtbugemail.getText();
		String bugdesc = txtbugdescription.getText();
		if (bugtitle.equals("")) {
			return;
		}
		if (bugemail.equals("")) {
			return;
		}
		if (bugdesc.equals("")) {
			return;
		}
		pibugreport.setVisible(true);

		final Task<Void> task = new Task<Void>() {
			@Override
			public Void call() {
				try {
					String java_version = System.getProperty("java.version");
					// Besides the user's text, the form carries the UI language, client version,
					// release channel, client name and the running Java version.
					RequestBody formBody = new FormBody.Builder().add("title", bugtitle).add("email", bugemail)
							.add("description", bugdesc).add("lang", LanguageManager.lang)
							.add("client_version", Main.AppVer).add("client_releasechannel", Main.AppVerRelease)
							.add("client_name", "DemoStore").add("java_version", java_version).build();
					Request request = new Request.Builder().url("http://data.demostore.example/appdir/v2/bugreport.php")
							.post(formBody)
							.build();

					Response response = client.newCall(request).execute();
					// A non-2xx HTTP status is turned into an IOException so it reaches the same
					// error alert as a network failure.
					if (!response.isSuccessful()) {
						throw new IOException("Unexpected code " + response);
					} else {
						String responsebody = response.body().string();
						JSONObject reponsebodyobj = new JSONObject(responsebody);
						// Only a JSON body whose "status" is exactly "ok" counts as success. Any
						// other status still clears the form, but shows an "Unknown Response"
						// error.
						if (reponsebodyobj.getString("status").equals("ok")) {
							Platform.runLater(() -> {
								Alert alert = new Alert(AlertType.INFORMATION);
								alert.setTitle("DemoStore");
								alert.setHeaderText("DemoStore");
								alert.setContentText(LanguageManager.LANG_THANKYOUFORSUBITBUG);

								alert.showAndWait();
							});
						} else {
							Platform.runLater(() -> {
								Alert alert = new Alert(AlertType.ERROR);
								alert.setTitle("DemoStore");
								alert.setHeaderText("DemoStore");
								alert.setContentText("Unable to send bug: Unknown Response");

								alert.showAndWait();
							});
						}
						Platform.runLater(() -> {
							txtbugtitle.setText("");
							txtbugemail.setText("");
							txtbugdescription.setText("");
							pibugreport.setVisible(false);
						});
					}

				} catch (IOException e) {
					Platform.runLater(() -> {
						Alert alert = new Alert(AlertType.ERROR);
						alert.setTitle("DemoStore");
						alert.setHeaderText("DemoStore");
						alert.setContentText("Unable to send bug: "+ e.getMessage());

						alert.showAndWait();
					});

				}
				return null;
			}
		};
		final Thread thread = new Thread(task);
		thread.start();
	}

	@SuppressWarnings("deprecation")
	@FXML
	void lbllinkwebsite_click(ActionEvent event) {
		// The hyperlink's own displayed text is used as the address to open.
		Network.OpenBrowser(lbllinkwebsite.getText());
	}

	@FXML
	void btncleardownloaderrorlist_click(ActionEvent event) {
		// Clears only the visible error list; no other record of failed downloads is kept.
		lvdownloaderrors.getItems().clear();
	}

	/**
	 * Serialized JSON install requests in FIFO order, each with name, index, downloadlocation and
	 * runson.
	 */
	private LinkedList<String> downloadqueue = new LinkedList<String>();
	/**
	 * App ids parallel to downloadqueue. Both lists are appended together in btninstall_click and
	 * removed together after each item, so index 0 of each always refers to the same app.
	 */
	private LinkedList<Integer> downloadqueueAppId = new LinkedList<Integer>();
	/**
	 * Guards against a second queue thread; it is true from thread start until the queue is found
	 * empty.
	 */
	private Boolean hasDownloadQueueStarted = false;

	/**
	 * Details of the item the queue thread is currently working on, copied from the head of
	 * downloadqueue.
	 */
	JSONObject currentdlobj = new JSONObject();
	String downloadurl = "";
	String downloadappname = "";
	String downloadapprunson = "";
	int downloadappid = 0;
	Boolean downloadabortflag = false;

	/**
	 * Reports a directory that could not be created. Extraction is not stopped, so writing files
	 * into that directory will fail afterwards.
	 */
	private void showcreatedirectoryfailed(File directory) {
		Platform.runLater(() -> {
			Alert alert = new Alert(AlertType.ERROR);
			alert.setTitle("Failed to create directory ");
			alert.setHeaderText("Failed to create directory ");
			alert.setContentText("Failed to create directory " + directory);

			alert.showAndWait();
		});
	}

	/**
	 * Shows the number of remaining queue entries, including the one being processed, because the
	 * head is removed only after it finishes.
	 */
	private void downloadQueueUpdate() {
		Platform.runLater(() -> {
			lbldownloadsinqueue.setText(LanguageManager.LANG_DOWNLOAD_IN_QUENE + downloadqueue.size());
		});
	}

	/**
	 * Starts the single worker that drains the queue, unless one is already running. If the queue
	 * is empty when it starts, it hides the progress widgets, sets the status to "inactive" and
	 * exits immediately.
	 */
	private void downloadQueueStart() {
		downloadQueueUpdate();
		final Task<Void> queuetask = new Task<Void>() {
			@Override
			public Void call() {
				// Each pass processes the head of the queue. Success, failure and abort all fall
				// through to the removal below, so a failing item is not retried.
				while(true){
					try {
						downloadQueueUpdate();
						if (downloadqueue.size() == 0) {
							// Means no more downloads
							Platform.runLater(() -> {
								lblcurrentdownloadname.setVisible(false);
								lblcurrentdownloadstatus.setVisible(false);
								lblcurrentdownloadpercent.setVisible(false);
								pbdownload.setVisible(false);
								ivbtnabortcurrentdl.setVisible(false);
							});
							break;
						}
						Platform.runLater(() -> {
							lblcurrentdownloadname.setVisible(true);
							lblcurrentdownloadstatus.setVisible(true);
							lblcurrentdownloadpercent.setVisible(true);
							pbdownload.setVisible(true);
							ivbtnabortcurrentdl.setVisible(true);
						});
						// The base install folder is created on demand before the first download
						// writes into it.
						if (!Files.exists(Paths.get(Main.defualtapplocation))) {
							Files.createDirectories(Paths.get(Main.defualtapplocation));
						}

						// getFirst only peeks. The entry stays counted in the queue until it is
						// removed after processing.
						String json = downloadqueue.getFirst();
						currentdlobj = new JSONObject(json);

						downloadurl = currentdlobj.getString("downloadlocation");
						downloadappname = currentdlobj.getString("name");
						downloadappid = currentdlobj.getInt("index");
						downloadapprunson = currentdlobj.getString("runson");
						
						// Each app gets a folder named after its numeric id under the base
						// location. For example, id 42 installs into "<base>/42" and downloads to
						// "<base>/42.zip".
						final String installdir = Main.defualtapplocation + File.separator + downloadappid;

						Platform.runLater(() -> {
							lblcurrentdownloadname
									.setText(LanguageManager.LANG_CURRENTDOWNLOAD + downloadappname);
							lblcurrentdownloadstatus
									.setText(LanguageManager.LANG_CURRENTSTATUS + LanguageManager.LANG_STATUS_DOWNLOADING);

							pbdownload.setProgress(0);
						});

						final String zipfilepath = Main.defualtapplocation + File.separator + downloadappid + ".zip";

						URL url = new URL(downloadurl);
						HttpURLConnection httpConnection = (HttpURLConnection) (url.openConnection());
						httpConnection.addRequestProperty("User-Agent", "Mozilla/5.0 DemoStore/" + Main.AppVer + Main.AppVerRelease);
						// getContentLength returns -1 when the server sends no length; in that
						// case the ratio below is negative.
						long completeFileSize = httpConnection.getContentLength();

						BufferedInputStream in = new BufferedInputStream(httpConnection.getInputStream());
						FileOutputStream fos = new FileOutputStream(zipfilepath);
						BufferedOutputStream bout = new BufferedOutputStream(fos, 1024);
						byte[] data = new byte[1024];
						long downloadedFileSize = 0;
						int x = 0;
						// Copies in 1024-byte chunks until read returns -1. Progress is recomputed
						// after every chunk.
						while ((x = in.read(data, 0, 1024)) >= 0) {
							downloadedFileSize += x;

							// Example: 512000 of 1024000 bytes gives 50.0. The label shows "50%"
							// with both sizes formatted by ByteUtils, and the bar receives 0.5.
							final Double currentProgress = (double) downloadedFileSize / completeFileSize * 100;
							String dlfs = ByteUtils.convertToStringRepresentation(downloadedFileSize);
							final String cofs = ByteUtils.convertToStringRepresentation(completeFileSize);

							Platform.runLater(() -> {
								lblcurrentdownloadpercent.setText(Math.round(currentProgress) + "% (" + dlfs + "/" + cofs + ")");
							});

							final Double pbprogress = currentProgress / 100;
							Platform.runLater(() -> {
								pbdownload.setProgress(pbprogress);
							});

							bout.write(data, 0, x);
							// The abort check comes after the write, so the chunk just read is
							// saved before the loop stops.
							if (MainController.this.downloadabortflag){
								break;
							}
						}
						bout.close();
						in.close();
						
						if (!MainController.this.downloadabortflag){
							
							Platform.runLater(() -> {
								ivbtnabortcurrentdl.setVisible(false);
								lblcurrentdownloadpercent.setVisible(false);
								lblcurrentdownloadstatus.setText(
										LanguageManager.LANG_CURRENTSTATUS + LanguageManager.LANG_STATUS_EXTRACTING);
								// A progress of -1 switches the JavaFX bar to indeterminate mode
								// while the archive is extracted.
								pbdownload.setProgress(-1);
							});
							
							File destDir = new File(installdir);
							byte[] buffer = new byte[1024];
							// Extracts every entry of the downloaded zip under installdir,
							// resolving each entry's target file through Utils.newFile.
							ZipInputStream zis = new ZipInputStream(new FileInputStream(zipfilepath));
							ZipEntry zipEntry = zis.getNextEntry();
							while (zipEntry != null) {
								File newFile = Utils.newFile(destDir, zipEntry);
								// A directory entry is created only if it does not exist yet. A
								// failed mkdirs only triggers the alert.
								if (zipEntry.isDirectory()) {
									if (!newFile.isDirectory() && !newFile.mkdirs()) {
										showcreatedirectoryfailed(newFile);
									}
								} else {
									// create parent directories the archive has no entries for
									File parent = newFile.getParentFile();
									// Archives can list files without separate entries for their
									// folders, so each file's parent directory is created here
									// before writing.
									if (!parent.isDirectory() && !parent.mkdirs()) {
										showcreatedirectoryfailed(parent);
									}
			
									// write file content
									FileOutputStream fileos = new FileOutputStream(newFile);
									int len;
									// Reads the current entry until the stream reports its end,
									// then moves on to the next entry.
									while ((len = zis.read(buffer)) > 0) {
										fileos.write(buffer, 0, len);
									}
			
									fileos.close();
								}
								zipEntry = zis.getNextEntry();
							}
							zis.closeEntry();
							zis.close();
							
							
							Platform.runLater(() -> {

								pbdownload.setProgress(-1);
							});
			
							// Delete ZIP
							
							File deletefile = new File(zipfilepath);
							// The zip is deleted only after extraction; the result of delete is
							// not checked.
							deletefile.delete();
							
							//Add to internal DB
							
							Database.addApp(downloadappid,downloadappname,new File(installdir).getAbsolutePath(),"",downloadapprunson);
							// Link creation runs inside runLater, so it happens on the FX thread.
							// Any exception there is only printed and does not count as a failed
							// download.
							Platform.runLater(() -> {
								lblcurrentdownloadstatus.setText(
										LanguageManager.LANG_CURRENTSTATUS + LanguageManager.LANG_STATUS_ADDINGCSHORTCUTS);
								//Add Shortcut
								try {
									Utils.createAppLink(downloadappid);
								} catch (Exception e) {
									e.printStackTrace();
								}
							});
							Platform.runLater(() -> {
								Notifications.create()
										.title(LanguageManager.LANG_NOTIFICATION_DOWNLOADCOMPLETE_TITLE)
										.text(LanguageManager.LANG_NOTIFICATION_DOWNLOADCOMPLETE_INNER.replace("[1]", downloadappname))
										.showInformation();
								// If the user is still viewing the app that just finished
								// installing, its buttons switch to the installed state without
								// reloading the details.
								if (currentappindex == downloadappid) {
									btninstall.setText(LanguageManager.LANG_UNINSTALL);
									btninstall.setDisable(false);
									btnrun.setDisable(false);
									menadvancedoptionsopeninstallationfolder.setVisible(true);
								}
							});
						}else{
							// On abort, the partial zip is removed and the flag reset, so the next
							// queued item downloads normally. Nothing is recorded in Database.
							File deletefile = new File(zipfilepath);
							deletefile.delete();
							downloadabortflag = false;
						}
					} catch (Exception e) {
						// Any exception during download, extraction or recording is reported as a
						// notification and added to the error list, with the app name and the
						// exception message.
						Platform.runLater(() -> {
							Notifications
									.create().title(LanguageManager.LANG_NOTIFICATION_DOWNLOADFAILED_TITLE)
									.text(LanguageManager.LANG_NOTIFICATION_DOWNLOADFAILED_INNER
											.replace("[1]", downloadappname).replace("[2]", e.getMessage()))
									.showError();
							lvdownloaderrors.getItems().add(downloadappname + " - " + e.getMessage());
						});
					}
					// Both parallel lists drop their head together here, keeping them aligned for
					// the next pass.
					downloadqueue.removeFirst();
					downloadqueueAppId.removeFirst();
					Platform.runLater(() -> {
						pbdownload.setProgress(0);
						refreshlocalcache();
					});
					try {
						// Waits 500 ms between items before checking the queue again.
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

				}
				// Cleared only after the loop sees an empty queue. A btndownloads_click or install
				// click after that point starts a fresh thread.
				hasDownloadQueueStarted = false;
				MainController.downloadstatus = "inactive";

				return null;
			}
		};
		// Prevents a second worker from starting while one is running. Requests added meanwhile
		// are picked up by the running worker's next pass.
		if (hasDownloadQueueStarted == false) {// Thread check

			final Thread queuethread = new Thread(queuetask);
			hasDownloadQueueStarted = true;
			downloadstatus = "downloading";
			queuethread.start();
		}
	}

	@FXML
	void btnsettings_click(ActionEvent event) {
		lblcontentheader.setText(btnsettings.getText());
		contenttabpane.getSelectionModel().select(tabsettings);
	}

	@FXML
	void btnmyapps_click(ActionEvent event) {
		lblcontentheader.setText(btnmyapps.getText());
		contenttabpane.getSelectionModel().select(tabmyapps);
	}

	@FXML
	void btndownloads_click(ActionEvent event) {
		// Opening the downloads tab also starts the queue worker. With nothing queued, the worker
		// hides the download widgets and exits.
		downloadQueueStart();
		lblcontentheader.setText(btndownloads.getText());
		contenttabpane.getSelectionModel().select(tabdownloads);
	}

	@FXML
	void btnsearch_click(ActionEvent event) {
		search();
	}

	/**
	 * Replaces the catalogue list with the matches that Utils.searchList returns for the search
	 * text over appcache. It runs on every key typed and on the search button.
	 */
	void search() {
		String query = txtsearch.getText();
		lvapps.getItems().clear();
		lvapps.getItems().addAll(Utils.searchList(query, appcache));
	}

	@FXML
	void txtsearch_keytyped(KeyEvent event) {
		search();
	}

	@FXML
	void btnrun_click(ActionEvent event) {

		try {
			// Launches the selected app by its numeric id. An IOException is shown as an error
			// alert.
			AppUtils.AppRun(currentappindex);
		} catch (IOException e) {
			Alert alert = new Alert(AlertType.ERROR);
			alert.setTitle("DemoStore");
			alert.setHeaderText("DemoStore");
			alert.setContentText(e.getMessage());

			alert.showAndWait();
		}

	}

	/**
	 * The button text selects the action: LANG_INSTALL queues a download and LANG_UNINSTALL
	 * removes the app.
	 */
	@FXML
	void btninstall_click(ActionEvent event) {

		if (btninstall.getText().equals(LanguageManager.LANG_INSTALL)) {

			// Changing the text before the second check stops a single click from both queueing
			// and uninstalling.
			btninstall.setText(LanguageManager.LANG_DOWNLOAD_IN_QUENE_BTN);
			btninstall.setDisable(true);
			JSONObject appinstallobj = new JSONObject();
			appinstallobj.put("name", currentappname);
			appinstallobj.put("index", currentappindex);
			appinstallobj.put("downloadlocation", currentappdlurl);
			appinstallobj.put("runson", currentapprunson);

			downloadqueue.addLast(appinstallobj.toString());
			downloadqueueAppId.addLast(currentappindex);
			downloadQueueStart();
		}
		// Both buttons are disabled while the background removal runs, so the uninstall cannot be
		// started twice.
		if (btninstall.getText().equals(LanguageManager.LANG_UNINSTALL)) {
			btnrun.setDisable(true);
			btninstall.setDisable(true);
			final Task<Void> task = new Task<Void>() {
				@Override
				public Void call() {
					try {
						JSONObject appinfo = Database.getAppInfo(currentappindex);
						// Removes the install folder, the app link and the Database record, in
						// that order. An IOException stops the sequence, and the catch re-enables
						// both buttons.
						FileUtils.deleteDirectory(new File(appinfo.getString("installlocation")));

					
						Utils.deleteAppLink(currentappindex);

						Database.removeApp(currentappindex);

						

						// After a successful removal, the button returns to install mode and the
						// installed list is rebuilt.
						Platform.runLater(() -> {
							btninstall.setText(LanguageManager.LANG_INSTALL);
							btnrun.setDisable(true);
							btninstall.setDisable(false);
							menadvancedoptionsopeninstallationfolder.setVisible(false);
							refreshlocalcache();
						});
					} catch (IOException e) {
						Platform.runLater(() -> {
							btnrun.setDisable(false);
							btninstall.setDisable(false);
						});
					}
					return null;
				}
			};
			final Thread thread = new Thread(task);
			thread.start();
		}

	}

	@SuppressWarnings("deprecation")
	@FXML
	void btndataprot_click(ActionEvent event) {
		Network.OpenBrowser("https://www.publisher.example/impressum.php#ds");
	}

	@SuppressWarnings("deprecation")
	@FXML
	void btnimprint_click(ActionEvent event) {
		Network.OpenBrowser("https://www.publisher.example/impressum.php");
	}

	@FXML
	void btnabout_click(ActionEvent event) {
		lblcontentheader.setText(btnabout.getText());
		contenttabpane.getSelectionModel().select(tababout);
	}

	@FXML
	void btnexit_click(ActionEvent event) {
		// Passing null lets exitapp veto the exit while downloads run, without any window event to
		// consume.
		exitapp(null);
	}

	@FXML
	void btnhome_click(ActionEvent event) {
		// The home button discards any search filter by reloading the full cached catalogue into
		// the list.
		lvapps.getItems().clear();
		lvapps.getItems().addAll(appcache);
		lblcontentheader.setText(btnhome.getText());
		contenttabpane.getSelectionModel().select(tabapps);
	}

	@FXML
	void btnreportbug_click(ActionEvent event) {
		lblcontentheader.setText(btnreportbug.getText());
		contenttabpane.getSelectionModel().select(tabreportbug);
	}
}
