/*
 * Holds one province and the list of its cities. Only the name and the city list have getters;
 * code, level and pcode can be set but not read back here.
 */
package com.obtania.forummaoyt.bean;

import java.io.Serializable;
import java.util.List;

/**
 * A province with its cities.
 */
public class Province implements Serializable {
    private String code;
    private String name;
    private String level;
    private String pcode;
    private List<City> cityList;

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public void setPcode(String pcode) {
        this.pcode = pcode;
    }

    public List<City> getCityList() {
        return cityList;
    }

    /**
     * Stores the list itself, not a copy, so later changes made through the caller's reference
     * show up in getCityList.
     */
    public void setCityList(List<City> cityList) {
        this.cityList = cityList;
    }
}
