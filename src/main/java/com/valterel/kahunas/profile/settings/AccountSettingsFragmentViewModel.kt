/*
 * Holds a one-shot stream of dialog layouts and wraps three account calls. The time zone fetch
 * runs in viewModelScope and reports an Either, so it ends when the view model is cleared. The
 * time zone and water unit updates use ApiClient callbacks. On success each writes the new value
 * into DataManager's current user before calling back.
 */
package com.valterel.kahunas.profile.settings

import androidx.annotation.LayoutRes
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.valterel.kahunas.base.common.error.ErrorEntity
import com.valterel.kahunas.base.common.functional.Either
import com.valterel.kahunas.data.mapper.TimeZoneMapper
import com.valterel.kahunas.network.GeneralErrorImplementation
import com.valterel.kahunas.supportingFiles.DataManager
import com.valterel.kahunas.supportingFiles.model.KIOTimezone
import com.valterel.kahunas.supportingFiles.network.ApiClient
import com.valterel.kahunas.supportingFiles.network.ApiHelper
import com.valterel.kahunas.supportingFiles.network.ApiResponse
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

/** The account settings' server calls; what the server accepts is kept in the stored user. */
class AccountSettingsFragmentViewModel : ViewModel() {

    /**
     * Replay is 0, so a layout sent while nobody collects is lost. The one extra buffer slot lets
     * tryEmit succeed for a slow collector, and a second unread layout makes tryEmit return false
     * and drops it.
     */
    private val dialogLayouts = MutableSharedFlow<Int>(extraBufferCapacity = 1)

    /** Layouts of the Health Connect dialogs the screen is to show. */
    val dialogLayout: Flow<Int> = dialogLayouts

    fun setDialogLayout(@LayoutRes layout: Int) {
        dialogLayouts.tryEmit(layout)
    }

    fun fetchTimeZones(completion: (Either<ErrorEntity, ArrayList<KIOTimezone>>) -> Unit) {
        viewModelScope.launch {
            val errors = GeneralErrorImplementation()
            // A non-successful response becomes an Either.Error built from the HTTP code and
            // message. Any exception, such as a failed call or failed mapping, becomes an
            // Either.Error through getError.
            val result: Either<ErrorEntity, ArrayList<KIOTimezone>> = try {
                val response = ApiClient.timeZones()
                if (response.isSuccessful) Either.Result(TimeZoneMapper().mapToDomainModel(response))
                else Either.Error(errors.getHttpErrors(response) { response.code() to response.message() })
            } catch (e: Exception) {
                Either.Error(errors.getError(e))
            }
            // The completion runs once in every case, on the viewModelScope dispatcher, which is
            // the main thread.
            completion(result)
        }
    }

    /** The completion runs either way, so the screen shows the zone the user has afterwards. */
    fun updateTimeZone(timezone: String, completion: () -> Unit) {
        ApiClient.updateTimeZone(timezone, object : ApiHelper.ApiRequestCallback {
            override fun onResponse(response: ApiResponse?) {
                // With no stored user, the local copy stays unchanged, but the completion still
                // runs.
                DataManager.shared.currentUser?.let { user ->
                    user.timezone = timezone
                    DataManager.shared.updateUser(user)
                }
                completion()
            }

            override fun onFailure(code: Int?, message: String?, response: ApiResponse?) {
                completion()
            }
        })
    }

    /** The completion runs only once the server took the unit. */
    fun updateWaterLevelUnit(symbol: String?, completion: () -> Unit) {
        ApiClient.updateWaterLevelUnit(symbol, object : ApiHelper.ApiRequestCallback {
            override fun onResponse(response: ApiResponse?) {
                DataManager.shared.currentUser?.let { user ->
                    user.water_tracker?.selectedUnit = user.water_tracker?.units?.firstOrNull { it.symbol == symbol }
                    DataManager.shared.updateUser(user)
                }
                completion()
            }

            override fun onFailure(code: Int?, message: String?, response: ApiResponse?) {}
        })
    }
}
