/*
 * Writes a message wrapped in === markers to the debug log under tag kploger.
 */
package com.bralavel.kplus.util;

import android.util.Log;

public class KPlusLogUtil {
	public static void logError(String msg) {
		Log.d("kploger", "=== " + msg + " ===");
	}
}
