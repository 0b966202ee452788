/*
 * Static helpers that serve a loader and build a device profile. The helpers pick a cache
 * directory, build task executors, and copy streams while checking for cancellation and reporting
 * progress. collectDeviceInfo calls the getters below and puts advertising ids, hardware and
 * telephony identifiers, screen metrics, the IP address and a network class into one JSONObject.
 * No state is shared. Every method is static, and most of them catch Throwable, log it through
 * AdUtils.logger and fall back to an empty string or -1. copyStream depends on isLoadIncomplete,
 * which treats any non-null listener as a LoadTask.
 */
package app.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.webkit.WebSettings;

import app.lib.loader.core.LoadTask;
import app.lib.loader.core.PriorityThreadFactory;
import app.lib.loader.core.ProgressUpdateTask;
import app.lib.loader.core.display.SimpleDisplayer;
import app.lib.loader.core.queue.ProcessingOrder;
import app.lib.loader.core.queue.deque.LifoBlockingDeque;
import app.lib.loader.utils.CopyListener;
import app.lib.loader.utils.LoaderLog;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONObject;
import org.json.JSONTokener;

import static android.content.Context.CONNECTIVITY_SERVICE;
import static android.content.Context.TELEPHONY_SERVICE;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static java.util.concurrent.TimeUnit.MILLISECONDS;

final public class DeviceUtils {

    /**
     * Returns <external storage>/Android/data/<package>/cache only when preferExternal is set,
     * storage is mounted and WRITE_EXTERNAL_STORAGE is granted. Otherwise it returns
     * context.getCacheDir(). If that gives null, it builds a path under /data/data. The method
     * never returns null.
     */
    public static File getCacheDirectory(Context context, boolean preferExternal) {
        File appCacheDir = null;
        String externalStorageState;
        // Reading the storage state can throw on some platforms. Both errors turn into an empty
        // state, so isMounted becomes false and the external branch is skipped.
        try {
            externalStorageState = Environment.getExternalStorageState();
        } catch (NullPointerException e) {
            externalStorageState = "";
        } catch (IncompatibleClassChangeError e) {
            externalStorageState = "";
        }

        boolean isMounted = Environment.MEDIA_MOUNTED.equals(externalStorageState);
        boolean hasExternalStoragePermission = context.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
        if (preferExternal && isMounted && hasExternalStoragePermission) {
            File externalCacheDir = new File(
                    new File(new File(Environment.getExternalStorageDirectory(), "Android"), "data"),
                    context.getPackageName());
            File cacheDir = new File(externalCacheDir, "cache");
            if (!cacheDir.exists()) {
                // When mkdirs fails, appCacheDir stays null, so control falls through to the
                // internal cache directory.
                if (!cacheDir.mkdirs()) {
                    LoaderLog.warn("Unable to create external cache directory");
                } else {
                    try {
                        // The .nomedia marker is written only when the directory has just been
                        // created. If writing it fails, the failure is logged and the directory is
                        // still used.
                        new File(cacheDir, ".nomedia").createNewFile();
                    } catch (IOException e) {
                        LoaderLog.log(Log.INFO, null, "Can't create \".nomedia\" file in application external cache directory");
                    }
                    appCacheDir = cacheDir;
                }
            } else {
                appCacheDir = cacheDir;
            }
        }

        if (appCacheDir == null) {
            appCacheDir = context.getCacheDir();
        }
        if (appCacheDir == null) {
            // This is the last-resort path. The File is returned without checking that it exists
            // or creating it.
            String cacheDirPath = "/data/data/" + context.getPackageName() + "/cache/";
            LoaderLog.warn("Can't define system cache directory! '%s' will be used.", cacheDirPath);
            appCacheDir = new File(cacheDirPath);
        }
        return appCacheDir;
    }

    /**
     * Tries the eth1 interface, then wlan0. If neither exists, it returns a fixed placeholder
     * string. The hardware address bytes become uppercase hex pairs joined by colons, so bytes
     * 0x0A, 0xFF give "0A:FF". A null address makes the loop throw; that is caught and logged, and
     * the method returns "".
     */
    public static String getMacAddress() {
        String macAddress = "";
        try {
            StringBuffer buf = new StringBuffer();
            NetworkInterface network = NetworkInterface.getByName("eth1");
            if (network == null)
                network = NetworkInterface.getByName("wlan0");
            if (network == null) {
                return "02:00:00:00:00:02";
            }
            byte[] mac = network.getHardwareAddress();
            for (byte aMac : mac)
                buf.append(String.format("%02X:", aMac));
            // Removes the trailing colon left by the last "%02X:" append.
            if (buf.length() > 0)
                buf.deleteCharAt(buf.length() - 1);
            macAddress = buf.toString();
        } catch (Throwable e) {
            AdUtils.logger.log(e);
        }
        return macAddress;
    }

