/*
 * Besides the constants, static helpers pick the push service from the device maker, read that
 * service's cached token, check and hash text, work with dates, download files and hand files to
 * other apps. getDeviceToken relies on getPushChannel to choose which cache key to read, so the
 * two must agree on the channel codes. Every download goes through one OkHttpClient that is
 * created on first use and kept in a static field. installApp and openFile both turn a File into a
 * Uri through uriForFile, which on newer systems depends on FILE_PROVIDER matching the provider
 * the app declares.
 */
package com.obtania.forummaoyt.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.obtania.forummaoyt.LocalApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * URL constants, cache keys and shared constants of the app.
 */
public class StringUtil {

    /**
     * These share one host and pick the server action through the r query parameter, named as
     * controller/action.
     */
    public static final String ACCOUNT_INDEX = "https://api.forum.example/index.php?r=userProfile/accountIndex";
    public static final String ALTER_PASSWORD = "https://api.forum.example/index.php?r=userProfile/alterPassword";
    public static final String ALTER_PASSWORD_MAIL = "https://api.forum.example/index.php?r=userProfile/alterPasswordMail";
    public static final String BALANCE_URL = "https://api.forum.example/index.php?r=app/balance";
    public static final String CHECK_ENROLL_STATE = "https://api.forum.example/index.php?r=enroll/checkState";
    public static final String DELIVERURL = "https://api.forum.example/index.php?r=inquiry/deliver";
    public static final String DEVICE_INFO_URL = "https://api.forum.example/index.php?r=userInfo/deviceInfo";
    public static final String ENROLL_ADD = "https://api.forum.example/index.php?r=enroll/add";
    public static final String ENROLL_ADD_REATION = "https://api.forum.example/index.php?r=enroll/addRelation";
    public static final String ENROLL_FID = "6";
    public static final String ENROLL_GETALIECER = "https://api.forum.example/index.php?r=enroll/getAliecer";
    public static final String ENROLL_STATE = "https://api.forum.example/index.php?r=enroll/state";
    public static final String FORPAY_LEVEL = "https://api.forum.example/index.php?r=app/forpayLevel";
    public static final String GETPAY_PRECE = "https://api.forum.example/index.php?r=app/getpayPrice";
    public static final String GET_CODE_1 = "https://api.forum.example/index.php?r=userProfile/getCode";
    public static final String GET_FENLEI = "https://api.forum.example/index.php?r=inquiry/fenlei";
    public static final String GET_PIC_CODE = "https://api.forum.example/index.php?r=userProfile/getPicCode";
    public static final String GET_XUNPAN_LIST = "https://api.forum.example/index.php?r=inquiry/list";
    public static final String GOTO_PAY = "https://api.forum.example/index.php?r=app/gotoPay";
    public static final String GO_PAY_URL = "https://api.forum.example/index.php?r=app/goPay";
    public static final String INDEXURL = "https://api.forum.example/index.php?r=app/index";
    public static final String LISHIDIATEL_URL = "https://api.forum.example/index.php?r=voip/historyDetail";
    public static final String NOTICE_INFO_URL = "https://api.forum.example/index.php?r=notice/info";
    public static final String NOTICE_LIST_URL = "https://api.forum.example/index.php?r=notice/list";
    public static final String PAY_STATUS_URL = "https://api.forum.example/index.php?r=app/payStatus";
    public static final String PERSONAL_INFOCHANGE_URL = "https://api.forum.example/index.php?r=voip/changeTel";
    public static final String POINT_INFO_URL = "https://api.forum.example/index.php?r=app/pointInfo";
    public static final String POINT_LIST_URL = "https://api.forum.example/index.php?r=app/pointList";
    public static final String REPORTURL = "https://api.forum.example/index.php?r=app/report";
    public static final String SET_XUNPAN_TAG_URL = "https://api.forum.example/index.php?r=inquiry/setTag";
    public static final String TELLINFO = "https://api.forum.example/index.php?r=voip/telInfo";
    public static final String UPDATE_EMAIL = "https://api.forum.example/index.php?r=userProfile/updateEmail";
    public static final String UPDATE_WMY_EMAIL = "https://api.forum.example/index.php?r=userProfile/updateWmyEmail";
    public static final String VOIP_UPLOAD = "https://api.forum.example/index.php?r=voip/upload";
    public static final String capabilityToken = "https://api.forum.example/index.php?r=voip/capabilityToken";

