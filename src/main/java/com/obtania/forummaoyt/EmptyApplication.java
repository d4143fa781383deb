/*
 * Application subclass adding nothing beyond MultiDexApplication's own startup.
 */
package com.obtania.forummaoyt;

import androidx.multidex.MultiDexApplication;

public class EmptyApplication extends MultiDexApplication {
    @Override
    public void onCreate() {
        super.onCreate();
    }

}
