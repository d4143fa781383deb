/*
 * Read-only model of the favourites reply: a result code, a message and a data object whose list
 * holds one tid and subject per favourite thread; none of the classes has setters.
 */
package com.obtania.forummaoyt.model;

import java.io.Serializable;
import java.util.List;

/**
 * The reply of forum/GetFavoriteList.
 */
public class FavoratesModle implements Serializable {
    private int result;
    private String msg;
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
        /**
         * Has no initial value, so it stays null unless the reply filled it.
         */
        private List<ListBean> list;

        public List<ListBean> getList() {
            return list;
        }

        public static class ListBean implements Serializable {
            private String tid;
            private String subject;

            public String getTid() {
                return tid;
            }

            public String getSubject() {
                return subject;
            }
        }
    }
}
