/*
 * Stand-in for the support library's MultiDex, which no registry here serves. The platform loads
 * every dex file of the app itself, so installing is a no-op.
 */
package android.support.multidex;

import android.content.Context;

public final class MultiDex {
	private MultiDex() {
	}

	public static void install(Context context) {
	}
}
