/*
 * Mutable holder for a friend group's name, total member count and online count, each with a
 * getter and a setter.
 */
package com.obtania.forummaoyt.bean;

import java.io.Serializable;

/**
 * A friend group with its member and online counts.
 */
public class FenzuBean implements Serializable {
    private String name;
    /**
     * Both counts are ints that default to 0; nothing here keeps onlinecount at or below count.
     */
    private int count;
    private int onlinecount;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getOnlinecount() {
        return onlinecount;
    }

    public void setOnlinecount(int onlinecount) {
        this.onlinecount = onlinecount;
    }
}
