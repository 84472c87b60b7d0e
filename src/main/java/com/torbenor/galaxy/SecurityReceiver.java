/*
 * Passes the broadcast's message extra to the Flutter result held in PlayerHolder.securityResult
 * and then empties that field, so broadcasts arriving while it is null change nothing.
 */
package com.torbenor.galaxy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import media.player.PlayerHolder;

/** The security center's "com.torbenor.security.logoff" broadcasts answer the Flutter call that opened it, once. */
public class SecurityReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (PlayerHolder.securityResult != null) {
            // An intent without the extra answers with null.
            PlayerHolder.securityResult.success(intent.getStringExtra("message"));
            PlayerHolder.securityResult = null;
        }
    }
}
