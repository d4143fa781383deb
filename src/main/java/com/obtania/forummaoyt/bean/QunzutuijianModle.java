/*
 * Holds the reply listing recommended or searched groups: an int result, a message, and a list of
 * groups. Fields have only getters, so they are filled by deserialization.
 */
package com.obtania.forummaoyt.bean;

import java.io.Serializable;
import java.util.List;

/**
 * The reply of the recommended and searched groups.
 */
public class QunzutuijianModle implements Serializable {
    private int result;
    private String msg;
    /**
     * May be null when the reply carries no data key, so callers check it before iterating.
     */
    private List<DataBean> data;

    public int getResult() {
        return result;
    }

    public String getMsg() {
        return msg;
    }

    public List<DataBean> getData() {
        return data;
    }

    /**
     * One group entry; membernum is text, so counting or sorting by it needs parsing first.
     */
    public static class DataBean implements Serializable {
        private String fid;
        private String name;
        private String icon;
        private String description;
        private String membernum;

        public String getFid() {
            return fid;
        }

        public String getName() {
            return name;
        }

        public String getIcon() {
            return icon;
        }

        public String getDescription() {
            return description;
        }

        public String getMembernum() {
            return membernum;
        }
    }
}
