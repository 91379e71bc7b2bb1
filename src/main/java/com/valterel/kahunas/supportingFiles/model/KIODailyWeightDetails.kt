package com.valterel.kahunas.supportingFiles.model

/** The "otherdetails" object of an answer (daily weight details); nothing reads its fields yet. */
class KIODailyWeightDetails
