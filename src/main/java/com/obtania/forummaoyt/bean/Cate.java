/*
 * Read-only enquiry category with no setters, so its fields can only be filled by reflection or
 * deserialization.
 */
package com.obtania.forummaoyt.bean;

import java.io.Serializable;

/**
 * An enquiry category with its enquiry count (data.cateList[]).
 */
public class Cate implements Serializable {
    private String code;
    private String name;
    /**
     * The count is a String; parse it before doing arithmetic.
     */
    private String inquiry_num;

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getInquiry_num() {
        return inquiry_num;
    }
}
