package com.valterel.kahunas.coach.clientView

import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import com.valterel.kahunas.supportingFiles.model.KIOUser
import com.google.gson.Gson

/**
 * The coach's screen of one client, started with the client as JSON under "user". Only the start
 * the check-in viewer calls so far; the client's dashboard it hosts is not joined yet.
 */
class ClientViewActivity : AppCompatActivity() {
    companion object {
        fun start(context: Context, user: KIOUser) {
            context.startActivity(Intent(context, ClientViewActivity::class.java).putExtra("user", Gson().toJson(user)))
        }
    }
}