    /**
     * The pool has a fixed size: core and maximum are both poolSize, so the zero keep-alive never
     * retires a thread. With LIFO the LifoBlockingDeque is used so that newer queued tasks are
     * served first. Any other order uses an unbounded FIFO LinkedBlockingQueue.
     * PriorityThreadFactory gives each thread threadPriority and the "uil-pool-" name prefix.
     */
    public static Executor createTaskExecutor(int poolSize, int threadPriority, ProcessingOrder tasksProcessingType) {
        boolean lifo = tasksProcessingType == ProcessingOrder.LIFO;
        BlockingQueue<Runnable> taskQueue = lifo ? new LifoBlockingDeque<>() : new LinkedBlockingQueue<Runnable>();
        return new ThreadPoolExecutor(poolSize, poolSize, 0L, MILLISECONDS, taskQueue, new PriorityThreadFactory(threadPriority, "uil-pool-"));
    }

    /**
     * Fills the keys in a fixed order. If a later step throws, the outer catch stops the filling
     * and the partly filled object is still returned. This call can block its thread for up to 1.5
     * seconds while it waits for the oaid.
     */
    public static JSONObject collectDeviceInfo(Activity cxt) {
        JSONObject deviceInfo = new JSONObject();
        try {
            String oaid = "";
            String aaid = "";
            String vaid = "";
            // up to three attempts, waiting half a second after each one that gives no valid oaid
            for (int i = 3; i-- > 0; ) {
                // The loop runs with i equal to 2, 1 and 0, which gives three reads. The read
                // result must pass isValidId before it is parsed as JSON. If parsing fails
                // partway, the fields already assigned keep their values from that attempt.
                String ids = AdUtils.readId(cxt, "oaid");
                if (AdUtils.isValidId(ids)) {
                    try {
                        JSONObject json = new JSONObject(new JSONTokener(ids));
                        oaid = json.getString("oaid");
                        aaid = json.getString("aaid");
                        vaid = json.getString("vaid");
                        // The loop only stops early for a valid oaid. An attempt that yields aaid
                        // and vaid but a bad oaid still sleeps and retries.
                        if (AdUtils.isValidId(oaid)) break;
                    } catch (Throwable e) {
                        AdUtils.logger.log(e);
                    }
                }
                try {
                    // The sleep also follows the third failed attempt, so the worst case is three
                    // 500 ms waits.
                    Thread.sleep(500);
                } catch (Throwable e) {
                    AdUtils.logger.log(e);
                }
            }

            deviceInfo.put("oaid", oaid);
            deviceInfo.put("vaid", vaid);
            deviceInfo.put("aaid", aaid);
            deviceInfo.put("model", Build.MODEL);
            deviceInfo.put("manufacturer", Build.MANUFACTURER);
            deviceInfo.put("ip", getIpAddress2(cxt));
            deviceInfo.put("ua", getUserAgent(cxt));
            deviceInfo.put("imei", getImei(cxt));

            String imsi = "";
            try {
                // The IMSI is requested only when READ_PHONE_STATE is granted. Without it, "imsi"
                // stays "".
                TelephonyManager tm = (TelephonyManager) cxt.getApplicationContext().getSystemService(TELEPHONY_SERVICE);
                if (PERMISSION_GRANTED == ActivityCompat.checkSelfPermission(cxt, Manifest.permission.READ_PHONE_STATE)) {
                    imsi = tm.getSubscriberId();
                }
            } catch (Throwable e) {
                AdUtils.logger.log(e);
            }
            deviceInfo.put("imsi", imsi);
            deviceInfo.put("mac", getMacAddress());
            // Width, height and density come from the current display metrics, in pixels and dots
            // per inch.
            deviceInfo.put("width", cxt.getResources().getDisplayMetrics().widthPixels);
            deviceInfo.put("height", cxt.getResources().getDisplayMetrics().heightPixels);
            deviceInfo.put("dpi", cxt.getResources().getDisplayMetrics().densityDpi);

            String carrier = "";
            try {
                // The SIM operator is read without a permission check. Any failure leaves
                // "carrier" as "".
                TelephonyManager tm = (TelephonyManager) cxt.getSystemService(TELEPHONY_SERVICE);
                carrier = tm.getSimOperator();
            } catch (Throwable e) {
                AdUtils.logger.log(e);
            }
            deviceInfo.put("carrier", carrier);
            deviceInfo.put("network", getNetworkType(cxt));
        } catch (Throwable e) {
            AdUtils.logger.log(e);
        }
        return deviceInfo;
    }

