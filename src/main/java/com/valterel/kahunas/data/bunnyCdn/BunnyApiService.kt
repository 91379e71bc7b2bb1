package com.valterel.kahunas.data.bunnyCdn

import com.google.gson.JsonObject
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path

/** The video calls of the BUNNY client (base URL ends in "library/"). */
interface BunnyApiService {
    /** Creates an empty video object; the answer's "guid" is the id to upload into. */
    @POST("{libraryId}/videos")
    suspend fun createVideo(@Path("libraryId") libraryId: String, @Body body: JsonObject): Response<JsonObject>

    /** Uploads the video's bytes into a created video object. */
    @PUT("{libraryId}/videos/{videoId}")
    suspend fun uploadVideo(
        @Path("libraryId") libraryId: String,
        @Path("videoId") videoId: String,
        @Body body: RequestBody
    ): Response<JsonObject>
}
