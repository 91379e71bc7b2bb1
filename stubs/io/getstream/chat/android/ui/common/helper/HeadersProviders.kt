// Stand-in for the Stream Chat SDK's ImageHeadersProvider and VideoHeadersProvider
// (io.getstream.chat.android.ui.common.helper), not the real library.
package io.getstream.chat.android.ui.common.helper

interface ImageHeadersProvider {
    fun getImageRequestHeaders(url: String): Map<String, String>
}

interface VideoHeadersProvider {
    fun getVideoRequestHeaders(url: String): Map<String, String>
}
