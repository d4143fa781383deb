/*
 * Keeps the list as one Gson JSON string in its own preferences file. saveUserList reorders a list
 * the caller passes in, delLoginUser rereads the stored one, and both rewrite the whole list.
 */
package com.obtania.forummaoyt.util;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obtania.forummaoyt.bean.LoginUser;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The accounts that logged in on this device, newest first, for the login screen's list.
 */
public class SaveUserListUtil {

    private static final String PREFS = "USERLIST";
    private static final String KEY = "users";
    private static SaveUserListUtil instance;
    private final Gson gson = new Gson();

    public static synchronized SaveUserListUtil getInstance() {
        if (instance == null) {
            instance = new SaveUserListUtil();
        }
        return instance;
    }

    public ArrayList<LoginUser> getUserList(Context context) {
        String json = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null);
        ArrayList<LoginUser> users = json == null ? null
                : gson.<ArrayList<LoginUser>>fromJson(json, new TypeToken<ArrayList<LoginUser>>() {
                }.getType());
        // A missing key, or stored JSON that Gson reads as null, yields a new empty list, so
        // callers always get a list they can change.
        return users == null ? new ArrayList<LoginUser>() : users;
    }

    /** Puts user first in the list, replacing the entry of the same login name, and stores it. */
    public void saveUserList(Context context, ArrayList<LoginUser> users, LoginUser user) {
        // Changes the caller's list in place: with [a, b, c] and b saved again, b is removed and
        // put back at the front, giving [b, a, c].
        removeName(users, user.getLoginname());
        users.add(0, user);
        store(context, users);
    }

    /** Forgets the stored entry of the user's login name. */
    public void delLoginUser(LoginUser user, Context context) {
        ArrayList<LoginUser> users = getUserList(context);
        removeName(users, user.getLoginname());
        store(context, users);
    }

    private static void removeName(ArrayList<LoginUser> users, String name) {
        for (Iterator<LoginUser> it = users.iterator(); it.hasNext(); ) {
            String other = it.next().getLoginname();
            // Every match is removed, not only the first, and two null login names count as equal.
            if (other == null ? name == null : other.equals(name)) {
                it.remove();
            }
        }
    }

    private void store(Context context, ArrayList<LoginUser> users) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, gson.toJson(users)).apply();
    }
}
