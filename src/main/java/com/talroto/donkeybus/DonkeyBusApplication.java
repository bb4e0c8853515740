/*
 * Initializes the Baidu map SDK with the application context when the app process starts, before
 * any activity is created.
 */
package com.talroto.donkeybus;

import android.app.Application;

import com.baidu.mapapi.SDKInitializer;

/** 
 * Title: DonkeyBusApplication.java 
 */  

public class DonkeyBusApplication extends Application {

	@Override
	public void onCreate() {       
        super.onCreate();
        SDKInitializer.initialize(this);
        
    } 
}
