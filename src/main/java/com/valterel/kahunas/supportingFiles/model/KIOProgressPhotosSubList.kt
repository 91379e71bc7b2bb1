package com.valterel.kahunas.supportingFiles.model

/** One section of progress photos; only passed on to ProgressPhotosSection so far. */
class KIOProgressPhotosSubList
