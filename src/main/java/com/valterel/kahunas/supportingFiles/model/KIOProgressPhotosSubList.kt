package com.valterel.kahunas.supportingFiles.model

/** One section of progress photos: the photos sent with one check-in, under its date. */
class KIOProgressPhotosSubList {
    var date: String? = null
    /**
     * One string per photo, in the order the server sends them.
     */
    var photos: ArrayList<String>? = null
}
