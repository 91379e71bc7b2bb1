/*
 * Sends a local file as an OkHttp request body, copying it into the sink in 1024-byte chunks and
 * reporting the file size as the content length. The companion builds instances either from a
 * path, with a MIME type derived from its extension, or from a DocumentFile that is first copied
 * into a temporary file.
 */
package com.valterel.kahunas.data.bunnyCdn.datasource

import android.content.Context
import android.webkit.MimeTypeMap
import androidx.documentfile.provider.DocumentFile
import com.anggrayudi.storage.file.fullName
import com.anggrayudi.storage.file.mimeTypeByFileName
import com.anggrayudi.storage.file.openInputStream
import com.valterel.kahunas.supportingFiles.network.ApiClient
import com.valterel.kahunas.supportingFiles.network.ApiHelper
import java.io.File
import java.io.FileInputStream
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okio.BufferedSink

class FileRequestBody (private val mediaType: String, val file: File) : RequestBody() {



    private val BUFFER_SIZE = 1024

    override fun contentType(): MediaType? {
        return mediaType.toMediaTypeOrNull()
    }

    /**
     * Reads chunks until read returns -1. An exception while copying is printed rather than
     * rethrown, and the finally block closes the stream either way.
     */
    override fun writeTo(sink: BufferedSink) {
        val fileStream = FileInputStream(file)
        val buffer = ByteArray(BUFFER_SIZE)
        var bytesRead = 0
        try {
            bytesRead = fileStream.read(buffer)
            while (bytesRead != -1) {
                sink.write(buffer, 0, bytesRead)
                bytesRead = fileStream.read(buffer)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            fileStream.close()
        }
    }

    /**
     * File.length is 0 for a missing file.
     */
    override fun contentLength(): Long {
        return file.length()
    }

    companion object{
        fun initWithFilePath(path:String,context: Context): FileRequestBody {
            val file=File(path)
            // For example, "/x/photo.jpg" yields the extension "jpg".
            val extension = MimeTypeMap.getFileExtensionFromUrl(path)
            val mimeType = ApiClient.getMimeType(extension)
            return FileRequestBody(mimeType, file)
        }
        /**
         * The type comes from the file name. If the document's stream opens, the type is
         * recomputed with an "application/<extension>" fallback, so "notes.xyz" with no known type
         * becomes "application/xyz", and the temporary file is created a second time.
         */
        fun initFileWithDocument(documentFile: DocumentFile, context: Context):FileRequestBody {
            var mimeType = documentFile.mimeTypeByFileName
            var tempFile = ApiHelper().createTemporaryFile(context, documentFile)
            documentFile.openInputStream(context).use { inputStream ->
                if (inputStream != null) {
                    val name = documentFile.name ?: documentFile.fullName
                    mimeType = documentFile.mimeTypeByFileName ?: ("application/" + MimeTypeMap.getFileExtensionFromUrl(name))
                    tempFile = ApiHelper().createTemporaryFile(context, documentFile)
                    inputStream.close()
                }
            }
            // A null type becomes "", which toMediaTypeOrNull turns into a null content type.
            return FileRequestBody(mimeType ?: "", tempFile)
        }



    }


}
