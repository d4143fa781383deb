package com.obtania.forummaoyt.bean;

import java.io.Serializable;

/**
 * A level of the enquiry category path (data.router[]).
 */
public class ParentFenLei implements Serializable {
    private String catecode;
    private String name;

    public String getCatecode() {
        return catecode;
    }

    public String getName() {
        return name;
    }
}
