package com.belrinix.application;

import android.app.Application;

import com.accloud.cloudservice.AC;

/**
 * The application: keeps its instance for the services' broadcasts and starts the cloud SDK.
 */
public class MainApplication extends Application {
	private static MainApplication instance;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		AC.init(this, Config.MAJORDOMAIN, Config.MAJORDOMAINID);
	}

	public static MainApplication getInstance() {
		return instance;
	}
}
