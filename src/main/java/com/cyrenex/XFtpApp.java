/*
 * Holds two strings at application scope for handing values between screens: setPending stores
 * both, and each take method returns its value once, leaving an empty string for the next read.
 */
package com.cyrenex;

import android.app.Application;

public class XFtpApp extends Application {
	
	private String firstText;
	private String secondText;

	public void setPending(String first, String second) {
		firstText = first;
		secondText = second;
	}

	public String takeSecond( ) {
		String result = secondText;
		secondText = "";
		return result;
	}

	public String takeFirst( ) {
		String result = firstText;
		firstText = "";
		return result;
	}

	@Override
	public void onCreate( ) {
		super.onCreate();
		firstText = "";
		secondText = "";
	}
}
