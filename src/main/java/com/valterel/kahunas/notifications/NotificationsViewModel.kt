package com.valterel.kahunas.notifications

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.valterel.kahunas.remoteMessages.KIONotification
import com.valterel.kahunas.supportingFiles.model.KIOPagination

/** The loaded pages of notifications and the paging state of the list. */
class NotificationsViewModel : ViewModel() {
    val notificationsList = MutableLiveData<ArrayList<KIONotification>>()

    /** When set, only the notifications this user sent are shown. */
    var selectedUser: String? = null
    var loadMoreEnabled = true
    var pagination: KIOPagination? = null

    /**
     * Null until the first page is set; a null or empty selectedUser shows every notification.
     */
    fun filteredArray(): List<KIONotification>? =
        notificationsList.value?.filter { selectedUser.isNullOrEmpty() || it.sender_uuid == selectedUser }
}
