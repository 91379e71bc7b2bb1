/*
 * Binds the shared view model's current check-in to the fragment's screen and fetches its full
 * details. On construction it shows the header for reply entries, wires the back button and an
 * observer, starts the request, and clears the edit flag. Each check-in the observer receives gets
 * a spacer and a title row appended, goes to the presenter for rendering, and may expose an edit
 * button that navigates to an add screen. The fetch callback folds the returned fields and media
 * rows into a copy of the current check-in and publishes it, which reruns the observer.
 */
package com.valterel.kahunas.checkIn.viewCheckIn.viewCheckInPage

import android.graphics.PorterDuff
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.navigation.NavDirections
import androidx.navigation.fragment.findNavController
import com.valterel.kahunas.R
import com.valterel.kahunas.checkIn.viewCheckIn.ViewCheckInShareViewModel
import com.valterel.kahunas.supportingFiles.Extensions
import com.valterel.kahunas.supportingFiles.model.KIOCheckIn
import com.valterel.kahunas.supportingFiles.model.KIOFormField
import com.valterel.kahunas.supportingFiles.network.ApiClient
import com.valterel.kahunas.supportingFiles.network.ApiHelper
import com.valterel.kahunas.supportingFiles.network.ApiResponse
import com.valterel.kahunas.supportingFiles.timeZones.DateTimeUtils
import com.google.gson.Gson
import com.google.gson.JsonPrimitive

/**
 * The controller must already have a view when this is built, since init reads its binding and
 * viewLifecycleOwner, which a fragment only offers while its view exists.
 */
class ViewCheckInProvider(var controller: ViewCheckInFragment, var viewModel: ViewCheckInShareViewModel) {
    private val presenter = ViewCheckInPresenter(controller)

    /**
     * The observer is registered before loadData starts the request, so the published result of
     * the fetch reaches it; the edit flag is reset last, after the request has only been started.
     */
    init {
        updateHeaderVisibility()
        initTargets()
        loadData()
        viewModel.isEditCheckIn = false
    }

    /**
     * Only entries opened with reply parameters get the visible header and title; otherwise the
     * header keeps whatever visibility the layout gives it.
     */
    private fun updateHeaderVisibility() {
        if(controller.checkInReplyParams != null) {
            val binding = controller.binding
            binding?.headerView?.root?.isVisible = true
            binding?.headerView?.headerMainTitle?.text =
                controller.context?.getString(R.string.check_in_details)
        }
    }

    private fun initTargets() {
        val binding = controller.binding
        binding?.headerView?.backBtn?.setOnClickListener {
            controller.activity?.onBackPressed()
        }

        // For example, name "Weekly", day "3" and no date produce the title "Weekly|3|".
        viewModel.currentCheckIn.observe(controller.viewLifecycleOwner) {
            it?.let {checkIn ->
                val date = checkIn.date_utc?.let {
                    DateTimeUtils.formatDateTime(DateTimeUtils.convertUnixTimestampToLocalDateTime(it), "d MMM, yyyy h:mm a")
                }
                // The title is packed as "name|day|date" with empty parts kept, so the presenter can split
                // on "|" by position. It is built from each check-in delivered, so data loadData fetches shows.
                val title = (checkIn.checkin_name ?: "") +
                        "|" + (checkIn.checkin_day_utc ?: "") +
                        "|" + (date ?: "")
                // The id -1 marks the title row, which both the append check below and the edit
                // handler look for as the last item.
                val fields = arrayListOf(KIOFormField(JsonPrimitive(title), id = -1))

                // When the check-in already has a list, localFields is that same list, so the adds
                // below change it in place.
                var localFields = it.fields ?: arrayListOf()
                // An empty list gives a null last item, which leads to the append branch.
                val lastItem = if(localFields.isEmpty()) null
                else localFields[localFields.lastIndex]

                // The list ends with a spacer field and then the title field, marked by id -1. If
                // that pair is absent it is appended; otherwise the title is replaced in place so
                // that repeated emissions never stack duplicate title rows.
                if(lastItem?.id == null || lastItem.id != -1) {
                    localFields.add(KIOFormField())
                    localFields.add(fields.first())
                    checkIn.fields = localFields
                } else {
                    localFields[localFields.lastIndex] = fields.first()
                    checkIn.fields = localFields
                }

                controller.binding?.apply {
                    presenter.initAdapter(this, checkIn)

                    // The edit button appears only for non-QnA check-ins marked editable; a null
                    // can_edit hides it.
                    if(!this@ViewCheckInProvider.controller.isQna && checkIn.can_edit == true) {
                        // Shown again, since a delivery before the fetch may have hidden it.
                        headerView.headerRight.isVisible = true
                        headerView.headerRight.setColorFilter(ContextCompat.getColor(
                            controller.requireContext(),
                            R.color.colorAccent), PorterDuff.Mode.SRC_ATOP)
                        headerView.headerRight.setOnClickListener {
                            // Clicks are ignored while no check-in is current.
                            if(viewModel.currentCheckIn.value != null) {
                                Log.e("ViewCheckIn", "viewModel.isEditCheckIn - Set to true")
                                // Set before navigating so the add screen opened next can see that
                                // the shared check-in is being edited.
                                viewModel.isEditCheckIn = true
                                headerView.headerRight.isVisible = false
                                progressLoadMoreData.isVisible = false
                                var localFields =
                                    viewModel.currentCheckIn.value?.fields ?: arrayListOf()
                                val lastItem =
                                    if (localFields.isEmpty()) null
                                    else localFields[localFields.lastIndex]
                                // The spacer and title are re-added only when missing; the title
                                // used is the one captured in fields when this listener was set.
                                if (lastItem?.id == null || lastItem.id != -1) {
                                    localFields.add(KIOFormField())
                                    localFields.add(fields.first())
                                    viewModel.currentCheckIn.value?.fields = localFields
                                }
                                var action: NavDirections? = null

                                if (controller.isQna) action =
                                    ViewCheckInFragmentDirections.actionViewCheckInFragmentToAddQnaFragment(
                                        null,
                                        hideMenuButtons = false,
                                        isODialog = true,
                                        showTopAction = true
                                    )
                                else
                                    action =
                                        ViewCheckInFragmentDirections.actionViewCheckInFragmentToAddCheckInFragment(
                                            null, null,
                                            true, "",
                                            false, true
                                        )
                                controller.findNavController().navigate(action)
                            }

                        }
                    } else headerView.headerRight.isVisible = false
                }
            }

        }
    }

