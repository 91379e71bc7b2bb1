package com.valterel.kahunas.supportingFiles.model

/** A client's progress photos as the server sends them: one sub-list per section. */
class KIOProgressPhotos : ArrayList<KIOProgressPhotosSubList>()
