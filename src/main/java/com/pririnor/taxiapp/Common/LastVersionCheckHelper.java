package com.pririnor.taxiapp.Common;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.NoSuchElementException;
import java.util.Scanner;

public class LastVersionCheckHelper {
    /**
     * System property with the version server's address; it defaults to a server on this machine.
     */
    public static final String VERSION_SERVER_PROPERTY = "taxiapp.versionServer";
    private static final String DEFAULT_VERSION_SERVER = "http://localhost:8642";
    /**
     * The timeout applies separately to connecting and to each wait for data, so one call can
     * block for longer than five seconds.
     */
    private static final int TIMEOUT_MILLIS = 5000;

    /**
     * Asks the version server whether a version newer than pVersionCode exists for pPackageName.
     * Returns its title, message, update button and later button texts when it does, and an empty
     * array when it does not or when the server can't be reached or answers badly.
     */
    public static String[] verifyAppNeedToUpdate(final String pPackageName, final String pVersionCode) {
        // The property is read on every call, so the address can change between checks.
        String server = System.getProperty(VERSION_SERVER_PROPERTY, DEFAULT_VERSION_SERVER);
        try {
            // Both arguments must be non-null. A malformed address raises MalformedURLException,
            // which is an IOException and so yields the empty array.
            URL url = new URL(server + "/version?package=" + URLEncoder.encode(pPackageName, "UTF-8")
                    + "&versionCode=" + URLEncoder.encode(pVersionCode, "UTF-8"));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // An HTTP error status makes getInputStream throw IOException. On the main thread
            // Android throws NetworkOnMainThreadException instead, and it is not among the caught
            // exceptions.
            try (InputStream input = connection.getInputStream()) {
                // "\\A" makes the whole body a single token; an empty body throws
                // NoSuchElementException.
                JSONObject answer = new JSONObject(new Scanner(input, "UTF-8").useDelimiter("\\A").next());
                if (answer.getBoolean("update")) {
                    // All four keys must be present. Otherwise the JSONException turns an
                    // available update into the empty array.
                    return new String[]{answer.getString("title"), answer.getString("message"),
                            answer.getString("update_button"), answer.getString("later_button")};
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException | JSONException | NoSuchElementException exception) {
            Log.w("LastVersionCheckHelper", "Version check failed", exception);
        }
        return new String[0];
    }
}
