/*
 * Read-only model of the recharge options reply: a result code and a Data object with two lists,
 * the recharge levels as Point and the accepted pay types as Paytype.
 */
package com.obtania.forummaoyt.model;

import java.io.Serializable;
import java.util.List;

/**
 * The recharge levels and pay types.
 */
public class ForpayLevel implements Serializable {
    private int result;
    private Data data;

    public int getResult() {
        return result;
    }

    public Data getData() {
        return data;
    }

    public static class Data implements Serializable {
        private List<Point> point;
        private List<Paytype> paytype;

        public List<Point> getPoint() {
            return point;
        }

        public List<Paytype> getPaytype() {
            return paytype;
        }
    }

    public static class Point implements Serializable {
        private String level;
        /**
         * A string flag, not a boolean, so any test on it compares text.
         */
        private String enable;
        /**
         * Points bought at this level; this and giftpoint read 0 when the reply leaves them out.
         */
        private int point;
        private int giftpoint;

        public int getPoint() {
            return point;
        }

        public int getGiftpoint() {
            return giftpoint;
        }

        public String getLevel() {
            return level;
        }

        public String getEnable() {
            return enable;
        }
    }

    public static class Paytype implements Serializable {
        /**
         * The pay type id is kept as text.
         */
        private String typeid;

        public String getTypeid() {
            return typeid;
        }
    }
}
