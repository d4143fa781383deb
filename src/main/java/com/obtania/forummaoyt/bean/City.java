package com.obtania.forummaoyt.bean;

import java.io.Serializable;

/**
 * A city of a province; pcode is the province code.
 */
public class City implements Serializable {
    private String code;
    private String name;
    private String pcode;

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getPcode() {
        return pcode;
    }
}
