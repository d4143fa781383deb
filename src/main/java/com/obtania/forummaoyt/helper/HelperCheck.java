package com.obtania.forummaoyt.helper;

import java.util.regex.Pattern;

/**
 * The format rules of the registration and profile forms.
 */
public class HelperCheck {

    private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)+$");
    /** 6 to 16 characters without blanks; letters keep their case. */
    private static final Pattern PASSWORD = Pattern.compile("^\\S{6,16}$");
    /** A letter, then letters, digits or underscores: 6 to 16 characters in all. */
    private static final Pattern NICKNAME = Pattern.compile("^[A-Za-z][A-Za-z0-9_]{5,15}$");

    private static HelperCheck instance;

    public static synchronized HelperCheck getInstance() {
        if (instance == null) {
            instance = new HelperCheck();
        }
        return instance;
    }

    public boolean checkEmail(String email) {
        return email != null && EMAIL.matcher(email).matches();
    }

    public boolean checkPassword(String password) {
        return password != null && PASSWORD.matcher(password).matches();
    }

    public boolean checkNickName(String nickName) {
        return nickName != null && NICKNAME.matcher(nickName).matches();
    }
}
