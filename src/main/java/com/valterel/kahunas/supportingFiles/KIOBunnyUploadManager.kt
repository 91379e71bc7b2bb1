package com.valterel.kahunas.supportingFiles

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.gson.JsonObject
import com.valterel.kahunas.data.bunnyCdn.BunnyApiService
import com.valterel.kahunas.data.bunnyCdn.datasource.FileRequestBody
import java.io.File
import java.io.IOException
import okhttp3.MediaType
import okhttp3.RequestBody
import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink
import okio.buffer
import org.koin.core.qualifier.named
import org.koin.java.KoinJavaComponent
import retrofit2.Retrofit

/**
 * Uploads videos to the Bunny libraries through the BUNNY client, which sends each library's API
 * key from here, and reports the upload's progress to the one listener set.
 */
class KIOBunnyUploadManager {
    companion object {
        val shared: KIOBunnyUploadManager by lazy { KIOBunnyUploadManager() }
    }

    /**
     * One listener serves all uploads; setting another replaces it.
     */
    private var listener: BunnyUploadingProgressListener? = null
    private val apiKeys = HashMap<BunnyLibrary, String>()
    /**
     * Progress arrives on the thread writing the request and is posted here so the listener gets
     * it on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    fun setListener(listener: BunnyUploadingProgressListener) {
        this.listener = listener
    }

    fun getApiKey(library: BunnyLibrary): String = apiKeys[library] ?: ""

    fun setApiKey(library: BunnyLibrary, apiKey: String) {
        apiKeys[library] = apiKey
    }

    /**
     * Creates a video named after the file in the library [libraryId], then uploads the file at
     * [filePath] into it. Returns the new video's id, or null when either call fails.
     */
    suspend fun uploadVideo(library: BunnyLibrary, libraryId: String, filePath: String, context: Context): String? {
        val service = KoinJavaComponent.get<Retrofit>(Retrofit::class.java, named("BUNNY"))
            .create(BunnyApiService::class.java)
        return try {
            val title = JsonObject().apply { addProperty("title", File(filePath).name) }
            // If the creation reply has no "guid", this ends with null before anything is
            // uploaded.
            val videoId = service.createVideo(libraryId, title).body()?.get("guid")?.asString ?: return null
            val body = ProgressRequestBody(FileRequestBody.initWithFilePath(filePath, context)) { progress ->
                mainHandler.post { listener?.setProgress(progress, library) }
            }
            if (service.uploadVideo(libraryId, videoId, body).isSuccessful) videoId else null
        } catch (e: IOException) {
            // Only IOException is caught; other exceptions reach the caller.
            e.printStackTrace()
            null
        }
    }

    /** Passes the body through, telling how much of it (0 to 100) was written. */
    private class ProgressRequestBody(
        private val body: RequestBody,
        private val onProgress: (Float) -> Unit
    ) : RequestBody() {
        override fun contentType(): MediaType? = body.contentType()

        override fun contentLength(): Long = body.contentLength()

        override fun writeTo(sink: BufferedSink) {
            // An unknown (-1) or zero length reports nothing.
            val total = contentLength()
            // The counters are local, so a body written again, as on a retry, counts from zero.
            var written = 0L
            var reported = -1
            val counting = object : ForwardingSink(sink) {
                override fun write(source: Buffer, byteCount: Long) {
                    super.write(source, byteCount)
                    written += byteCount
                    // Told once per whole percent, not for every chunk.
                    val percent = if (total > 0) (written * 100 / total).toInt() else return
                    if (percent != reported) {
                        reported = percent
                        // E.g. 12,345 of 1,000,000 bytes gives percent 1 and reports 1.2345.
                        onProgress(written * 100f / total)
                    }
                }
            }.buffer()
            // Bytes are counted as they leave the buffer, so progress trails the body by what is
            // still buffered.
            body.writeTo(counting)
            // Without the flush, the last buffered bytes would reach neither sink nor the count.
            counting.flush()
        }
    }
}
