/*
 * Edits one plan of the section in `type` and sends it to the server through ApiClient. The caller
 * sets `type` before JSON is parsed into `currentPlan` by setCurrentPlanFromJson. savePlan then
 * picks a path. Document plans go through savePDFPlan, which first deletes the names in
 * `attachmentsToDelete` and then uploads the files in `attachments` as multipart parts. Other
 * plans are turned into form fields for their section. Successful paths end in uploadPlan, and the
 * callback gets an empty string on success or a message on failure.
 */
package com.valterel.kahunas.coach.editPlan

import android.content.Context
import android.webkit.MimeTypeMap
import android.webkit.URLUtil
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.anggrayudi.storage.file.fullName
import com.anggrayudi.storage.file.mimeTypeByFileName
import com.anggrayudi.storage.file.openInputStream
import com.valterel.kahunas.supportingFiles.model.KIOAttachment
import com.valterel.kahunas.supportingFiles.model.KIODietPlan
import com.valterel.kahunas.supportingFiles.model.KIODietPlanType
import com.valterel.kahunas.supportingFiles.model.KIOPlan
import com.valterel.kahunas.supportingFiles.model.KIOSupplementPlan
import com.valterel.kahunas.supportingFiles.model.KIOWorkoutPlan
import com.valterel.kahunas.supportingFiles.model.KIOWorkoutPlanType
import com.valterel.kahunas.supportingFiles.network.ApiClient
import com.valterel.kahunas.supportingFiles.network.ApiHelper
import com.valterel.kahunas.supportingFiles.network.ApiResponse
import com.valterel.kahunas.uiUtils.Section
import com.google.gson.Gson
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody

class EditPlanViewModel(private val gson: Gson) : ViewModel() {

    var forClient: Boolean = false
    /**
     * Chooses which plan class JSON is parsed into and which API method and id field names are
     * sent; while null, parsing is skipped and saving reports an error.
     */
    var type: Section? = null
    /**
     * Typed as Any, so readers cast it with as?; a value of another class yields null and the
     * branch that needs it is skipped.
     */
    var currentPlan = MutableLiveData<Any>()
    /**
     * Only entries that are KIOAttachment are uploaded, and others are ignored; a document plan
     * can be saved only while this list is non-empty.
     */
    var attachments = ArrayList<Any>()
    /**
     * Serialized as a JSON array of names and sent for deletion before any document upload.
     */
    var attachmentsToDelete = ArrayList<String>()

    /**
     * Keeps the previous plan's type when the new JSON has none: if the old plan's type is "2" and
     * the JSON has no type, the new plan gets "2".
     */
    fun setCurrentPlanFromJson(json: String) {
        val oldPlan = currentPlan.value as? KIOPlan
        var planType = oldPlan?.type

        // Any other section, or a null `type`, returns early and leaves `currentPlan` unchanged.
        val item: KIOPlan = when (type) {
            Section.DietPlans -> gson.fromJson(json, KIODietPlan::class.java)
            Section.WorkoutPlans -> gson.fromJson(
                json,
                KIOWorkoutPlan::class.java
            )
            Section.SupplementPlans -> gson.fromJson(
                json,
                KIOSupplementPlan::class.java
            )
            else -> return
        }
        if (item.type != null) {
            planType = item.type
        }
        item.type = planType
        currentPlan.value=item
    }

    /**
     * The `notify` value is sent as the notify_user field; the callback receives an empty string
     * when the server accepts the plan.
     */
    fun savePlan(
        context: Context, notify: Int,
        callback: (error: String) -> Unit
    ) {
        val plan = currentPlan.value as? KIOPlan
        // The document check compares against the diet plan Documents value whatever the section
        // is.
        if (plan?.type == KIODietPlanType.Documents.value) {
            if (attachments.isNotEmpty()) {

                savePDFPlan(context, notify, callback)
            } else {
                callback("File is required, please upload a file.")
            }
        } else {
            // If `currentPlan` holds a class that doesn't match the section, the let block is
            // skipped and the callback is not invoked.
            when (type) {
                Section.DietPlans -> {
                    (currentPlan.value as? KIODietPlan)?.let {
                        saveDietPlan(it, notify, callback)
                    }
                }
                Section.WorkoutPlans -> {

                    (currentPlan.value as? KIOWorkoutPlan)?.let {

                        saveWorkoutPlan(it, notify, callback)
                    }
                }
                Section.SupplementPlans -> {
                    (currentPlan.value as? KIOSupplementPlan)?.let {

                        saveSupplementPlan(it, notify, callback)
                    }
                }
                else -> {
                    callback("Unable to submit\nPlease contact support for help")
                }
            }
        }
    }