    fun loadData() {
        // Without a UUID, for example when a null checkIn was published, no request is made.
        val checkInUUID = viewModel.currentCheckIn.value?.uuid ?: return

        val callback = object : ApiHelper.ApiRequestCallback {
            override fun onResponse(response: ApiResponse?) {
                try {
                    // A response whose data is not a JSON object makes asJsonObject throw, and a
                    // null data element makes Gson return null so the next line throws; the outer
                    // catch swallows both and the screen keeps its current check-in.
                    val data = Gson().fromJson(response?.data?.asJsonObject, KIOCheckIn::class.java)
                    // Keeps the already known date when the response omits it.
                    if(data.date_utc == null) data.date_utc = viewModel.currentCheckIn.value?.date_utc

                    //if there are photos or videos received, they would be imitating the structure of a form field and for that, adding those media to the data as FormFields to render them in the UI

                    if (response?.data?.asJsonObject?.has("photos") == true) {
                        // Thumbnails are null when thumbPhotos is missing, not an array, or fails
                        // to parse; the photos row is still added without them.
                        val thumbnails: ArrayList<String>? = try {
                            if (response.data?.asJsonObject?.has("thumbPhotos") == true &&
                                response.data?.asJsonObject?.get("thumbPhotos")?.isJsonArray == true) {
                                ArrayList(Gson().fromJson(response.data?.asJsonObject?.getAsJsonArray("thumbPhotos"), Array<String>::class.java).asList())
                            } else null
                        } catch (e: Exception) {
                            e.printStackTrace()
                            null
                        }

                        val photos = response.data?.asJsonObject?.get("photos")
                        // A JSON null photos value adds no row; the row is also skipped when the
                        // parsed check-in has no field list, since add is called through a
                        // null-safe call.
                        if(photos != null && !photos.isJsonNull) {
                            data.fields?.add(KIOFormField(
                                response.data?.asJsonObject?.get("photos"),
                                controller.context?.getString(R.string.label_photos),
                                null, thumbnails))
                        }


                    }
                    // Videos are appended after photos and carry no thumbnails.
                    if (response?.data?.asJsonObject?.has("videos") == true) {
                        val videos = response.data?.asJsonObject?.get("videos")
                        if(videos != null && !videos.isJsonNull) {
                            data.fields?.add(
                                KIOFormField(
                                    response.data?.asJsonObject?.get("videos"),
                                    controller.context?.getString(R.string.label_videos)
                                ))
                        }

                    }


                    // The fetched fields, and the fetched name, day, date and edit flag where sent,
                    // replace those of the current check-in, whose ids stay, unless another check-in
                    // is current by now. This triggers the observer, which appends the title rows again.
                    viewModel.currentCheckIn.value?.takeIf { it.uuid == checkInUUID }?.let { local ->
                        viewModel.currentCheckIn.value = local.copy(
                            fields = data.fields, checkin_name = data.checkin_name ?: local.checkin_name,
                            checkin_day_utc = data.checkin_day_utc ?: local.checkin_day_utc, date_utc = data.date_utc ?: local.date_utc,
                            can_edit = data.can_edit ?: local.can_edit)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            // Messages containing "found" in any case, such as "Not Found", are not shown; other
            // failures are shown only while the fragment is attached to an activity.
            override fun onFailure(code: Int?, message: String?, response: ApiResponse?) {
                val msg = message ?: ""
                if (!msg.contains("found", true)) {
                    controller.activity?.let {
                        Extensions.showFailureMessage(it, message)
                    }
                }
            }
        }

        if (controller.isQna) {
            // A QnA fetch also sends a client UUID: the check-in's user_uuid, else the current
            // user's UUID, else an empty string.
            val clientUUID = viewModel.currentCheckIn.value?.user_uuid ?: (controller.currentUser?.uuid ?: "")
            ApiClient.viewQnA(checkInUUID, clientUUID, callback)
        } else ApiClient.viewCheckIn(checkInUUID, callback)
    }
}
