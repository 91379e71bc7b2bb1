package com.valterel.kahunas.supportingFiles.model

/** One entry of the server's time zone list, e.g. "Europe/London". */
data class KIOTimezone(var timezone: String? = null)
