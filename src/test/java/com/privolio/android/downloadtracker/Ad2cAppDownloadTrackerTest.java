/*
 * Tests Ad2cAppDownloadTracker under Robolectric: reading its postback URL, naming the active
 * network, and reporting an install over HTTPS. The install tests start a local TrackerServer and
 * make new HTTPS connections trust its certificate. They then deliver the referrer broadcast to
 * the receiver registered from the manifest and join the tracker's report thread before reading
 * the requests the server recorded. The int in the "isInitOnce" preferences shows whether a report
 * went through, and tearDown stops any server a test started.
 */
package com.privolio.android.downloadtracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.lang.reflect.Field;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.TrackerServer;

@RunWith(RobolectricTestRunner.class)
public class Ad2cAppDownloadTrackerTest {

    private static final String INSTALL_REFERRER = "com.android.vending.INSTALL_REFERRER";

    private Application app;
    private TrackerServer server;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Set before every test, so both the operator-name test and the postback's operator
        // parameter expect "TestOperator".
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperatorName("TestOperator");
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void loadXmlReadsThePostbackUrlOfTheShippedSettings() {
        assertEquals("https://127.0.0.1:8480/campaign/app/dl_android.php?ad2cid=48@ad2c@",
                new Ad2cAppDownloadTracker().loadXML(app));
    }

    @Test
    public void networkTypeFollowsTheActiveNetwork() {
        assertEquals("WIFI", networkTypeOn(ConnectivityManager.TYPE_WIFI, 0));
        assertEquals("2G", networkTypeOn(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE));
        assertEquals("3G", networkTypeOn(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_HSPAP));
        assertEquals("LTE", networkTypeOn(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE));
        // With no active network at all, getNetworkType falls back to "UNKNOWN".
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals("UNKNOWN", Ad2cAppDownloadTracker.getNetworkType(app));
    }

    @Test
    public void operatorNameIsTheTelephonyOperator() {
        assertEquals("TestOperator", Ad2cAppDownloadTracker.getOperatorName(app));
    }

    @Test
    public void googlePlayBroadcastReportsTheInstallOnce() throws Exception {
        startServer();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "abc");
        // Makes the postback's last parameter networktype=LTE, as asserted below.
        networkTypeOn(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);

        broadcast(new Intent(INSTALL_REFERRER).putExtra("referrer", "utm_source=test"));

        // The server keeps requests in arrival order, so index 0 is the request to the root path
        // and index 1 is the postback with the referrer appended after the shipped URL.
        List<String> requests = server.requests();
        assertEquals(2, requests.size());
        assertEquals("/", requests.get(0));
        String postback = requests.get(1);
        assertTrue(postback, postback.startsWith("/campaign/app/dl_android.php?ad2cid=48@ad2c@&utm_source=test&"));
        assertTrue(postback, postback.contains("&packagename=com.SOLVANO.revotron&"));
        assertTrue(postback, postback.contains("&odin=a9993e364706816aba3e25717850c26c9cd0d89d&"));
        assertTrue(postback, postback.endsWith("&operator=TestOperator&networktype=LTE"));
        assertEquals(1, initOnce());

        // After a successful report, a second broadcast adds no request, so the count stays at 2.
        broadcast(new Intent(INSTALL_REFERRER).putExtra("referrer", "utm_source=again"));
        assertEquals(2, server.requests().size());
    }

    @Test
    public void thirdPartyStoreReportsItsAppstore() throws Exception {
        startServer();
        Ad2cAppDownloadTracker tracker = new Ad2cAppDownloadTracker();

        // Called directly rather than through a broadcast, so the test waits on this tracker
        // instance instead of a manifest-registered one.
        tracker.thirdPartyAppStoresNotifyInstall(app, new Intent(), true);
        await(tracker);

        assertEquals(2, server.requests().size());
        assertTrue(server.requests().get(1).contains("&appstore=NAME_OF_APPSTORE_TO_BE_SET&"));
        assertEquals(1, initOnce());
    }

    @Test
    public void unreachableServerLeavesTheInstallToReport() throws Exception {
        // No server is listening yet, so this report fails and the flag stays 0, which lets the
        // next broadcast report again.
        broadcast(new Intent(INSTALL_REFERRER).putExtra("referrer", "utm_source=test"));
        assertEquals(0, initOnce());

        startServer();
        broadcast(new Intent(INSTALL_REFERRER).putExtra("referrer", "utm_source=test"));
        assertEquals(2, server.requests().size());
        assertEquals(1, initOnce());
    }

    /** Starts the stand-in and has HTTPS connections trust its certificate. */
    private void startServer() throws Exception {
        server = new TrackerServer(TrackerServer.DEFAULT_PORT).start();
        // Only HTTPS connections opened after this call use the factory, so it must run before any
        // broadcast.
        HttpsURLConnection.setDefaultSSLSocketFactory(server.sslContext().getSocketFactory());
    }

    private String networkTypeOn(int type, int subtype) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subtype,
                true, NetworkInfo.State.CONNECTED);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
        return Ad2cAppDownloadTracker.getNetworkType(app);
    }

    /** Sends the broadcast as Android does and waits for the receiver's report thread. */
    private void broadcast(Intent intent) throws Exception {
        app.sendBroadcast(intent);
        // Idling the main looper delivers the broadcast on the main thread, where the receiver
        // starts its report thread.
        shadowOf(Looper.getMainLooper()).idle();
        // Finds the registered tracker instance so its own thread can be joined, and fails if the
        // manifest registers none.
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            BroadcastReceiver receiver = wrapper.getBroadcastReceiver();
            if (receiver instanceof Ad2cAppDownloadTracker) {
                await((Ad2cAppDownloadTracker) receiver);
                return;
            }
        }
        throw new AssertionError("no Ad2cAppDownloadTracker registered from the manifest");
    }

    private static void await(Ad2cAppDownloadTracker tracker) throws Exception {
        // Reads the private thread field; null means no report thread was started and there is
        // nothing to wait for.
        Field field = Ad2cAppDownloadTracker.class.getDeclaredField("backGroundProcess");
        field.setAccessible(true);
        Thread thread = (Thread) field.get(tracker);
        if (thread != null) {
            // Waits up to 20 seconds; a thread still alive after that fails the test instead of
            // hanging it.
            thread.join(20000);
            assertFalse("report thread still running", thread.isAlive());
        }
    }

    private int initOnce() {
        // Returns 0 when the key was never written, meaning no install has been reported.
        return app.getSharedPreferences("isInitOnce", Context.MODE_PRIVATE).getInt("isInitOnce", 0);
    }
}
