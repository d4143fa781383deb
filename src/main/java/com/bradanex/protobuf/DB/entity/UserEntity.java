/*
 * Describes one IM user as a single-chat peer; the name fields feed the contact search in
 * DBInterface and the nickname in RecentInfo. Its session key is built from the peer id and flag,
 * so changing flag moves the user to another session.
 */
package com.bradanex.protobuf.DB.entity;

/**
 * An IM user (IM user id = forum uid). flag is the user's source: 10000 forum, 10004 website, 10006 Fb.
 */
public class UserEntity extends PeerEntity {
    private String mainName;
    private String realName;
    private String avatar;
    private String email;
    private String phone;
    private String birthday;
    private String userAddress;
    private int gender;
    /**
     * Boxed and starting at 0; the setter accepts null.
     */
    private Integer onlineStatus = 0;
    /**
     * Defaults to the forum source, so a user whose flag is never set keys as "1_<peerId>_10000".
     */
    private int flag = 10000;

    @Override
    public int getType() {
        return 1;
    }

    public String getSessionKey() {
        // Example: peer id 7 with the default flag gives "1_7_10000", the same shape
        // MessageEntity.buildSessionKey produces for a single session.
        return "1_" + peerId + "_" + flag;
    }

    public String getMainName() {
        return mainName;
    }

    public void setMainName(String mainName) {
        this.mainName = mainName;
    }

    public String getRealName() {
        return realName;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getUserAddress() {
        return userAddress;
    }

    public void setUserAddress(String userAddress) {
        this.userAddress = userAddress;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public Integer getOnlineStatus() {
        return onlineStatus;
    }

    public void setOnlineStatus(Integer onlineStatus) {
        this.onlineStatus = onlineStatus;
    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }
}
