package com.obtania.forummaoyt.bean;

import java.util.Map;

/**
 * The result of an Alipay payment, read from the map PayTask returns.
 */
public class PayResult {
    private String result;
    private String resultStatus;

    public PayResult(Map<String, String> rawResult) {
        if (rawResult == null) {
            return;
        }
        result = rawResult.get("result");
        resultStatus = rawResult.get("resultStatus");
    }

    public String getResult() {
        return result;
    }

    public String getResultStatus() {
        return resultStatus;
    }
}
