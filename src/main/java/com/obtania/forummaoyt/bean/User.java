/*
 * Holds the logged-in user's profile and session values. Every field is mutable; uid, username,
 * real name, gender and photo also have getters, while auth, cookie, email, signature and verify
 * status have setters only.
 */
package com.obtania.forummaoyt.bean;

import java.io.Serializable;

/**
 * The logged-in user, cached under "USER".
 */
public class User implements Serializable {
    private String ec_uid;
    private String ec_username;
    private String ec_realname;
    private String ec_auth3;
    /**
     * Stored as plain text, like every other String field of this class.
     */
    private String uc_cookie;
    private String email;
    private String gender;
    private String photourl;
    private String sightml;
    /**
     * The only numeric field; it stays 0 until setVerifystatus is called.
     */
    private int verifystatus;

    public String getEc_uid() {
        return ec_uid;
    }

    public void setEc_uid(String ec_uid) {
        this.ec_uid = ec_uid;
    }

    public String getEc_username() {
        return ec_username;
    }

    public void setEc_username(String ec_username) {
        this.ec_username = ec_username;
    }

    public String getEc_realname() {
        return ec_realname;
    }

    public void setEc_realname(String ec_realname) {
        this.ec_realname = ec_realname;
    }

    public void setEc_auth3(String ec_auth3) {
        this.ec_auth3 = ec_auth3;
    }

    public void setUc_cookie(String uc_cookie) {
        this.uc_cookie = uc_cookie;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getPhotourl() {
        return photourl;
    }

    public void setPhotourl(String photourl) {
        this.photourl = photourl;
    }

    public void setSightml(String sightml) {
        this.sightml = sightml;
    }

    public void setVerifystatus(int verifystatus) {
        this.verifystatus = verifystatus;
    }
}
