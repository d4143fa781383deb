package com.obtania.forummaoyt.bean;

import java.io.Serializable;
import java.util.List;

/**
 * The data of a notice list reply.
 */
public class NoticeListResponse implements Serializable {
    private List<NoticeModel> message;

    public List<NoticeModel> getMessage() {
        return message;
    }
}
