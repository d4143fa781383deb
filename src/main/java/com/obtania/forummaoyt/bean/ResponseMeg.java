/*
 * Holds the result and message of a server reply. Unlike the int result in other replies, result
 * here is a String and must be compared with equals.
 */
package com.obtania.forummaoyt.bean;

import java.io.Serializable;

/**
 * The result and message of a server reply.
 */
public class ResponseMeg implements Serializable {
    private String result;
    private String msg;

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
