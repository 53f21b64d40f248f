/*
 * Reports an app install to a remote tracking endpoint at most once per confirmed success. When a
 * broadcast arrives, or thirdPartyAppStoresNotifyInstall is called, onReceive reads the postback
 * URL and a probe server address from the bundled url_downloadtracker.xml asset and takes the
 * referrer from the intent. Unless a prior report was confirmed, it then starts a background
 * thread. That thread probes serverUrl with a GET, then appends the referrer, package name, device
 * id, hashed Android id, operator and network type to the postback URL and requests it. A 200
 * reply stores isInitOnce=1 in private SharedPreferences, which stops later calls from reporting
 * again.
 */
package com.privolio.android.downloadtracker;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Fields are per-instance state that loadXML and the worker thread overwrite during a single
 * onReceive call; serverUrl keeps its initial value only when the asset has no server tag.
 */
@SuppressLint("DefaultLocale")
public class Ad2cAppDownloadTracker extends BroadcastReceiver {

    /**
     * Replaced in onReceive by the result of loadXML, so this initial value matters only as the
     * same default restored when that result is null or empty.
     */
    private String postBackUrl = "https://tracker.example/campaign/app/dl_android.php?ad2cid=48@ad2c@";
    /**
     * Reachability probe address checked before the postback; parseXML overwrites it with the text
     * of a server tag if the asset has one.
     */
    private String serverUrl = "https://203.0.113.10";
    private Thread backGroundProcess;
    /**
     * Reused in sequence, first for the probe and then for the postback request.
     */
    private HttpURLConnection connection;
    private SharedPreferences preferences;
    /**
     * Goes into the placeholder referrer appstore=NAME_OF_APPSTORE_TO_BE_SET when the intent
     * carries no referrer extra.
     */
    private String appstore3rdParty = "NAME_OF_APPSTORE_TO_BE_SET";
    private boolean isGooglePlaystore = true;

