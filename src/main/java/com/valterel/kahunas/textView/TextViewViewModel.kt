/*
 * Holds the text, title, section and user for the text screens; each field stays null until the
 * screen sets it.
 */
package com.valterel.kahunas.textView

import androidx.lifecycle.ViewModel
import com.valterel.kahunas.supportingFiles.model.KIOUser
import com.valterel.kahunas.uiUtils.Section

/** Keeps the text screens' arguments across recreation. */
class TextViewViewModel : ViewModel() {
    var text: String? = null
    var title: String? = null
    var type: Section? = null
    var currentUser: KIOUser? = null
}
