package com.valterel.kahunas.supportingFiles.clientFragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.valterel.kahunas.client.ClientMainFragment

/**
 * Receives the badge update that a push sends (extra "badge_type") and shows the matching badge on
 * the client home screen, when it is shown.
 */
class UpdateBadgesBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // Dropped when the client home fragment isn't alive. A missing extra passes on null.
        ClientMainFragment.instance?.provider?.updateBadgesFromBroadcast(intent?.getStringExtra("badge_type"))
    }
}
