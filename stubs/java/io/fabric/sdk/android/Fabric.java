// Stand-in for the Fabric SDK (io.fabric.sdk.android), written from this app's callers.
package io.fabric.sdk.android;

import android.content.Context;

/**
 * Starts no kits: with does nothing.
 */
public class Fabric {

    public static void with(Context context, Object... kits) {
    }
}
