/*
 * Holds a saved login whose identity is its name and password. Equality and hashing use those two
 * fields only, so the uid set through setUid never affects lookups in sets or maps.
 */
package com.obtania.forummaoyt.bean;

import java.io.Serializable;
import java.util.Objects;

/**
 * A saved login; two are equal when name and password are.
 */
public class LoginUser implements Serializable {
    private String loginname;
    private String loginpassword;
    private String uid;

    public String getLoginname() {
        return loginname;
    }

    public void setLoginname(String loginname) {
        this.loginname = loginname;
    }

    public String getLoginpassword() {
        return loginpassword;
    }

    public void setLoginpassword(String loginpassword) {
        this.loginpassword = loginpassword;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    /**
     * Two logins with the same name and password but different uids compare equal. Objects.equals
     * treats two null names or two null passwords as a match.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof LoginUser)) {
            return false;
        }
        LoginUser other = (LoginUser) o;
        return Objects.equals(loginname, other.loginname) && Objects.equals(loginpassword, other.loginpassword);
    }

    /**
     * Hashes the same two fields that equals compares, so equal logins always share a hash code.
     */
    @Override
    public int hashCode() {
        return Objects.hash(loginname, loginpassword);
    }
}
