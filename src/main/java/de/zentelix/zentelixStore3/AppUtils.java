/*
 * Starts an installed app from the database record for its id. When the install folder has an
 * app.ini, the command is built from its Application section. That command is the running JVM's
 * launcher plus -jar when the record's runson is java8, then the File entry, then Args. The
 * process starts with the install folder as its working directory and is not awaited. Without
 * app.ini, the folder is opened instead.
 */
package de.zentelix.zentelixStore3;

import de.zentelix.simpleutils.OperatingSystem;
import de.zentelix.simpleutils.PathUtils;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;

import org.ini4j.Ini;
import org.json.JSONObject;

public class AppUtils {

    public static void AppRun(int id) throws IOException {
        // An id with no row yields an empty object, so the getString calls below throw a
        // JSONException.
        JSONObject appinfo = Database.getAppInfo(id);
        String applocation = appinfo.getString("installlocation");
        String appplatform = appinfo.getString("runson");

        File iniFile = new File(applocation+File.separator+"app.ini");

        if(iniFile.exists()){
            LinkedList<String> exec = new LinkedList<>();

            Ini ini = new Ini(iniFile);
            String apprunname = ini.get("Application", "File");

            //Run java process
            if(appplatform.equals("java8")){
                String JAVA_HOME = System.getProperty("java.home");
                String JAVA_HOME_bindir = JAVA_HOME+File.separator+"bin";
                String JAVA_HOME_binfile = "";

                if (OperatingSystem.getOS() == OperatingSystem.OS.WINDOWS) {
                    JAVA_HOME_binfile = JAVA_HOME_bindir + File.separator + "javaw.exe";
                }
                if (OperatingSystem.getOS() != OperatingSystem.OS.WINDOWS) {
                    JAVA_HOME_binfile = JAVA_HOME_bindir + File.separator + "java";
                }

                exec.add(JAVA_HOME_binfile);
                exec.add("-jar");
            }

            //Run native processes given by configuration file
            exec.add(applocation+File.separator+apprunname);

            //Parameters
            try{
                String apprunparams = ini.get("Application", "Args");
                if(apprunparams != null){
                    // The whole Args value is one list element, so ProcessBuilder passes it as a
                    // single argument even if it contains spaces.
                    exec.add(apprunparams);
                }
            }catch (Exception e){

            }

            ProcessBuilder p = new ProcessBuilder();
            p.command(exec);
            p.directory(new File(applocation));
            p.start();
        }else{
            PathUtils.openFileLocation(new File(applocation));
        }
    }
}
