/*
 * Initialises xUtils with the application once at process start, before any screen asks it to
 * inject views.
 */
package com.elletix.funsoso;

import android.app.Application;

import org.xutils.x;

public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        x.Ext.init(this);
    }
}
