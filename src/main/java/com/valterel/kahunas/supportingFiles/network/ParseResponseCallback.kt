/*
 * Maps Retrofit results onto an ApiHelper.ApiRequestCallback. A received response is sorted by its
 * body status into update-required, maintenance, success, logout or generic failure. A transport
 * failure is reported with code -6 and a user-facing message. A refreshed token in any body is
 * saved first.
 */
package com.valterel.kahunas.supportingFiles.network

import com.valterel.kahunas.supportingFiles.DataManager
import android.util.Log
import io.gleap.Gleap
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ParseResponseCallback(val callback: ApiHelper.ApiRequestCallback?, val apiHelper: ApiHelper) : Callback<ApiResponse> {
    override fun onResponse(call: Call<ApiResponse?>, response: Response<ApiResponse?>?) {

        // This runs before the status checks, so the token is stored even when the response is
        // then treated as a failure.
        if(!response?.body()?.updated_token.isNullOrEmpty()){
            DataManager.shared.updateToken(response?.body()?.updated_token ?: "")
        }
        if (response?.body()?.status == -4) {
            callback?.onFailure(
                -4,
                "Our latest update is here. You need to update your app to continue enjoying all the amazing new features."
            )
        } else if (response?.body()?.status == -2) {
            callback?.onFailure(
                -2,
                response?.body()?.message ?: "We are upgrading our server and will be online shortly"
            )
        } else if ((response?.body()?.status ?: 0) >= 1 && (response?.body()?.status ?: 0) < 400) {
            callback?.onResponse(response?.body())
        } else {
            if (apiHelper.shouldLogout(response)) {
                callback?.onFailure(
                    -1,
                    "Login again",
                    response?.body()
                )
            } else {
                // dataIdOrStatus may be null. The body message takes priority over the HTTP status
                // message.
                callback?.onFailure(response?.body()?.dataIdOrStatus, response?.body()?.message ?: response?.message(), response?.body())
            }
        }
    }

    override fun onFailure(call: Call<ApiResponse?>, t: Throwable?) {
        Log.e("Api", t?.message ?: "")
        try {
            // Errors from Gleap reporting are ignored so the callback below still runs.
            Gleap.getInstance().setCustomData("onFailure", t?.stackTraceToString() ?: t.toString())
        }catch (e:Exception){

        }
        // Debuggable builds get the raw throwable message. Otherwise the message is matched
        // case-insensitively to pick a friendly text, with the generic one as the fallback.
        if (DataManager.isDebuggable()){
            callback?.onFailure(-6, t?.message)
        } else if(t?.message?.contains("timed out", true) == true || t?.message?.contains("No address associated with hostname", true) == true){
            callback?.onFailure(-6, ResponseErrorMessage.TimedOut.message)
        }else if(t?.message?.contains("500", true) == true){
            callback?.onFailure(-6, ResponseErrorMessage.Error500.message)
        } else {
            callback?.onFailure(
                -6,
                "Something went wrong.\nPlease try again or contact support for help"
            )
        }
    }

}
