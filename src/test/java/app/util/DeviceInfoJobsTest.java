package app.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.net.InetAddress;
import java.net.NetworkInterface;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowWebSettings;
import org.robolectric.shadows.ShadowWifiInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoJobsTest {

    private Activity activity;
    private ShadowTelephonyManager telephony;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        telephony = shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE));
    }

    @Test
    public void collectDeviceInfoGathersStoredIdsAndDeviceDetails() throws Exception {
        storeIds("{\"oaid\":\"oa-1\",\"aaid\":\"aa-1\",\"vaid\":\"va-1\"}");
        grant(Manifest.permission.READ_PHONE_STATE);
        telephony.setImei("356938035643809");
        connect(ConnectivityManager.TYPE_WIFI, 0, null);
        JSONObject info = DeviceUtils.collectDeviceInfo(activity);
        assertEquals("oa-1", info.getString("oaid"));
        assertEquals("aa-1", info.getString("aaid"));
        assertEquals("va-1", info.getString("vaid"));
        assertEquals(Build.MODEL, info.getString("model"));
        assertEquals(Build.MANUFACTURER, info.getString("manufacturer"));
        assertEquals(DeviceUtils.getUserAgent(activity), info.getString("ua"));
        assertEquals("356938035643809", info.getString("imei"));
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        assertEquals(metrics.widthPixels, info.getInt("width"));
        assertEquals(metrics.heightPixels, info.getInt("height"));
        assertEquals(metrics.densityDpi, info.getInt("dpi"));
        assertEquals(1, info.getInt("network"));
    }

    @Test
    public void collectDeviceInfoKeepsWhatItReadOfWithheldOrIncompleteIds() throws Exception {
        storeIds("{\"oaid\":\"00000000-0000\",\"aaid\":\"aa-2\",\"vaid\":\"va-2\"}");
        JSONObject info = DeviceUtils.collectDeviceInfo(activity);
        assertEquals("00000000-0000", info.getString("oaid"));
        assertEquals("aa-2", info.getString("aaid"));

        storeIds("{\"oaid\":\"oa-3\",\"vaid\":\"va-3\"}");
        info = DeviceUtils.collectDeviceInfo(activity);
        assertEquals("oa-3", info.getString("oaid"));
        assertEquals("", info.getString("aaid"));
        assertEquals("", info.getString("vaid"));
    }

    @Test
    public void networkTypeCodes() {
        setActive(null);
        assertEquals(-1, (int) DeviceUtils.getNetworkType(activity));
        connect(ConnectivityManager.TYPE_WIFI, 0, null);
        assertEquals(1, (int) DeviceUtils.getNetworkType(activity));
        connect(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, "LTE");
        assertEquals(4, (int) DeviceUtils.getNetworkType(activity));
        connect(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UNKNOWN, "WCDMA");
        assertEquals(3, (int) DeviceUtils.getNetworkType(activity));
        connect(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UNKNOWN, "other");
        assertEquals(0, (int) DeviceUtils.getNetworkType(activity));
    }

    @Test
    public void ipAddressOnWifiAndWithoutConnection() throws Exception {
        grant(Manifest.permission.ACCESS_WIFI_STATE);
        setActive(null);
        assertEquals("", DeviceUtils.getIpAddress2(activity));
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setInetAddress(InetAddress.getByName("192.168.1.23"));
        shadowOf((WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
        connect(ConnectivityManager.TYPE_WIFI, 0, null);
        assertEquals("192.168.1.23", DeviceUtils.getIpAddress2(activity));
    }

    @Test
    public void userAgentEscapesNonPrintableAscii() {
        ShadowWebSettings.setDefaultUserAgent("Agent/1 \u00e9\n");
        assertEquals("Agent/1 \\u00e9\\u000a", DeviceUtils.getUserAgent(activity));
    }

    @Test
    public void imeiFallsBackToDeviceIdOnlyWithPermission() {
        telephony.setImei("000000000000000");
        telephony.setDeviceId("device-1");
        assertEquals("000000000000000", DeviceUtils.getImei(activity));
        grant(Manifest.permission.READ_PHONE_STATE);
        assertEquals("device-1", DeviceUtils.getImei(activity));
        telephony.setImei("356938035643809");
        assertEquals("356938035643809", DeviceUtils.getImei(activity));
    }

    @Test
    public void macAddressOfEth1OrWlan0ElseFallback() throws Exception {
        String mac = DeviceUtils.getMacAddress();
        if (NetworkInterface.getByName("eth1") == null && NetworkInterface.getByName("wlan0") == null) {
            assertEquals("02:00:00:00:00:02", mac);
        } else {
            assertTrue(mac, mac.matches("([0-9A-F]{2}:)*[0-9A-F]{2}"));
        }
    }

    private void storeIds(String json) {
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("oaid", json).commit();
    }

    private void grant(String permission) {
        shadowOf(activity.getApplication()).grantPermissions(permission);
    }

    private void connect(int type, int subtype, String subtypeName) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subtype, true, NetworkInfo.State.CONNECTED);
        info.setSubtype(subtype, subtypeName);
        setActive(info);
    }

    private void setActive(NetworkInfo info) {
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
    }
}
