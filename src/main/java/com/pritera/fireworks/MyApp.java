/*
 * Process-wide static flags shared by the game activity and the settings screen.
 */
package com.pritera.fireworks;

import android.app.Application;

public class MyApp extends Application {
	static boolean soundOn;
	static boolean backOn;
	static boolean autoOn;
	static boolean proVersion;
	
	private static final String PROPERTY_ID = "YOUR_PROPERTY_ID";

	static boolean amazonVersion;

}
