/*
 * Serializable value holder for one picker category: a code and a display name, each with a getter
 * and setter, plus an inquiry count held as a String that has only a getter.
 */
package com.obtania.forummaoyt.model;

import java.io.Serializable;

/**
 * A category of the region/category picker.
 */
public class CategoryEntity implements Serializable {
    private String code;
    private String name;
    private String inquiry_num;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getInquiry_num() {
        return inquiry_num;
    }
}
