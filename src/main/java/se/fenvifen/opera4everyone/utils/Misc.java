/*
 * Reports whether the build product name starts with the sdk_google_ prefix.
 */
package se.fenvifen.opera4everyone.utils;

import android.os.Build;

public final class Misc {

	public static boolean isUnderEmulator() {
		return Build.PRODUCT.startsWith("sdk_google_");
	}

	private Misc() {
		// no instances
	}

}
