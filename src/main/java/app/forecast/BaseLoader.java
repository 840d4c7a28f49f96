/*
 * Authorizes the SDK with a remote service and caches the returned value for fifteen days, in
 * static fields and in SharedPreferences. authorize loads the stored value and timestamp into
 * memory once. If a non-empty value is younger than fifteen days, it runs the caller's Task at
 * once. Otherwise it gathers device identifiers plus Build, app, telephony and display details
 * into form fields, signs them with signParams and posts them asynchronously through
 * WeatherClient. On a success code the reply's value and server time are stored. Both the reply
 * handler and the failure listener then run the Task.
 */
package app.forecast;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import app.forecast.sdk.core.config.SdkConfig;
import app.model.option.OptionBase;
import app.model.option.ResponseCode;
import app.weather.DeviceUtils;
import app.weather.WeatherCallback;
import app.weather.WeatherClient;

import androidx.core.content.ContextCompat;

import com.google.gson.Gson;

import okhttp3.FormBody;
import okhttp3.Request;

import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class BaseLoader {
    /**
     * Used for SharedPreferences, system services and package lookups, so it must be non-null for
     * authorize to reach the network step.
     */
    public Context context;

    public BaseLoader(Context context) {
        this.context = context;
        // Only the first instance sets the shared application context; the request step later
        // reads the package name from it for the "bid" header.
        if (SdkConfig.appContext == null) {
            SdkConfig.appContext = context.getApplicationContext();
        }
    }

    /**
     * Server time of the last successful authorization in epoch milliseconds, shared by every
     * instance; 0 means none was stored.
     */
    public static long cacheTimestamp;
    /**
     * Empty or null means no authorization is known in memory, which triggers a load from disk
     * and, failing that, a new request.
     */
    public static String cachedLocation;

    // 接口鉴权
    public void authorize(final Task task) {
        // 本地缓存，成功鉴权之后缓存十五天

        String androidId, deviceId, mac, serial, sim;

        // Statics are empty after a process restart, so disk is read only then; a read error
        // leaves null and 0, which forces a new request.
        if (TextUtils.isEmpty(cachedLocation)) {
            String location = null;
            try {
                location = context.getSharedPreferences("heweather_sp", Context.MODE_PRIVATE).getString("he_l", null);
            } catch (Exception ignored) {
            }
            cachedLocation = location;
            long timestamp = 0;
            try {
                timestamp = context.getSharedPreferences("heweather_sp", Context.MODE_PRIVATE).getLong("he_t", 0);
            } catch (Exception ignored) {
            }
            cacheTimestamp = timestamp;
        }

        // The window is 15 × 86,400,000 = 1,296,000,000 ms, and the device clock is compared with
        // the server's timestamp. In this branch the Task runs synchronously on the caller's
        // thread, with no network call.
        if (!TextUtils.isEmpty(cachedLocation) && System.currentTimeMillis() - cacheTimestamp <= 15L * 24 * 60 * 60 * 1000) {
            // 缓存没有过期
            task.run();
        } else {
            // All-zero placeholder; if it survives the read, or the read yields empty text, the
            // DeviceUtils fallbacks replace it.
            serial = "0000000000000000";
            try {
                // CPU序列号
                Process process = Runtime.getRuntime().exec("cat /proc/cpuinfo | grep Serial");
                InputStreamReader ir = new InputStreamReader(process.getInputStream());
                LineNumberReader input = new LineNumberReader(ir);
                String line;
                // Takes the text after the first colon of the first line containing "Serial". For
                // example, "Serial : 00ab12" gives "00ab12", which becomes "A00ab12" below.
                for (int i = 1; i < 100; i++) {// 尝试读取前 99 行
                    line = input.readLine();
                    if (line != null && line.contains("Serial")) {
                        serial = line.substring(line.indexOf(":") + 1, line.length()).trim();
                        break;
                    }
                }
                // Ends the process and closes its streams.
                process.destroy();
                // An exception inside this try skips the fallbacks, so serial keeps whatever value
                // it held when the exception occurred.
                if (serial.equals("0000000000000000") || TextUtils.isEmpty(serial)) {
                    serial = DeviceUtils.getDeviceId(context);
                    // getDeviceId reporting "unknown" falls through to a second fallback id.
                    if ("unknown".equals(serial)) {
                        serial = DeviceUtils.getFallbackId();
                    }
                } else {
                    // The "A" prefix marks a value read from the CPU info, as opposed to one from
                    // the fallbacks.
                    serial = "A" + serial;
                }
            } catch (Exception ignored) {
            }
            // DeviceUtils.orDefault is given "unknown" as the value to use when serial has none.
            deviceId = DeviceUtils.orDefault(serial, "unknown");
            // androidId
            try {
                // Read through Settings.System with the Secure key name; any exception yields
                // "unknown".
                androidId = Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                androidId = DeviceUtils.orDefault(androidId, "unknown");
            } catch (Exception ignored) {
                // 如果从上下文获取 androidId 异常，"unknown" 将被填充
                androidId = "unknown";
            }
            // 设备序列号
            try {
                // Build.SERIAL is read by reflection; any failure gives the literal "serial".
                sim = Build.class.getField("SERIAL").get(null).toString();
            } catch (Exception ignored) {
                sim = "serial";
            }
            sim = DeviceUtils.orDefault(sim, "unknown");
            // MAC地址
            mac = null;
            try {
                // The branch depends on API level. From N on, the code takes the first
                // non-loopback address without a colon (IPv4) and reads the hardware address of
                // its interface. Below M it uses WifiManager. For M only, it scans for the
                // interface named wlan0.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    InetAddress ip = null;
                    Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
                    while (en.hasMoreElements()) {
                        NetworkInterface ni = en.nextElement();
                        Enumeration<InetAddress> enumIpAddr = ni.getInetAddresses();
                        while (enumIpAddr.hasMoreElements()) {
                            ip = enumIpAddr.nextElement();
                            // Keeps the first IPv4 non-loopback address; any other address resets
                            // ip to null so the outer loop moves on to the next interface.
                            if (!ip.isLoopbackAddress() && !ip.getHostAddress().contains(":")) {
                                break;
                            } else {
                                ip = null;
                            }
                        }
                        if (ip != null) {
                            break;
                        }
                    }
                    byte[] macByte = NetworkInterface.getByInetAddress(ip).getHardwareAddress();
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < macByte.length; i++) {
                        if (i != 0) {
                            sb.append(':');
                        }
                        String s = Integer.toHexString(macByte[i] & 0xFF);
                        // The int 0 concatenated with a one-digit string pads it, so the byte 0x0a
                        // gives "a", then "0a".
                        sb.append(s.length() == 1 ? 0 + s : s);
                    }
                    // Upper-casing gives, for example, bytes 0x0a and 0xff as "0A:FF".
                    mac = sb.toString().toUpperCase();
                } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    // 低于6.0的Android系统
                    WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    if (wm != null && wm.getConnectionInfo() != null) {
                        mac = wm.getConnectionInfo().getMacAddress();
                    }
                } else {
                    List<NetworkInterface> networkInterfaces;
                    networkInterfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
                    for (NetworkInterface networkInterface : networkInterfaces) {
                        if (networkInterface.getName().equalsIgnoreCase("wlan0")) {
                            byte[] macBytes = networkInterface.getHardwareAddress();
                            if (macBytes == null) {
                                continue;
                            }
                            StringBuilder sb = new StringBuilder();
                            for (byte b : macBytes) {
                                // "%02X:" writes each byte as two upper-case hex digits plus a
                                // colon, and the trailing colon is removed below. The loop does
                                // not break, so the last matching wlan0 interface with an address
                                // wins.
                                sb.append(String.format("%02X:", b));
                            }
                            if (sb.length() > 0) {
                                sb.deleteCharAt(sb.length() - 1);
                            }
                            mac = sb.toString();
                        }
                    }
                }
            } catch (Exception ignored) {
            }
            // Colons are stripped, so "0A:FF:…" is sent as "0AFF…"; if no MAC was found, the value
            // is "unknown".
            mac = DeviceUtils.orDefault(mac, "unknown").replace(":", "");
            // Built by hand as a JSON object in a string: every field ends with a comma, and the
            // last comma is removed before the closing brace is added.
            String params = "{";
            try {
                params += "\"kvn\":\"" + "4.0" + "\"";
                params += ",";
                params += "\"kvc\":\"" + 20 + "\"";
                params += ",";
                params += "\"sid\":\"" + DeviceUtils.toParam(Build.ID) + "\"";
                params += ",";
                params += "\"sdv\":\"" + DeviceUtils.toParam(Build.DEVICE) + "\"";
                params += ",";
                params += "\"sbr\":\"" + DeviceUtils.toParam(Build.BRAND) + "\"";
                params += ",";
                params += "\"smo\":\"" + DeviceUtils.toParam(Build.MODEL) + "\"";
                params += ",";
                params += "\"spd\":\"" + DeviceUtils.toParam(Build.PRODUCT) + "\"";
                params += ",";
                params += "\"smf\":\"" + DeviceUtils.toParam(Build.MANUFACTURER) + "\"";
                params += ",";
                params += "\"shw\":\"" + DeviceUtils.toParam(Build.HARDWARE) + "\"";
                params += ",";
                params += "\"sfp\":\"" + DeviceUtils.toParam(Build.FINGERPRINT) + "\"";
                params += ",";
                params += "\"stp\":\"" + DeviceUtils.toParam(Build.TYPE) + "\"";
                params += ",";
                params += "\"shs\":\"" + DeviceUtils.toParam(Build.HOST) + "\"";
                params += ",";
                params += "\"sbd\":\"" + DeviceUtils.toParam(Build.BOARD) + "\"";
                params += ",";
                params += "\"stm\":\"" + DeviceUtils.toParam(Build.TIME) + "\"";
                params += ",";
                params += "\"sca\":\"" + DeviceUtils.toParam(Build.CPU_ABI) + "\"";
                params += ",";
                params += "\"sbl\":\"" + DeviceUtils.toParam(Build.BOOTLOADER) + "\"";
                params += ",";
                params += "\"sdp\":\"" + DeviceUtils.toParam(Build.DISPLAY) + "\"";
                params += ",";
                params += "\"stg\":\"" + DeviceUtils.toParam(Build.TAGS) + "\"";
                params += ",";
                params += "\"svr\":\"" + DeviceUtils.toParam(Build.VERSION.RELEASE) + "\"";
                params += ",";
                params += "\"svs\":\"" + DeviceUtils.toParam(Build.VERSION.SDK_INT) + "\"";
                params += ",";
                // Build.VERSION.BASE_OS and SECURITY_PATCH exist only from API 23, so they are
                // added only on M and later.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    params += "\"svb\":\"" + DeviceUtils.toParam(Build.VERSION.BASE_OS) + "\"";
                    params += ",";
                }
                params += "\"svc\":\"" + DeviceUtils.toParam(Build.VERSION.CODENAME) + "\"";
                params += ",";
                params += "\"svi\":\"" + DeviceUtils.toParam(Build.VERSION.INCREMENTAL) + "\"";
                params += ",";
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    params += "\"svs\":\"" + DeviceUtils.toParam(Build.VERSION.SECURITY_PATCH) + "\"";
                    params += ",";
                }
                // App, telephony and display fields are added only when a context exists; the
                // Build fields above never depend on it.
                if (context != null) {
                    TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    params += "\"avc\":\"" + context.getPackageName() + "\"";
                    params += ",";
                    // Stays empty when the package lookup fails.
                    String versionName = "";
                    try {
                        versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                    params += "\"avn\":\"" + versionName + "\"";
                    params += ",";
                    // 应用名称
                    String appName;
                    // The label is resolved while holding the DeviceUtils class lock; on failure
                    // appName is null, and string concatenation writes it as the text "null".
                    synchronized (DeviceUtils.class) {
                        try {
                            int labelRes = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).applicationInfo.labelRes;
                            appName = context.getResources().getString(labelRes);
                        } catch (Exception e) {
                            e.printStackTrace();
                            appName = null;
                        }
                    }
                    params += "\"aan\":\"" + appName + "\"";
                    params += ",";
                    if (tm != null) {
                        // SIM serial and subscriber ID are read only when READ_PHONE_STATE is
                        // granted. Empty values are left out of the object.
                        // From Android 10 both also need a privileged permission; without it they
                        // throw and are left out too.
                        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                            try {
                                String simSerialNumber = tm.getSimSerialNumber();
                                if (!TextUtils.isEmpty(simSerialNumber)) {
                                    params += "\"psn\":\"" + DeviceUtils.toParam(simSerialNumber) + "\"";
                                    params += ",";
                                }
                                String subscriberId = tm.getSubscriberId();
                                if (!TextUtils.isEmpty(subscriberId)) {
                                    params += "\"psi\":\"" + DeviceUtils.toParam(subscriberId) + "\"";
                                    params += ",";
                                }
                            } catch (SecurityException ignored) {
                            }
                        }
                        // Phone type is always sent when a TelephonyManager exists; the SIM
                        // country, operator and operator name are sent only when non-empty.
                        int phoneType = tm.getPhoneType();
                        params += "\"ppt\":\"" + DeviceUtils.toParam(phoneType) + "\"";
                        params += ",";
                        String simCountryIso = tm.getSimCountryIso();
                        if (!TextUtils.isEmpty(simCountryIso)) {
                            params += "\"psc\":\"" + DeviceUtils.toParam(simCountryIso) + "\"";
                            params += ",";
                        }
                        String simOperator = tm.getSimOperator();
                        if (!TextUtils.isEmpty(simOperator)) {
                            params += "\"pso\":\"" + DeviceUtils.toParam(simOperator) + "\"";
                            params += ",";
                        }
                        String simOperatorName = tm.getSimOperatorName();
                        if (!TextUtils.isEmpty(simOperatorName)) {
                            params += "\"psn\":\"" + DeviceUtils.toParam(simOperatorName) + "\"";
                            params += ",";
                        }
                    }
                    // Adds five display-metric values when the resources and metrics are
                    // available.
                    if (context.getResources() != null) {
                        DisplayMetrics dm = context.getResources().getDisplayMetrics();
                        if (dm != null) {
                            params += "\"dmd\":\"" + DeviceUtils.toParam(dm.density) + "\"";
                            params += ",";
                            params += "\"ddp\":\"" + DeviceUtils.toParam(dm.densityDpi) + "\"";
                            params += ",";
                            params += "\"dmx\":\"" + DeviceUtils.toParam(dm.xdpi) + "\"";
                            params += ",";
                            params += "\"dmy\":\"" + DeviceUtils.toParam(dm.ydpi) + "\"";
                            params += ",";
                            params += "\"dsd\":\"" + DeviceUtils.toParam(dm.scaledDensity) + "\"";
                            params += ",";
                        }
                    }
                }
                StringBuilder sb = new StringBuilder(params);
                // Removes the comma left after the last field added.
                params = sb.deleteCharAt(sb.length() - 1).toString();
            } catch (Exception ignored) {
            }
            params += "}";

            // These five form fields are always sent; signParams may add username, t and sign.
            Map<String, String> reqMap = new HashMap<>();
            reqMap.put("deviceId", deviceId);
            reqMap.put("androidId", androidId);
            reqMap.put("sim", sim);
            reqMap.put("wifiMac", mac);
            reqMap.put("other", params);

            signParams(reqMap);

            WeatherClient client = WeatherClient.getInstance();
            // Any exception while handling the response is swallowed, so task.run still
            // runs whether authorization succeeded or not.
            RequestCallback listener = new RequestCallback() {
                @Override
                public void onResponse(String result) {
                    try {
                        //将string转换成实体组
                        OptionBase bean = new Gson().fromJson(result, OptionBase.class);
                        // Only a code equal to ResponseCode.OK.code updates the cache. bean.t must
                        // match "yyyyMMddHHmmss" and is parsed in the device's default time zone;
                        // a parse error skips caching but still reaches the Task.
                        if (ResponseCode.OK.code.equals(bean.code)) {
                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA);
                            Date timestamp = simpleDateFormat.parse(bean.t);
                            // An empty returned value is not stored, which keeps the emptiness
                            // check used for the cache meaningful.
                            if (!TextUtils.isEmpty(bean.l)) {
                                // 缓存数据
                                SharedPreferences.Editor editor = context.getSharedPreferences("heweather_sp", Context.MODE_PRIVATE).edit();
                                // Two separate editors are each applied asynchronously, one for
                                // the value and one for the timestamp.
                                editor.putString("he_l", bean.l);
                                editor.apply();
                                editor = context.getSharedPreferences("heweather_sp", Context.MODE_PRIVATE).edit();
                                editor.putLong("he_t", timestamp.getTime());
                                editor.apply();
                                // 数据添加到内存中
                                cachedLocation = bean.l;
                                cacheTimestamp = timestamp.getTime();
                            }
                        }
                    } catch (Exception ignored) {
                    }
                    // This path checks for a null Task, while the cache-hit path calls it
                    // directly.
                    if (task != null) {
                        task.run();
                    }
                }
            };
            // A failed request runs the task too.
            listener.listener = new Listener() {
                @Override
                public void onFailure() {
                    if (task != null) {
                        task.run();
                    }
                }
            };

            // 表单参数编码
            FormBody.Builder form = new FormBody.Builder();
            // HashMap iteration order is unspecified; each name is added with its own value.
            for (String key : reqMap.keySet()) {
                String value = reqMap.get(key);
                form.add(key, value);
            }
            // The request is a form-encoded POST carrying client, SDK version and OS release
            // headers.
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.method("POST", form.build());
            requestBuilder.url("https://auth.forecast-sdk.example/sdk/authorize");
            requestBuilder.addHeader("client", "android");
            requestBuilder.addHeader("SdkVersion", "4.0");
            requestBuilder.addHeader("version", Build.VERSION.RELEASE);
            Context appContext = SdkConfig.appContext;
            // The constructor sets this context, so "bid" is normally present.
            if (appContext != null) {
                requestBuilder.addHeader("bid", appContext.getPackageName());
            }
            Request request = requestBuilder.build();
            // Enqueued asynchronously: in this branch authorize returns before the Task runs, and
            // the Task runs on whatever thread delivers the reply.
            WeatherClient.httpClient.newCall(request).enqueue(new WeatherCallback(client, listener));
        }
    }

    /** Hears the authorization's reply; its listener hears a failed request. */
    public abstract static class RequestCallback implements SdkMarker {
        /**
         * Set by authorize before the request is enqueued; it is null until assigned.
         */
        public Listener listener;

        /**
         * Receives the raw response body text, which authorize parses as an OptionBase.
         */
        public abstract void onResponse(String result);
    }

    public interface Listener {
        /**
         * Called when the request itself fails, as opposed to the server returning an error code.
         */
        void onFailure();
    }

    public interface Task {

        // 鉴权完成时调用，不论是成功还是失败
        void run();

    }

    /**
     * Signs only when both SdkConfig.secret and SdkConfig.username are non-empty; otherwise the
     * map is left unchanged. It adds username and t (Unix seconds) and drops any "key". It sorts
     * entries by key through a TreeMap and trims them, skipping null values, blank keys or values,
     * and "sign". It then joins them as k=v with "&" and appends the secret. For example, a=1, b=2
     * with secret s gives "a=1&b=2s".
     */
    public void signParams(Map<String, String> reqMap) {
        if (!TextUtils.isEmpty(SdkConfig.secret) && !TextUtils.isEmpty(SdkConfig.username)) {
            reqMap.put("username", SdkConfig.username);
            long t = System.currentTimeMillis() / 1000;
            reqMap.put("t", t + "");
            reqMap.remove("key");
            String secret = SdkConfig.secret;
            Set<Map.Entry<String, String>> entrys = new TreeMap<>(reqMap).entrySet();
            StringBuilder baseString = new StringBuilder();
            for (Map.Entry<String, String> param : entrys) {
                if (param.getValue() != null) {
                    if (!"".equals(param.getKey().trim()) && !"sign".equals(param.getKey().trim())) {
                        if (!"".equals(param.getValue().trim())) {
                            baseString.append(param.getKey().trim()).append("=").append(param.getValue().trim()).append("&");
                        }
                    }
                }
            }
            // Because username is non-empty, at least one pair is written, so the final "&" is
            // removed and the secret appended.
            if (baseString.length() > 0) {
                baseString.deleteCharAt(baseString.length() - 1).append(secret);
            }

            String signValue = "";
            MessageDigest mdInst;
            try {
                // MD5 over the UTF-8 bytes gives 16 bytes, written as 32 lower-case hex
                // characters; if that fails, sign is sent as "".
                mdInst = MessageDigest.getInstance("MD5");
                byte[] md = mdInst.digest(baseString.toString().getBytes("UTF-8"));
                int j = md.length;
                char buf[] = new char[j * 2];
                int k = 0;
                char[] hexDigits = {'0', '1', '2', '3', '4', '5',
                        '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
                for (byte byte0 : md) {
                    // >>> binds tighter than &, so the sign-extended shift is masked to the high
                    // nibble: byte 0xFF (-1) gives 15 ('f'), then the low nibble gives 'f' again.
                    buf[k++] = hexDigits[byte0 >>> 4 & 0xf];
                    buf[k++] = hexDigits[byte0 & 0xf];
                }
                signValue = new String(buf);
            } catch (Exception ignored) {
            }
            // Put after the base string is built, so any earlier "sign" entry is replaced and
            // never signed.
            reqMap.put("sign", signValue);
        }
    }
}