    /**
     * Entry point for installs not delivered as a broadcast: it stores the inverted flag and then
     * runs the same flow as onReceive, so the once-only check and the background report apply
     * equally.
     */
    public void thirdPartyAppStoresNotifyInstall(Context context, Intent intent, boolean isThirdPartyAppStore) {
        isGooglePlaystore = !isThirdPartyAppStore;
        onReceive(context, intent);
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        // loadXML returns null when the asset cannot be opened or parsed, and parseXML returns an
        // empty string when there is no android tag; both cases fall back to the default below.
        postBackUrl = loadXML(context);
        if (postBackUrl == null || postBackUrl.isEmpty()) {
            postBackUrl = "https://tracker.example/campaign/app/dl_android.php?ad2cid=48@ad2c@";
        }
        Log.v("AD2CTRACKER", "Inside Ad2cAppDownloadTracker.onReceive");

        Log.e("AD2CTRACKER", "intent  :" + intent.getDataString());
        String referrer;
        try {
            // The referrer is later appended verbatim after '&', so an extra such as utm_source=x
            // ends up as ...&utm_source=x in the query.
            if (intent.hasExtra("referrer")) {
                referrer = intent.getStringExtra("referrer");
                Log.e("AD2CTRACKER", "has referrer:" + referrer);
            } else {
                Log.e("AD2CTRACKER", "Don't has referrer");
                referrer = "appstore=" + appstore3rdParty;
            }
        } catch (Exception e) {
            Log.e("AD2CTRACKER", "Error: Unable to get Referrer from GooglePlayStore");
            referrer = "appstore=" + appstore3rdParty;
        }
        Log.v("AD2CTRACKER", "Referrer Found - " + referrer);
        // The same preference file is reopened inside the worker thread before it writes the flag.
        preferences = context.getSharedPreferences("isInitOnce", Context.MODE_PRIVATE);
        // The install is reported until the server has confirmed it once
        int isInitOnce = preferences.getInt("isInitOnce", 0);
        // Any value other than 1, including the default 0 when the key is absent, triggers a
        // report. A failed or non-200 attempt leaves the flag unset, so the next call retries.
        if (isInitOnce != 1) {
            // Copied into a final local because the anonymous Runnable can only capture
            // effectively final variables, and referrer is assigned in several branches.
            final String referrertmp = referrer;
            // Network calls run on a new thread because onReceive runs on the main thread, where
            // Android rejects network I/O.
            backGroundProcess = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // This GET to serverUrl is only a reachability check; the postback is sent
                        // only if it answers 200.
                        URL turl = new URL(serverUrl);
                        connection = (HttpURLConnection) turl.openConnection();
                        connection.setRequestMethod("GET");
                        connection.setConnectTimeout(10000);
                        connection.connect();
                        Log.v("AD2CTRACKER", "connection.getResponseCode()" + connection.getResponseCode());
                        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                            connection.disconnect();
                            Log.e("AD2CTRACKER", "Error: Server not reachable");
                        } else {
                            connection.disconnect();
                            String IMEI = IMEI(context);
                            String ODIN = ODIN(context);
                            String packagename = context.getApplicationContext().getPackageName();
                            // Appends to the field itself, so the base URL must already contain a
                            // '?'. Only the operator name is URL-encoded; the other values are
                            // appended as they are.
                            postBackUrl += "&" + referrertmp + "&packagename=" + packagename + "&imei="
                                    + IMEI + "&odin=" + ODIN + "&operator=" + URLEncoder.encode(getOperatorName(context), "UTF-8") + "&networktype=" + getNetworkType(context);
                            try {
                                Log.v("AD2CTRACKER", "Execute the ConfirmDownloadInstall URL => " + postBackUrl);
                                URL durl = new URL(postBackUrl);
                                connection = (HttpURLConnection) durl.openConnection();
                                connection.setRequestMethod("GET");
                                connection.setConnectTimeout(10000);
                                connection.connect();
                                Log.v("AD2CTRACKER", "connection.getResponseCode()" + connection.getResponseCode());
                                // Only a 200 reply marks the install as reported; commit writes
                                // synchronously, which is acceptable here on the worker thread.
                                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                                    preferences = context.getSharedPreferences("isInitOnce", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = preferences.edit();
                                    editor.putInt("isInitOnce", 1);
                                    editor.commit();
                                }
                                connection.disconnect();
                            } catch (Exception e) {
                                Log.e("AD2CTRACKER", "Error: Unable to Execute Confirm Download Install on " + postBackUrl);
                                e.printStackTrace();
                            }
                        }
                    } catch (Exception e) {
                        Log.e("AD2CTRACKER", "Error: Server not reachable");
                        e.printStackTrace();
                    }
                }
            });
            backGroundProcess.start();

        }
    }

    /**
     * Returns the telephony device id, or the string 0 when it is null or the call throws, for
     * example a SecurityException when phone-state permission is missing.
     */
    private String IMEI(Context context) {
        String device_id = "0";
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            device_id = telephonyManager.getDeviceId();
            if (device_id == null) {
                device_id = "0";
                Log.e("AD2CTRACKER", "Error: Unable to Generate IMEI/Device Id - null");
            }
        } catch (Exception e) {
            Log.e("AD2CTRACKER", "Error: Unable to Generate IMEI/Device Id");
            e.printStackTrace();
        }
        Log.v("AD2CTRACKER", "IMEI/Device Id = " + device_id);
        return device_id;
    }

    /**
     * Hashes the Android id with SHA-1 into 40 lowercase hex characters, reading Settings.System
     * only when Settings.Secure returns null; any exception while hashing yields the string 0.
     */
    private String ODIN(Context context) {
        String ODIN_SSH = "0";
        String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (android_id == null)
            android_id = Settings.System.getString(context.getApplicationContext().getContentResolver(), "ANDROID_ID");
        Log.v("AD2CTRACKER", "Android Id = " + android_id);
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(android_id.getBytes());
            byte byteData[] = md.digest();
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < byteData.length; i++) {
                // Adding 0x100 forces three hex digits, so substring(1) keeps a zero-padded pair.
                // For example, byte 0x05 gives 261, which is 105 in hex and becomes 05; byte -1
                // masks to 255, plus 256 is 511, which is 1ff and becomes ff.
                sb.append(Integer.toString((byteData[i] & 0xff) + 0x100, 16).substring(1));
            }
            ODIN_SSH = sb.toString();
        } catch (Exception e) {
            Log.e("AD2CTRACKER", "Error: Unable to Generate ODIN_SSH");
            e.printStackTrace();
        }
        return ODIN_SSH;
    }

    /**
     * Returns the carrier name from TelephonyManager; onReceive URL-encodes it so spaces and
     * symbols survive in the query.
     */
    public static String getOperatorName(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return manager.getNetworkOperatorName();
    }

    /**
     * Maps the active network to WIFI, 2G, 3G or LTE. It stays UNKNOWN when there is no connected
     * or connecting network, for types other than Wi-Fi and mobile, and for mobile subtypes not
     * listed below.
     */
    public static String getNetworkType(Context context) {
        String network_type = "UNKNOWN";
        ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni != null && ni.isConnectedOrConnecting()) {
            if (ni.getType() == ConnectivityManager.TYPE_WIFI) {
                network_type = "WIFI";
            } else if (ni.getType() == ConnectivityManager.TYPE_MOBILE) {
                int network = ni.getSubtype();
                switch (network) {
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        network_type = "2G";
                        break;
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                        network_type = "3G";
                        break;
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        network_type = "LTE";
                        break;
                    default:
                        break;
                }
            }
        }

        return network_type;
    }

    /**
     * Opens the asset url_downloadtracker.xml and passes a pull parser to parseXML;
     * try-with-resources closes the stream. On a parse or IO failure it returns null, and
     * serverUrl keeps whatever it held.
     */
    public String loadXML(Context context) {
        String xmlData = null;
        try (InputStream in_s = context.getAssets().open("url_downloadtracker.xml")) {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser xpp = factory.newPullParser();
            // With namespaces off, getName returns the raw tag name, so the comparisons below see
            // any prefix as part of the name.
            xpp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            xpp.setInput(in_s, null);
            xmlData = parseXML(xpp);

        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return xmlData;
    }

    /**
     * Walks every event to the end of the document. Tag names are lowercased, so Android and
     * android both match. The text of the last android tag is returned, and each server tag
     * overwrites serverUrl. With no android tag, the result is an empty string.
     */
    private String parseXML(XmlPullParser parser) throws XmlPullParserException, IOException {
        String url = "";
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {

                case XmlPullParser.START_TAG:
                    String tag = parser.getName().toLowerCase();

                    if ("android".equals(tag)) {
                        // nextText consumes the element's text and leaves the parser on its end
                        // tag, so the next call to next continues after the element.
                        url = parser.nextText();
                    } else if ("server".equals(tag)) {
                        serverUrl = parser.nextText();
                    }
                    break;
            }

            eventType = parser.next();

        }
        Log.d("AD2CTRACKER", "andorid url:" + url);
        return url;
    }
}