    public static final String privacy_url = "https://privacy.example/agreement.html";
    public static final String TEL = "tel:4000000000";
    /**
     * Unlike the constants around it, this is not final, and it is empty as declared.
     */
    public static String appidwxpay = "";

    /**
     * Keys into the app's key-value cache, used exactly as written; renaming one leaves whatever
     * was stored under the old key unreachable.
     */
    public static final String CACHECOMPANYDOMAIN = "COMPANYDOMAIN";
    public static final String CACHEINPUTUSERNAME = "INPUTUSERNAME";
    public static final String CACHEMOBILEURL = "MOBILEURL";
    public static final String CACHEREPORTOBJECT = "REPORTOBJECT";
    public static final String CACHEWEEK = "WEEK";
    public static final String CACHEWEEKTRAFFIC = "WEEKTRAFFIC";
    public static final String canipphone = "canipphone";
    public static final String SP_Point = "point";

    public static final int ENROLL_NO_STATE = 0;
    public static final int ENROLL_YES_STATE = 1;
    public static final int ENROLL_OUT_STATE = 2;
    public static final int IS_INTENTION_YES = 1;
    public static final int SOURCE_TYPE_BBS = 1;
    /**
     * getPushChannel returns these and getDeviceToken compares against them; only the Huawei and
     * Xiaomi codes lead to a stored token being read.
     */
    public static final int PUSH_CHANNEL_JPUSH = 0;
    public static final int PUSH_CHANNEL_HUAWEI = 1;
    public static final int PUSH_CHANNEL_XIAOMI = 2;

