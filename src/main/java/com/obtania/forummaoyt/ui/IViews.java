package com.obtania.forummaoyt.ui;

/**
 * The set-up steps of the app's screens: find the views, load the data, build the objects
 * (requests, listeners) that they use.
 */
public interface IViews {

    void initView();

    void initData();

    void initDataObject();
}
