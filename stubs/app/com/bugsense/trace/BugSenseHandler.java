/*
 * Stand-in for the BugSense crash-report service's client, which no registry serves and which
 * sends reports to an outside service: setup does nothing.
 */
package com.bugsense.trace;

import android.content.Context;

/**
 * Both arguments go unused; repeated calls have no effect.
 */
public class BugSenseHandler {
	public static void setup(Context context, String apiKey) {
	}
}
