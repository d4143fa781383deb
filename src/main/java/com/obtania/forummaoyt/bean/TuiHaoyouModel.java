/*
 * Holds the recommended friends reply. The people sit two levels down, at data, then list, then
 * ListBean, so a caller reaches them only through getData().getList().
 */
package com.obtania.forummaoyt.bean;

import java.io.Serializable;
import java.util.List;

/**
 * The reply of the recommended friends.
 */
public class TuiHaoyouModel implements Serializable {
    private int result;
    private String msg;
    /**
     * Null when the reply has no data object; checking it avoids a NullPointerException on
     * getList.
     */
    private DataBean data;

    public int getResult() {
        return result;
    }

    public String getMsg() {
        return msg;
    }

    public DataBean getData() {
        return data;
    }

    public static class DataBean implements Serializable {
        private List<ListBean> list;

        public List<ListBean> getList() {
            return list;
        }

        /**
         * One recommended person: uid, username and icon, all kept as text.
         */
        public static class ListBean implements Serializable {
            private String uid;
            private String username;
            private String member_icon;

            public String getUid() {
                return uid;
            }

            public String getUsername() {
                return username;
            }

            public String getMember_icon() {
                return member_icon;
            }
        }
    }
}
