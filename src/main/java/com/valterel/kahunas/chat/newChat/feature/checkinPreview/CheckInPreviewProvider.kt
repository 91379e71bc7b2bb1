/*
 * Drives the check-in preview: constructing it shows the header, hooks up the back button and an
 * observer on the shared check-in, then requests the full record. Every value posted to
 * currentCheckIn, whether the seed or the fetched result, becomes one pipe-joined title field
 * passed with the check-in to the presenter. The fetch parses the response into a KIOCheckIn,
 * appends photo and video fields, and posts it back, which runs the observer again. It must be
 * created after the fragment's view exists, since it uses binding and viewLifecycleOwner.
 */
package com.valterel.kahunas.chat.newChat.feature.checkinPreview

import android.view.View
import com.valterel.kahunas.R
import com.valterel.kahunas.checkIn.viewCheckIn.ViewCheckInShareViewModel
import com.valterel.kahunas.supportingFiles.Extensions.showFailureMessage
import com.valterel.kahunas.supportingFiles.model.KIOCheckIn
import com.valterel.kahunas.supportingFiles.model.KIOFormField
import com.valterel.kahunas.supportingFiles.network.ApiClient
import com.valterel.kahunas.supportingFiles.network.ApiHelper
import com.valterel.kahunas.supportingFiles.network.ApiResponse
import com.valterel.kahunas.supportingFiles.timeZones.DateTimeUtils
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonPrimitive

class CheckInPreviewProvider(var controller: CheckInPreviewFragment, var viewModel: ViewCheckInShareViewModel) {
    internal var presenter: CheckInPreviewPresenter = CheckInPreviewPresenter(controller)

    init {
        // Runs in this order so the observer is registered before loadData can post a fetched
        // value.
        updateHeaderVisibility()
        initTargets()
        loadData()
    }

    private fun updateHeaderVisibility() {
        // The header shows only when opened with reply params; otherwise it keeps its layout
        // default.
        if (controller.checkInReplyParams != null) {
            controller.binding?.headerView?.root?.visibility = View.VISIBLE
            controller.binding?.headerView?.headerMainTitle?.text = controller.context?.getString(R.string.check_in_details)
        }
    }

    private fun initTargets() {
        controller.binding?.headerView?.backBtn?.setOnClickListener {
            controller.activity?.onBackPressed()
        }

        viewModel.currentCheckIn.observe(controller.viewLifecycleOwner) { checkIn ->
            val dateTime = checkIn?.date_utc?.let { DateTimeUtils.convertUnixTimestampToLocalDateTime(it) }
            // The pattern gives the day without padding, a short month name, the year and a
            // 12-hour time with AM or PM.
            val dateString = dateTime?.let { DateTimeUtils.formatDateTime(it, "d MMM, yyyy h:mm a") }

            val checkInName = checkIn?.checkin_name ?: ""
            val dueDate = checkIn?.checkin_day_utc ?: ""
            val completedDate = dateString ?: ""
            // Built from each check-in delivered, for example "Weekly||" when only the name is
            // known, so the one loadData fetches shows its own.
            val combinedString = "$checkInName|$dueDate|$completedDate"

            val titleFields = arrayListOf(
                KIOFormField(JsonPrimitive(combinedString)),
            )
            // The check-in may be null here when nothing was seeded.
            presenter.setData(checkIn, titleFields)
        }
    }

    /* ==================================================
     * DATA
     * ================================================== */
    fun loadData() {
        // Without a uuid no request is made and the screen keeps only the seed.
        viewModel.currentCheckIn.value?.uuid?.let { uuid ->
            val callback = object : ApiHelper.ApiRequestCallback {
                override fun onResponse(response: ApiResponse?) {
                    try {
                        val kioCheckIn: KIOCheckIn = Gson().fromJson(response?.data?.asJsonObject, KIOCheckIn::class.java)
                        // Keeps the date already known from the seed when the response omits it.
                        kioCheckIn.date_utc = kioCheckIn.date_utc ?: viewModel.currentCheckIn.value?.date_utc

                        // add photos to the list of items with thumb photos
                        if (response?.data?.asJsonObject?.has("photos") == true) {
                            // A bad thumbPhotos entry becomes null here, so photos are still added
                            // without thumbnails.
                            val thumbnailPhotos: ArrayList<String>? = try {
                                if (response.data?.asJsonObject?.has("thumbPhotos") == true &&
                                    response.data?.asJsonObject?.get("thumbPhotos")?.isJsonArray == true
                                ) {
                                    val thumbnailPhotosJson: JsonArray? = response.data?.asJsonObject?.getAsJsonArray("thumbPhotos")
                                    val thumbnailPhotosArray = Gson().fromJson<Array<String>>(
                                        thumbnailPhotosJson,
                                        Array<String>::class.java,
                                    )
                                    arrayListOf(*thumbnailPhotosArray)
                                } else {
                                    null
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                                null
                            }
                            val photosJson = response.data?.asJsonObject?.get("photos")
                            if (photosJson != null && !photosJson.isJsonNull) {
                                // Added only when the parsed check-in has a fields list; the
                                // thumbnails ride along as the field's last argument.
                                kioCheckIn.fields?.add(KIOFormField(photosJson, controller.context?.getString(R.string.label_photos), null, thumbnailPhotos))
                            }
                        }
                        // add videos to the list of items
                        if (response?.data?.asJsonObject?.has("videos") == true) {
                            val videosJson = response.data?.asJsonObject?.get("videos")
                            if (videosJson != null && !videosJson.isJsonNull) {
                                // Videos get a labelled field but no thumbnails.
                                kioCheckIn.fields?.add(KIOFormField(videosJson, controller.context?.getString(R.string.label_videos)))
                            }
                        }
                        // Posting here reruns the observer, which rebuilds the title and refreshes
                        // the presenter.
                        viewModel.currentCheckIn.value = kioCheckIn
                    } catch (e: Exception) {
                        // A parse failure leaves the previous check-in displayed and shows an error.
                        e.printStackTrace()
                        controller.activity?.showFailureMessage(controller.context?.getString(R.string.error_occured_details))
                    }
                }

                override fun onFailure(code: Int?, message: String?, response: ApiResponse?) {
                    // A message containing "found" in any case, such as "Not found", is dropped
                    // without showing anything.
                    if ((message ?: "").contains("found", true)) {
                        return
                    }
                    controller.activity?.let {
                        it.showFailureMessage(message)
                    }
                }
            }
            // The QnA request also needs a user uuid: it takes the check-in's user_uuid, then the
            // current user's, else an empty string.
            if (controller.isQna) {
                val userUuid = viewModel.currentCheckIn.value?.user_uuid ?: controller.currentUser?.uuid ?: ""
                ApiClient.viewQnA(uuid, userUuid, callback)
            } else {
                ApiClient.viewCheckIn(uuid, callback)
            }
        }
    }
}