    /**
     * A null planId selects the add method; otherwise the edit method is used and the id is sent
     * as supplement_id.
     */
    private fun saveSupplementPlan(
        plan: KIOSupplementPlan,
        notifyUser: Int,
        callback: (error: String) -> Unit
    ) {
        var requests = HashMap<String, RequestBody>()
        val method = if (plan.planId == null) {
            "addsupplementplan"
        } else {
            requests["supplement_id"] = ApiClient.toRequestBody(plan.planId)
            "editsupplementplan"
        }
        requests["notify_user"] = ApiClient.toRequestBody(notifyUser.toString())
        requests["title"] = ApiClient.toRequestBody(plan.title)
        // A missing type is sent as "1".
        requests["type"] = ApiClient.toRequestBody(plan.type ?: "1")
        requests["additional_notes"] = ApiClient.toRequestBody(plan.additional_notes)

        // With no supplement details the mapped list is null, and Gson serializes it as the text
        // "null".
        val supplementDicts = plan.supplement_details?.map {
            it.dict
        }
        val json = gson.toJson(supplementDicts)
        requests["supplement_detail"] = ApiClient.toRequestBody(json)
        uploadPlan(method, requests, callback)
    }

    private fun saveWorkoutPlan(
        plan: KIOWorkoutPlan,
        notifyUser: Int,
        callback: (error: String) -> Unit
    ) {
        var requests = HashMap<String, RequestBody>()
        // Same add/edit choice as for supplements, with the id sent as workout_uuid.
        val method = if (plan.planId == null) {
            "addworkoutplan"
        } else {
            requests["workout_uuid"] = ApiClient.toRequestBody(plan.planId)
            "editworkoutplan"
        }
        requests["notify_user"] = ApiClient.toRequestBody(notifyUser.toString())
        requests["title"] = ApiClient.toRequestBody(plan.title)
        requests["type"] = ApiClient.toRequestBody(plan.type)
        // Simple plans send their raw text; other types send a JSON array of workout dicts, which
        // is "[]" when the list is null because of orEmpty.
        if (plan.type == KIOWorkoutPlanType.Simple.value) {
            requests["workout_contents"] = ApiClient.toRequestBody(plan.workout_plans_simple)
        } else {
            val workoutDicts = plan.workout_plans?.map {
                it.dict
            }.orEmpty()
            requests["workout_contents"] = ApiClient.toRequestBody(gson.toJson(workoutDicts))
        }
        uploadPlan(method, requests, callback)
    }

    private fun saveDietPlan(
        plan: KIODietPlan,
        notifyUser: Int,
        callback: (error: String) -> Unit
    ) {
        var requests = HashMap<String, RequestBody>()
        val method = if (plan.planId == null) {
            "adddietplan"
        } else {
            requests["diet_uuid"] = ApiClient.toRequestBody(plan.planId)
            "editdietplan"
        }
        requests["notify_user"] = ApiClient.toRequestBody(notifyUser.toString())
        requests["title"] = ApiClient.toRequestBody(plan.title)
        requests["type"] = ApiClient.toRequestBody(plan.type ?: "1")
        // Each day dict is built with the plan type, which defaults to "1" as in the type field.
        val dayDicts = plan.diet_days?.map {
            it.getDict(plan.type ?: "1")
        }
        // A plan without days sends the literal text "null" for dietplan.
        if (dayDicts == null) {
            requests["dietplan"] = ApiClient.toRequestBody("null")
        } else {
            val json = gson.toJson(dayDicts)
            requests["dietplan"] = ApiClient.toRequestBody(json)
        }
        // initSettings runs first when settings are null or empty, before settings are serialized.
        if (plan.settings.isNullOrEmpty()) {
            plan.initSettings()
        }
        val json = gson.toJson(plan.settings)
        requests["settings"] = ApiClient.toRequestBody(json)
        uploadPlan(method, requests, callback)
    }

    /**
     * Deletion must succeed before files are uploaded; if it fails, the server message goes to the
     * callback and nothing is uploaded.
     */
    private fun savePDFPlan(
        context: Context,
        notifyUser: Int,
        callback: (error: String) -> Unit
    ) {
        if (attachmentsToDelete.isNotEmpty()) {
            val currentPlan = currentPlan.value as? KIOPlan

            // The section is sent as a short code, and any other section sends an empty string; a
            // missing planId is also sent as an empty string.
            val type = when (type) {
                Section.DietPlans -> "dp"
                Section.WorkoutPlans -> "wp"
                Section.SupplementPlans -> "sp"
                else -> ""
            }
            val planId = currentPlan?.planId ?: ""

            val filesToDelete = gson.toJson(attachmentsToDelete)
            ApiClient.deletePlanDocument(
                type,
                planId,
                filesToDelete,
                object : ApiHelper.ApiRequestCallback {
                    override fun onFailure(code: Int?, message: String, response: ApiResponse?) {
                        callback(message)
                    }

                    override fun onResponse(response: ApiResponse) {
                        uploadPDFPlan(context, notifyUser, callback)
                    }
                })
        } else {
            uploadPDFPlan(context, notifyUser, callback)
        }
    }

