package com.valterel.kahunas.data.business

import android.content.Context
import com.valterel.kahunas.base.common.base.BaseUseCase
import com.valterel.kahunas.base.common.error.ErrorEntity
import com.valterel.kahunas.base.common.functional.Either
import com.valterel.kahunas.checkIn.dailyCheckIn.FillDailyCheckInViewModel
import com.valterel.kahunas.checkIn.fillCheckIn.FillCheckInViewModel
import com.valterel.kahunas.supportingFiles.BunnyLibrary
import com.valterel.kahunas.supportingFiles.DataManager
import com.valterel.kahunas.supportingFiles.KIOBunnyUploadManager
import com.valterel.kahunas.supportingFiles.mediaPicker.model.UwMediaPickerMediaType
import com.valterel.kahunas.supportingFiles.model.KIOCheckInForm
import com.valterel.kahunas.supportingFiles.network.ApiClient
import com.valterel.kahunas.supportingFiles.network.ApiHelper
import com.valterel.kahunas.supportingFiles.network.ApiResponse
import com.valterel.kahunas.supportingFiles.timeZones.DateTimeUtils
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.io.File
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody

/**
 * The check-in being sent is the stored draft (FillCheckInViewModel.saveData runs first): the daily
 * draft for the daily check-in, else the Q&A draft while one is kept, else the weekly one. Returns
 * the form and whether it is the Q&A.
 */
private fun savedCheckIn(gson: Gson, daily: Boolean): Pair<KIOCheckInForm, Boolean>? {
    // The daily check-in reads only the daily draft. With none stored it gets null and never falls
    // back to the weekly draft.
    if (daily) return DataManager.shared.getSavedString(FillDailyCheckInViewModel.currentDailyDataKey)
        ?.let { gson.fromJson(it, KIOCheckInForm::class.java) }?.let { it to false }
    // When both drafts are stored, the Q&A draft wins, because it is checked first.
    listOf(FillCheckInViewModel.currentQnADataKey to true, FillCheckInViewModel.currentDataKey to false).forEach { (key, isQnA) ->
        DataManager.shared.getSavedString(key)?.let { gson.fromJson(it, KIOCheckInForm::class.java) }?.let { return it to isQnA }
    }
    return null
}

/** The local files of one kind attached to the form's fields (already uploaded ones are addresses). */
private fun KIOCheckInForm.localFiles(type: UwMediaPickerMediaType) =
    fieldsDescription.orEmpty().flatMap { it.attachmentsToUpload.orEmpty() }.mapNotNull { it.miMedia }
        .filter { it.mediaType == type && !it.mediaPath.startsWith("http") }.map { it.mediaPath }

/** Uploads the draft's videos to the Bunny library; answers each uploaded video's id with its file path. */
class SubmitVideoUseCase(private val context: Context, private val gson: Gson) {
    /** Set by FillDailyCheckInViewModel: the daily draft's videos are uploaded. */
    var dailyCheckIn = false

    suspend operator fun invoke(libraryId: String): HashMap<String, String> {
        val uploaded = HashMap<String, String>()
        // No draft gives an empty map. A video whose upload returns no id is left out.
        savedCheckIn(gson, dailyCheckIn)?.first?.localFiles(UwMediaPickerMediaType.VIDEO)?.forEach { path ->
            KIOBunnyUploadManager.shared.uploadVideo(BunnyLibrary.CheckIn, libraryId, path, context)?.let { uploaded[it] = path }
        }
        return uploaded
    }
}

/** Sends the draft check-in with its answers, photos and the ids of its uploaded videos. */
class WeeklyCheckInUseCase(private val gson: Gson) {
    /** Set by FillDailyCheckInViewModel: the daily draft is sent, for its own day. */
    var dailyCheckIn = false

    /**
     * Each collection reads the draft again and sends it again.
     */
    operator fun invoke(videoIds: HashMap<String, String>): Flow<Either<ErrorEntity, BaseUseCase.None>> = callbackFlow {
        // With no draft, one error is emitted and the flow ends.
        val (form, isQnA) = savedCheckIn(gson, dailyCheckIn) ?: run {
            trySend(Either.Error(ErrorEntity.ErrorMessage("No check-in to send")))
            close()
            return@callbackFlow
        }
        val dateKey = if (dailyCheckIn) FillDailyCheckInViewModel.dailySelectedDateKey else FillCheckInViewModel.checkInSelectedDateKey
        // A saved date must match the pattern; a missing or unparsable one falls back to now.
        val date = DataManager.shared.getSavedString(dateKey)
            ?.let { DateTimeUtils.convertStrToDateTime(it, "yyyy-MM-dd HH:mm:ss") } ?: DateTimeUtils.getCurrentDateTime()
        val answers = JsonArray()
        form.fieldsDescription.orEmpty().forEach { field ->
            answers.add(JsonObject().apply {
                addProperty("name", field.name)
                addProperty("label", field.label)
                addProperty("type", field.type)
                addProperty("unit", field.unit)
                add("value", field.value)
            })
        }
        val parts = hashMapOf(
            "form_uuid" to ApiClient.toRequestBody(form.uuid),
            "title" to ApiClient.toRequestBody(form.title),
            "is_qna" to ApiClient.toRequestBody(if (isQnA) "1" else "0"),
            "date_utc" to ApiClient.toRequestBody(DateTimeUtils.getUnixTimestampUtc(date)),
            "fields" to ApiClient.toRequestBody(answers.toString()),
            "videos" to ApiClient.toRequestBody(gson.toJson(videoIds.keys)),
        )
        // Listed photos that no longer exist on disk are dropped without an error.
        form.localFiles(UwMediaPickerMediaType.IMAGE).map { File(it) }.filter { it.exists() }.forEach { file ->
            parts["photos[]\"; filename=\"${file.name}\" "] =
                file.asRequestBody(ApiClient.getMimeType(file.extension).toMediaTypeOrNull())
        }
        ApiClient.submitCheckIn(parts, object : ApiHelper.ApiRequestCallback {
            override fun onResponse(response: ApiResponse?) {
                // Any response counts as success; the answer's content is not read.
                trySend(Either.Result(BaseUseCase.None))
                close()
            }

            override fun onFailure(code: Int?, message: String?, response: ApiResponse?) {
                trySend(Either.Error(ErrorEntity.ErrorMessage(message)))
                close()
            }
        })
        // Keeps the flow open until a callback closes it.
        awaitClose()
    }
}