    /**
     * A null argument is ignored, and any Exception thrown by close is discarded.
     */
    public static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns true when the caller should abort the copy. A null task never aborts, and a non-null
     * task must be a LoadTask or the cast throws. An uninterruptible task always continues. A live
     * task (not interrupted, not stale) continues and, when it has a progressListener, posts a
     * ProgressUpdateTask through LoadTask.runTask.
     */
    public static boolean isLoadIncomplete(CopyListener task, int loaded, int totalSize) {
        if (task != null) {
            LoadTask loadTask = (LoadTask) task;
            boolean shouldContinue;
            if (loadTask.uninterruptible) {
                shouldContinue = true;
            } else if (!loadTask.isInterrupted() && !loadTask.isStale()) {
                if (loadTask.progressListener != null) {
                    LoadTask.runTask(new ProgressUpdateTask(loadTask, loaded, totalSize), false, loadTask.handler, loadTask.dispatcher);
                }
                shouldContinue = true;
            } else {
                shouldContinue = false;
            }
            // a cancelled load only stops while less than 75% has been copied
            if (!shouldContinue && loaded * 100 / totalSize < 75) {
                return true;
            }
        }
        return false;
    }

    /**
     * Neither stream is closed here. The method returns true after end of input and a flush. It
     * returns false when isLoadIncomplete asks to stop, and in that case the output is not
     * flushed.
     */
    public static boolean copyStream(InputStream is, OutputStream os, CopyListener task, int bufferSize) throws IOException {
        int current = 0;
        // available() is only an estimate. When it gives 0 or less, the total is taken as 500 KiB
        // (512000 bytes). current may pass the total, which only pushes the percentage above 100.
        int total = is.available();
        if (total <= 0) {
            total = 500 * 1024;
        }

        byte[] bytes = new byte[bufferSize];

        // This check runs before any read, so a task already cancelled returns false without
        // consuming input.
        if (isLoadIncomplete(task, current, total)) {
            return false;
        }

        int count;
        while ((count = is.read(bytes, 0, bufferSize)) != -1) {
            os.write(bytes, 0, count);
            current += count;
            if (isLoadIncomplete(task, current, total)) {
                return false;
            }
        }

        os.flush();
        return true;
    }

    /**
     * On API 17 and above, WebSettings.getDefaultUserAgent is used, and the http.agent system
     * property is the fallback if it throws. Older APIs use the property directly. A null result
     * becomes "".
     */
    public static String getUserAgent(Activity cxt) {
        String ua = "";
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                try {
                    ua = WebSettings.getDefaultUserAgent(cxt);
                } catch (Throwable e) {
                    AdUtils.logger.log(e);
                    ua = System.getProperty("http.agent");
                }
            } else {
                ua = System.getProperty("http.agent");
            }
            if (ua == null) return "";

