package com.valterel.kahunas.supportingFiles.model

/** The "pagination" object of a list answer. */
data class KIOPagination(
    var page: Int? = null,
    val nextpage: Int? = null,
)
