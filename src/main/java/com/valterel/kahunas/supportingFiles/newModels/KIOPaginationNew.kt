package com.valterel.kahunas.supportingFiles.newModels

/** The "pagination" object of the newer list answers; next_page is null on the last page. */
data class KIOPaginationNew(
    var current_page: Int? = null,
    var next_page: Int? = null,
    var per_page: Int? = null,
)
