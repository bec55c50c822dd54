/*
 * Holds one shared Tracker that MainActivity.trackScreen creates on first use.
 */
package com.norvezo;

import android.app.Application;

import o1.Tracker;

public class CFNApplication extends Application {
    public Tracker tracker = null;
}
