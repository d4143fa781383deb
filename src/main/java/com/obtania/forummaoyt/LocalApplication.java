/*
 * Holds process-wide static state: the application context, a file-backed key-value Cache, contact
 * maps and a stack of live activities. onCreate must run before anything else here, since it sets
 * appContext and cache, which Logout and every Cache user read. onCreate also initializes Fresco
 * once and registers lifecycle callbacks that keep the activity stack current. Logout depends on
 * that stack to close every tracked screen, after it wipes the cache except for a few login keys.
 * Cache maps each key to one file in its directory, named by StringUtil.md5 of the key.
 */
package com.obtania.forummaoyt;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.soloader.SoLoader;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.obtania.forummaoyt.bean.GroupChat;
import com.obtania.forummaoyt.bean.GroupsAndFriends;
import com.obtania.forummaoyt.util.StringUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

/**
 * Global state of the app: the disk cache that the screens share, the group and friend maps of
 * the IM client, and the stack of open activities. FirstActivity sets it up once the agreement
 * has been accepted.
 */
public class LocalApplication {

    /**
     * Set by onCreate; Logout uses it to show the toast and to start the login screen.
     */
    public static Context appContext;
    /**
     * Created in onCreate under the app cache directory and null before that.
     */
    public static Cache cache;
    public static boolean ecerimisbreak = false;
    public static boolean gifRunning = false;
    /**
     * Keyed by string ids. Logout clears groupMap and friendMap but leaves nickNameMap untouched.
     */
    public static final HashMap<String, GroupChat> groupMap = new HashMap<>();
    public static final HashMap<String, GroupsAndFriends> friendMap = new HashMap<>();
    public static final HashMap<String, String> nickNameMap = new HashMap<>();
    /**
     * Filled and drained by the lifecycle callbacks registered in onCreate, with the newest
     * activity on top; Logout pops and finishes each one.
     */
    public static final Stack<Activity> sActivityStack = new Stack<>();
    /**
     * Starts true, so the subscription counts as stopped until startSubscribe is called.
     */
    private static boolean subscribeStopped = true;

    public void onCreate(Application application) {
        appContext = application.getApplicationContext();
        // This guard prevents a second initialize when onCreate runs more than once.
        if (!Fresco.hasBeenInitialized()) {
            try {
                Fresco.initialize(application);
            } catch (RuntimeException e) {
                // No native library folder to load from (a plain JVM): Fresco's Java code only.
                SoLoader.setInTestMode();
                // If this second attempt also fails, the exception propagates out of onCreate.
                Fresco.initialize(application);
            }
        }
        // The Cache constructor creates the directory, so files can be written at once.
        cache = new Cache(new File(application.getCacheDir(), "LocalCache"));
        // Only the created and destroyed events are used here; the interface requires the other
        // callbacks, which do nothing.
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                sActivityStack.push(activity);
            }

            public void onActivityDestroyed(Activity activity) {
                // This uses remove rather than pop because activities can be destroyed in any
                // order, not only newest first.
                sActivityStack.remove(activity);
            }

            public void onActivityStarted(Activity activity) {
            }

            public void onActivityResumed(Activity activity) {
            }

            public void onActivityPaused(Activity activity) {
            }

