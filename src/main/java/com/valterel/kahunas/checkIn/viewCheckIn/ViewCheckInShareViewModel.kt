/*
 * Holds the check-in screen's state shared across the activity: the current user and check-in as
 * observable values, a list of client check-ins, and two mode flags.
 */
package com.valterel.kahunas.checkIn.viewCheckIn

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.valterel.kahunas.supportingFiles.model.KIOCheckIn
import com.valterel.kahunas.supportingFiles.model.KIOUser

class ViewCheckInShareViewModel : ViewModel() {
  var currentUser = MutableLiveData<KIOUser?>()
  var currentCheckIn = MutableLiveData<KIOCheckIn?>()
  var clientsCheckIns = MutableLiveData<ArrayList<KIOCheckIn>>()
  var isEditCheckIn = false
  var isQnA = false
}
