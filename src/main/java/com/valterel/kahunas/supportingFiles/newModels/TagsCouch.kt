package com.valterel.kahunas.supportingFiles.newModels

/** The "data" of the coach's exercise-tag list: one page of tags. */
data class TagsCouch(
    var tags: ArrayList<String>? = null,
    var pagination: KIOPaginationNew? = null,
)