            // escape everything outside printable ASCII
            StringBuilder buf = new StringBuilder();
            for (int i = 0, length = ua.length(); i < length; i++) {
                char c = ua.charAt(i);
                if (c <= 31 || c >= 127) {
                    buf.append(String.format("\\u%04x", (int) c));
                } else {
                    buf.append(c);
                }
            }
            ua = buf.toString();
        } catch (Throwable e) {
            AdUtils.logger.log(e);
        }
        return ua;
    }

    public static Executor createCachedExecutor() {
        // Threads are created on demand with no upper limit, each at normal priority.
        return Executors.newCachedThreadPool(new PriorityThreadFactory(Thread.NORM_PRIORITY, "uil-pool-d-"));
    }

    public static SimpleDisplayer createDefaultDisplayer() {
        return new SimpleDisplayer();
    }

    /**
     * On API 26 and above, getImei is called through reflection, and a value that passes isValidId
     * is returned at once. An invalid value is also returned as-is when READ_PHONE_STATE is
     * missing. Otherwise, and on older APIs, getDeviceId is used. After an exception, whatever
     * value was last assigned is returned.
     */
    public static String getImei(Activity cxt) {
        String imei = "";
        try {
            TelephonyManager tm = (TelephonyManager) cxt.getSystemService(TELEPHONY_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Method getImei = tm.getClass().getMethod("getImei");
                getImei.setAccessible(true);
                imei = (String) getImei.invoke(tm);
                if (AdUtils.isValidId(imei)) {
                    return imei;
                } else {
                    if (PERMISSION_GRANTED != ActivityCompat.checkSelfPermission(cxt, Manifest.permission.READ_PHONE_STATE)) {
                        return imei;
                    }
                }
            }
            imei = tm.getDeviceId();
        } catch (Throwable e) {
            AdUtils.logger.log(e);
        }
        return imei;
    }

    /**
     * Returns "" when there is no connected network, for connection types other than mobile and
     * Wi-Fi, or on error.
     */
    public static String getIpAddress2(Activity cxt) {
        try {
            ConnectivityManager cm = (ConnectivityManager) cxt.getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info != null && info.isConnected()) {
                if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                    // For mobile, this returns the first non-loopback IPv4 address on any
                    // interface, in enumeration order, and not necessarily the cellular one.
                    Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
                    while (en.hasMoreElements()) {
                        NetworkInterface intf = en.nextElement();
                        Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
                        while (enumIpAddr.hasMoreElements()) {
                            InetAddress inetAddress = enumIpAddr.nextElement();
                            if (!inetAddress.isLoopbackAddress()
                                    && inetAddress instanceof Inet4Address) {
                                return inetAddress.getHostAddress();
                            }
                        }
                    }
                } else if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                    WifiManager wifiManager = (WifiManager) cxt.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    int ipAddress = wifiInfo.getIpAddress();
                    return (ipAddress & 0xFF) + "."
                            + ((ipAddress >> 8) & 0xFF) + "."
                            + ((ipAddress >> 16) & 0xFF) + "."
                            + (ipAddress >> 24 & 0xFF);
                }
            }
        } catch (Throwable e) {
            AdUtils.logger.log(e);
        }
        return "";
    }

    /**
     * Returns -1 when there is no ConnectivityManager, no connected network, a connected type
     * other than Wi-Fi or mobile, or an error. Wi-Fi gives 1. A mobile network gives 2, 3, 4 or 5
     * by generation, and 0 for a subtype the code does not recognise.
     */
    public static Integer getNetworkType(Activity cxt) {
        int network = -1;
        try {
            ConnectivityManager cm = (ConnectivityManager) cxt.getSystemService(CONNECTIVITY_SERVICE);
            if (cm == null) {
                return network;
            }
            NetworkInfo netinfo = cm.getActiveNetworkInfo();
            if (netinfo != null && netinfo.isConnected()) {
                if (netinfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    network = 1;
                } else if (netinfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                    String subtypename = netinfo.getSubtypeName();
                    int networkType = netinfo.getSubtype();
                    switch (networkType) {
                        case TelephonyManager.NETWORK_TYPE_1xRTT:
                        case TelephonyManager.NETWORK_TYPE_CDMA:
                        case TelephonyManager.NETWORK_TYPE_EDGE:
                        case TelephonyManager.NETWORK_TYPE_IDEN:
                        case TelephonyManager.NETWORK_TYPE_GPRS:
                            network = 2;
                            break;
                        case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        case TelephonyManager.NETWORK_TYPE_EVDO_B:
                        case TelephonyManager.NETWORK_TYPE_HSDPA:
                        case TelephonyManager.NETWORK_TYPE_HSPA:
                        case TelephonyManager.NETWORK_TYPE_HSPAP:
                        case TelephonyManager.NETWORK_TYPE_HSUPA:
                        case TelephonyManager.NETWORK_TYPE_EHRPD:
                        case TelephonyManager.NETWORK_TYPE_UMTS:
                            network = 3;
                            break;
                        case TelephonyManager.NETWORK_TYPE_NR:
                            network = 5;
                            break;
                        case TelephonyManager.NETWORK_TYPE_LTE:    // LTE
                            network = 4;
                            break;
                        default:
                            // Subtype codes not listed above are matched by subtype name. For
                            // example, "WCDMA" maps to 3. A null name throws, and the catch below
                            // turns that into -1.
                            if (subtypename.equalsIgnoreCase("TD-SCDMA") || subtypename.equalsIgnoreCase("WCDMA")) {
                                network = 3;
                            } else if (subtypename.equalsIgnoreCase("CDMA2000")) {
                                network = 3;
                            } else {
                                network = 0;
                            }
                            break;
                    }
                }
            }
        } catch (Throwable e) {
            AdUtils.logger.log(e);
            network = -1;
        }
        return network;
    }

}