    /**
     * Builds the same id fields and method names as the other save functions, then adds one file
     * part per readable media path or document under `attachmentName`.
     */
    fun uploadPDFPlan(
        context: Context,
        notify: Int,
        callback: (error: String) -> Unit
    ) {

        // The hard cast throws if `currentPlan` is null or isn't a KIOPlan.
        val plan = currentPlan.value as KIOPlan
        var requests = HashMap<String, RequestBody>()
        var attachmentName = ""
        val methodName = when (type) {
            Section.DietPlans -> {
                attachmentName = "dietplan"
                if (plan.planId == null) {
                    "adddietplan"
                } else {
                    requests["diet_uuid"] = ApiClient.toRequestBody(plan.planId)
                    "editdietplan"
                }
            }
            Section.WorkoutPlans -> {
                attachmentName = "workout_contents"
                if (plan.planId == null) {
                    "addworkoutplan"
                } else {
                    requests["workout_uuid"] = ApiClient.toRequestBody(plan.planId)
                    "editworkoutplan"
                }
            }
            Section.SupplementPlans -> {
                attachmentName = "supplement_files"
                if (plan.planId == null) {
                    "addsupplementplan"
                } else {
                    requests["supplement_id"] = ApiClient.toRequestBody(plan.planId)
                    "editsupplementplan"
                }
            }
            else -> {
                callback("Unable to submit\nPlease contact support for help")
                ""
            }
        }
        requests["notify_user"] = ApiClient.toRequestBody(notify.toString())
        requests["title"] = ApiClient.toRequestBody(plan.title)
        requests["type"] = ApiClient.toRequestBody(plan.type ?: "1")
        // A single attachment can add both a media file part and a document part.
        for (attachment in attachments) {
            (attachment as? KIOAttachment)?.let { planAttachment ->
                planAttachment.miMedia?.let {
                    it.mediaPath?.let { path ->
                        try {

                            val file = ApiHelper()
                                .createTemporaryFile(
                                    context,
                                    path
                                )

                            // The extension is taken from the path, so ".../photo.jpg" gives
                            // "jpg", and it selects the MIME type.
                            var extension = MimeTypeMap.getFileExtensionFromUrl(path)
                            var fileName = URLUtil.guessFileName(
                                path, null,
                                MimeTypeMap.getFileExtensionFromUrl(extension)
                            )
                            // Every "mp3" in the name is replaced, so "song.mp3" becomes
                            // "song.m4a".
                            fileName = fileName.replace("mp3", "m4a")
                            val mimeType = ApiClient.getMimeType(extension)
                            val requestFile = RequestBody.create(
                                mimeType.toMediaType(),
                                file
                            )
                            // The part key carries the file name for the multipart upload
                            requests["$attachmentName[]\"; filename=\"$fileName\" "] = requestFile
                        } catch (e: Exception) {
                            // A file that cannot be read stops the upload and is reported.
                            e.printStackTrace()
                            callback("Unable to read the attached file")
                            return
                        }
                    }


                }
                // Reads the document through the storage library's DocumentFile helpers rather
                // than a file path.
                planAttachment.document?.let {
                    try {
                        // A document whose stream cannot be opened stops the upload and is
                        // reported.
                        val inputStream = it.openInputStream(context)
                            ?: throw java.io.IOException("Unable to open ${it.name}")

                        // use closes the stream after reading, even on failure; the name falls
                        // back to fullName when `name` is null.
                        inputStream.use { stream ->
                            val fileName = it.name ?: it.fullName

                            val mimeType = it.mimeTypeByFileName
                            // The whole document is read into memory before the request is built.
                            val fileBytes = stream.readBytes()
                            val requestFile = RequestBody.create(
                                mimeType?.toMediaType(),
                                fileBytes
                            )
                            // With attachmentName "dietplan" and fileName "a.pdf" the key is
                            // `dietplan[]"; filename="a.pdf" `; two files with the same name give
                            // the same key, so the later one replaces the earlier.
                            requests["$attachmentName[]\"; filename=\"$fileName\" "] = requestFile
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        callback("Unable to read the attached file")
                        return
                    }
                }
            }
        }
        // Runs even when no attachment produced a part, so the request then carries only the text
        // fields.
        uploadPlan(methodName, requests, callback)
    }



    /**
     * Callers tell success from failure only by whether the string is empty, so a failure reported
     * with an empty message would look like success.
     */
    private fun uploadPlan(
        methodName: String,
        requestBodyMap: HashMap<String, RequestBody>,
        callback: (error: String) -> Unit
    ) {

        ApiClient.saveEditPlan(methodName, requestBodyMap, object : ApiHelper.ApiRequestCallback {
            override fun onFailure(code: Int?, message: String, response: ApiResponse?) {
                callback(message)
            }

            override fun onResponse(response: ApiResponse) {
                callback("")
            }
        })
    }

}
