// Stand-in for the Stream Chat SDK's ChatUI (io.getstream.chat.android.ui), not the real library: it holds the
// header providers the app sets for image and video requests.
package io.getstream.chat.android.ui

import io.getstream.chat.android.ui.common.helper.ImageHeadersProvider
import io.getstream.chat.android.ui.common.helper.VideoHeadersProvider

object ChatUI {
    var imageHeadersProvider: ImageHeadersProvider = object : ImageHeadersProvider {
        override fun getImageRequestHeaders(url: String): Map<String, String> = emptyMap()
    }

    var videoHeadersProvider: VideoHeadersProvider = object : VideoHeadersProvider {
        override fun getVideoRequestHeaders(url: String): Map<String, String> = emptyMap()
    }
}