    /** Authority of the app's FileProvider, which hands files to other apps. */
    public static final String FILE_PROVIDER = "com.obtania.forummaoyt.fileProvider";
    private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)+$");
    /**
     * Covers U+4E00 to U+9FA5, the basic CJK ideograph block; punctuation and characters in other
     * CJK blocks fall outside it.
     */
    private static final Pattern ZH_CN = Pattern.compile("[\\u4e00-\\u9fa5]");
    /**
     * downloadFile creates this lazily under the class lock and then reuses it for every download.
     */
    private static OkHttpClient httpClient;

    /** Progress and end of downloadFile; called on the download thread. */
    public interface DownloadCallback {
        /** Percent done, or -1 while the size is unknown. */
        void onProgress(int progress);

        /**
         * success is false and file is null after an HTTP error, a missing body or an I/O error;
         * this is not called at all when the call was cancelled.
         */
        void onCompleted(boolean success, File file);
    }

    /** The push service this device registers with: Huawei, Xiaomi, else JPush. */
    public static int getPushChannel() {
        // Lower-casing with Locale.ROOT keeps the contains checks independent of the device
        // language; a null maker becomes "" and falls through to JPush.
        String maker = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase(Locale.ROOT);
        if (maker.contains("huawei") || maker.contains("honor")) {
            return PUSH_CHANNEL_HUAWEI;
        }
        if (maker.contains("xiaomi")) {
            return PUSH_CHANNEL_XIAOMI;
        }
        return PUSH_CHANNEL_JPUSH;
    }

    /** The token the push service of this device gave (cached by its receiver), or "". */
    public static String getDeviceToken() {
        // The cache is still null before it exists, so callers get "" here instead of an
        // exception.
        if (LocalApplication.cache == null) {
            return "";
        }
        String token = null;
        // On the JPush channel neither key is read, so the method returns "".
        if (getPushChannel() == PUSH_CHANNEL_HUAWEI) {
            token = LocalApplication.cache.getAsString("device_token");
        } else if (getPushChannel() == PUSH_CHANNEL_XIAOMI) {
            token = LocalApplication.cache.getAsString("xiaomi_token");
        }
        return token == null ? "" : token;
    }

    public static boolean isEmail(String email) {
        return email != null && EMAIL.matcher(email.trim()).matches();
    }

    /** True when the text holds a Chinese character. */
    public static boolean hasZH_CN(String text) {
        return text != null && ZH_CN.matcher(text).find();
    }

    /** The MD5 of the UTF-8 text, as 32 lower-case hex digits. */
    public static String md5(String text) {
        try {
            // A null text throws here. Encoding as UTF-8 fixes the bytes, so the same text hashes
            // the same on every device.
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(Charset.forName("UTF-8")));
            // Signum 1 keeps the 128-bit number non-negative, and %032x puts back the leading
            // zeros that BigInteger drops, so a digest that starts with a zero byte still gives 32
            // digits.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A "yyyy-MM-dd" date, or null when the text is no such date. */
    public static Date parse(String date) {
        try {
            // A new format on each call avoids sharing one SimpleDateFormat between threads,
            // because it keeps state while parsing. Parsing is lenient, so a day out of range
            // rolls into the next month instead of failing, and any text after the date is
            // ignored.
            return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).parse(date);
        } catch (ParseException | NullPointerException e) {
            return null;
        }
    }

    /** Full years from the birth date until today; a date in the future is refused. */
    public static int getAgeFromBirthTime(Date birthday) {
        Calendar now = Calendar.getInstance();
        Calendar birth = Calendar.getInstance();
        birth.setTime(birthday);
        if (birth.after(now)) {
            throw new IllegalArgumentException("birthday is in the future");
        }
        // The year difference comes first and drops by one while this year's birthday is still
        // ahead: in the same month, ten years on and one day before the birth day, 10 − 1 gives 9;
        // on the birth day itself it stays 10.
        int age = now.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
        if (now.get(Calendar.MONTH) < birth.get(Calendar.MONTH)
                || (now.get(Calendar.MONTH) == birth.get(Calendar.MONTH)
                && now.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH))) {
            age--;
        }
        return age;
    }

    /**
     * Downloads url into dir/name in the background, telling callback the progress and the
     * result. Cancelling the returned call stops it without a result.
     */
    public static Call downloadFile(String url, String dir, String name, final DownloadCallback callback) {
        // The lock stops two first downloads on different threads from each building their own
        // client.
        synchronized (StringUtil.class) {
            if (httpClient == null) {
                httpClient = new OkHttpClient();
            }
        }
        final File file = new File(dir, name);
        Call call = httpClient.newCall(new Request.Builder().url(url).build());
        // enqueue runs the request on OkHttp's dispatcher threads, so both callbacks below run off
        // the main thread.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (!call.isCanceled()) {
                    callback.onCompleted(false, null);
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                boolean success = false;
                // try-with-resources closes the body on every path, which releases the connection.
                try (ResponseBody body = response.body()) {
                    if (response.isSuccessful() && body != null) {
                        // contentLength is -1 when the server sends no length.
                        long total = body.contentLength();
                        long done = 0;
                        byte[] buffer = new byte[8192];
                        // Creates any missing directories of dir. The result is not checked, so a
                        // failure shows up later as an IOException from the stream below.
                        file.getParentFile().mkdirs();
                        try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
                            for (int n; (n = in.read(buffer)) != -1; ) {
                                out.write(buffer, 0, n);
                                done += n;
                                // Reports the percent of bytes received so far: 50,000 of 200,000
                                // bytes gives 25. Without a known length, every step reports -1.
                                callback.onProgress(total > 0 ? (int) (done * 100 / total) : -1);
                            }
                        }
                        success = true;
                    }
                } catch (IOException e) {
                    // Deletes the partial file, and success stays false. Cancelling during the
                    // transfer also ends here, because the read then throws.
                    file.delete();
                }
                if (!call.isCanceled()) {
                    callback.onCompleted(success, success ? file : null);
                }
            }
        });
        return call;
    }

    private static Uri uriForFile(Context context, File file) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? FileProvider.getUriForFile(context, FILE_PROVIDER, file) : Uri.fromFile(file);
    }

    /** Opens the system installer for the package file; false when that cannot be done. */
    public static boolean installApp(Context context, File file) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uriForFile(context, file), "application/vnd.android.package-archive");
            // NEW_TASK lets a non-activity context start the installer; the read grant lets the
            // installer open the content Uri.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException | IllegalArgumentException e) {
            return false;
        }
    }

    /** Opens the downloaded file named name at path with an app that shows its type. */
    public static void openFile(String name, String path, Context context) {
        // For example, "Report.PDF" gives "pdf", while a null name or a name without a dot gives
        // "".
        String extension = name == null || !name.contains(".") ? ""
                : name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uriForFile(context, new File(path)), TextUtils.isEmpty(type) ? "*/*" : type);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The chooser is a separate intent, so it needs its own NEW_TASK flag.
            context.startActivity(Intent.createChooser(intent, "打开方式").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException | IllegalArgumentException e) {
            Toast.makeText(context, "没有可以打开此文件的应用", Toast.LENGTH_SHORT).show();
        }
    }
}
