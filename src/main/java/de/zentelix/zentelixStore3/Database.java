/*
 * Stores installed apps in a SQLite file at Main.DatabaseLocation, in one table that
 * preparedatabase creates. Each method opens its own connection, which try-with-resources closes.
 * Errors are printed rather than thrown, so callers get false, an empty object or an empty array
 * on failure. The read methods map columns to the JSON keys id, name, installlocation, version and
 * runson that AppRun reads.
 */
package de.zentelix.zentelixStore3;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.json.JSONArray;
import org.json.JSONObject;

public class Database {
    public static void preparedatabase() {
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:"+Main.DatabaseLocation)) {
            Statement statement = connection.createStatement();
            statement.setQueryTimeout(30);
            // The table's own id autoincrements separately from appid, and appid has no unique
            // constraint, so adding the same app twice gives two rows.
            statement.execute("CREATE TABLE IF NOT EXISTS 'installedapps' ('id' INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, 'appid' INTEGER, 'appname' TEXT, 'applocation' TEXT, 'appversion' TEXT, 'apprunson' TEXT)");

        } catch (Exception e) {
            System.err.println(e.getMessage());
        }
    }

    public static Boolean isAppInstalled(int appid){
        Boolean exists = false;
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:"+Main.DatabaseLocation)) {
            Statement statement = connection.createStatement();
            statement.setQueryTimeout(30);

            // SQLite applies the column's INTEGER affinity to the quoted literal, so '5' matches
            // appid 5; any matching row sets the flag.
            ResultSet rs = statement.executeQuery("SELECT * FROM installedapps WHERE appid = '" + appid + "'");
            while (rs.next()) {
                exists = true;
            }

        } catch (Exception e) {
            System.err.println(e.getMessage());
        }

        return exists;
    }

    /**
     * Gathers one app's row as JSON; an id with no row, or any error, leaves the returned object
     * empty.
     */
    public static JSONObject getAppInfo(int appid){
        JSONObject retobj = new JSONObject();
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:"+Main.DatabaseLocation)) {

            Statement statement = connection.createStatement();
            statement.setQueryTimeout(30);

            String sqlquery = "SELECT * FROM installedapps WHERE appid = '" + appid + "'";

            ResultSet rs = statement.executeQuery(sqlquery);
            // Each row overwrites the same keys, so with duplicate appid rows the last one
            // returned wins.
            while (rs.next()) {
                retobj.put("id", rs.getInt("appid"));
                retobj.put("name", rs.getString("appname"));
                retobj.put("installlocation", rs.getString("applocation"));
                retobj.put("version", rs.getString("appversion"));
                retobj.put("runson", rs.getString("apprunson"));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return retobj;
    }

    /**
     * Returns one JSON object per row, in the order SQLite yields them; the array is empty when
     * the table is empty or the query fails.
     */
    public static JSONArray getInstalledApps(){
        JSONArray retarr = new JSONArray();
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:"+Main.DatabaseLocation)) {

            Statement statement = connection.createStatement();
            statement.setQueryTimeout(30);

            String sqlquery = "SELECT * FROM installedapps";

            ResultSet rs = statement.executeQuery(sqlquery);
            while (rs.next()) {
                JSONObject retobj = new JSONObject();
                retobj.put("id", rs.getInt("appid"));
                retobj.put("name", rs.getString("appname"));
                retobj.put("installlocation", rs.getString("applocation"));
                retobj.put("version", rs.getString("appversion"));
                retobj.put("runson", rs.getString("apprunson"));
                retarr.put(retobj);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return retarr;
    }

    public static void addApp(int appid, String appname, String applocation, String appversion, String apprunson){
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:"+Main.DatabaseLocation)) {

            // Passing NULL for id lets AUTOINCREMENT assign it, while the other five values are
            // bound as parameters 1 to 5 in column order.
            String sqlquery = "INSERT INTO \"installedapps\" (\"id\",\"appid\",\"appname\",\"applocation\",\"appversion\", \"apprunson\") VALUES (NULL,?,?,?,?, ?)";

            PreparedStatement statement = connection.prepareStatement(sqlquery);
            statement.setQueryTimeout(30);
            statement.setInt(1, appid);
            statement.setString(2, appname);
            statement.setString(3, applocation);
            statement.setString(4, appversion);
            statement.setString(5, apprunson);

            statement.execute();

        } catch (Exception e) {
            System.err.println(e.getMessage());
        }
    }

    public static void removeApp(int appid){
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:"+Main.DatabaseLocation)) {

            Statement statement = connection.createStatement();
            statement.setQueryTimeout(30);

            // Deletes every row with this appid, duplicates included; an unknown id deletes
            // nothing and raises no error.
            String sqlquery = "DELETE FROM \"installedapps\" WHERE appid = '"+appid+"'";

            statement.execute(sqlquery);

        } catch (Exception e) {
            System.err.println(e.getMessage());
        }
    }
}