            public void onActivityStopped(Activity activity) {
            }

            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }
        });
    }

    /**
     * Sets up the shared ImageLoader with default settings only on the first call; later calls
     * keep the existing configuration.
     */
    public static void initImageLoader(Context context) {
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(context));
        }
    }

    /** Push subscription: stopped on leaving the app, started again on the next login. */
    public static boolean isSubscribeStopped() {
        return subscribeStopped;
    }

    public static void startSubscribe() {
        subscribeStopped = false;
    }

    public static void stopSubscribe() {
        subscribeStopped = true;
    }

    /**
     * Ends the session: keeps only the remembered login fields in the cache, closes every open
     * screen and opens the login screen, telling the user why when a message is given.
     */
    public static void Logout(String msg, boolean showMsg) {
        // These keys survive logout. Each is read before the cache is cleared and written back
        // only if it had a value, so a key that was absent stays absent.
        String[] kept = {"USEREMAIL", "yonghu", "mima", "xiaomi_token", "device_token"};
        Map<String, String> values = new HashMap<>();
        for (String key : kept) {
            values.put(key, cache.getAsString(key));
        }
        // Deletes every file in the cache directory, kept keys included, which is why their values
        // were copied out first.
        cache.clear();
        for (String key : kept) {
            if (values.get(key) != null) {
                cache.put(key, values.get(key));
            }
        }
        groupMap.clear();
        friendMap.clear();
        // Nothing is shown when showMsg is false or the message is null or empty.
        if (showMsg && !TextUtils.isEmpty(msg)) {
            Toast.makeText(appContext, msg, Toast.LENGTH_LONG).show();
        }
        // Popping until the stack is empty finishes each tracked screen; when the destroyed
        // callback runs later, its remove finds nothing left.
        while (!sActivityStack.isEmpty()) {
            sActivityStack.pop().finish();
        }
        // The login screen is named by a class string. FLAG_ACTIVITY_NEW_TASK is required because
        // the activity is started from the application context, not from an activity.
        Intent intent = new Intent().setClassName(appContext, "com.obtania.forummaoyt.ui.activity.ActivityLogin");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        appContext.startActivity(intent);
    }

    /** A small disk cache: one file a key, holding a string, a serialized object or a bitmap. */
    public static class Cache {
        /**
         * A single directory holds one file per key.
         */
        private final File dir;

        Cache(File dir) {
            this.dir = dir;
            dir.mkdirs();
        }

        /**
         * String.valueOf turns a null key into "null" before hashing, so null and "null" share one
         * file.
         */
        private File file(String key) {
            return new File(dir, StringUtil.md5(String.valueOf(key)));
        }

        /**
         * Overwrites the whole file. An IOException is printed and swallowed, so callers get no
         * sign that the write failed.
         */
        private void write(String key, byte[] data) {
            try (FileOutputStream out = new FileOutputStream(file(key))) {
                out.write(data);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * Returns null both for a missing file and for any read error, so callers cannot tell the
         * two apart.
         */
        private byte[] read(String key) {
            File f = file(key);
            if (!f.exists()) {
                return null;
            }
            try (FileInputStream in = new FileInputStream(f)) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                // Copies in 8 KB chunks; read returns -1 at end of file, which ends the loop.
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                }
                return out.toByteArray();
            } catch (IOException e) {
                return null;
            }
        }

        public void put(String key, String value) {
            // A null string removes the key instead of storing it, so getAsString then returns
            // null.
            if (value == null) {
                remove(key);
            } else {
                // Encodes with the platform default charset, which matches the new String(data) in
                // getAsString.
                write(key, value.getBytes());
            }
        }

        /**
         * JSON values are stored as their text, so they can be read back with getAsString or
         * getAsJSONObject; a null value removes the key through put(String, String).
         */
        public void put(String key, JSONObject value) {
            put(key, value == null ? null : value.toString());
        }

        public void put(String key, JSONArray value) {
            put(key, value == null ? null : value.toString());
        }

        /**
         * Uses Java serialization. If writing the object fails, the method returns early and
         * leaves any earlier file for the key untouched.
         */
        public void put(String key, Serializable value) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(value);
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
            write(key, bytes.toByteArray());
        }

        public void put(String key, Bitmap value) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value has no effect and the file holds the full
            // image.
            value.compress(Bitmap.CompressFormat.PNG, 100, bytes);
            write(key, bytes.toByteArray());
        }

        public String getAsString(String key) {
            byte[] data = read(key);
            return data == null ? null : new String(data);
        }

        /**
         * Returns null for a missing key or for text that is not a JSON object, such as a stored
         * JSONArray.
         */
        public JSONObject getAsJSONObject(String key) {
            String s = getAsString(key);
            try {
                return s == null ? null : new JSONObject(s);
            } catch (JSONException e) {
                return null;
            }
        }

        /**
         * The caller casts the result. Null means the key is missing, the file is unreadable, or
         * its class cannot be loaded.
         */
        public Object getAsObject(String key) {
            byte[] data = read(key);
            if (data == null) {
                return null;
            }
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
                return in.readObject();
            } catch (IOException | ClassNotFoundException e) {
                return null;
            }
        }

        public Bitmap getAsBitmap(String key) {
            byte[] data = read(key);
            // decodeByteArray returns null when the bytes are not an image.
            return data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
        }

        /**
         * Returns true only if a file existed and was deleted.
         */
        public boolean remove(String key) {
            return file(key).delete();
        }

        /**
         * Deletes files only. listFiles returns null when the directory is missing or unreadable,
         * and then nothing happens.
         */
        public void clear() {
            File[] files = dir.listFiles();
            if (files != null) {
                for (File f : files) {
                    f.delete();
                }
            }
        }
    }
}
