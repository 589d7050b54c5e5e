package com.obvedor.mobile.tracb.android.support;

import android.content.Context;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;

/**
 * Formats user input and reads the device and app facts sent on registration.
 */
public class InputValidator {

	/**
	 * Turns a local ("082 555 1234"), "+" or "00" prefixed number into international digits,
	 * e.g. "27825551234" for country code "27". Anything but digits is dropped.
	 */
	public static String formatMsisdn(String number, String countryCode) {
		String digits = number.replaceAll("[^0-9]", "");

		if (digits.startsWith("00")) {
			digits = digits.substring(2);
		} else if (digits.startsWith("0")) {
			digits = countryCode + digits.substring(1);
		}
		return digits;
	}

	public static String getOsVersion() {
		return Build.VERSION.RELEASE;
	}

	public static String getManufacturer() {
		return Build.MANUFACTURER;
	}

	public static String getModel() {
		return Build.MODEL;
	}

	/**
	 * @return the versionCode of the manifest
	 */
	public static int getAppVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (NameNotFoundException e) {
			// The app's own package is always installed
			throw new RuntimeException("Could not get package name: " + e);
		}
	}
}
