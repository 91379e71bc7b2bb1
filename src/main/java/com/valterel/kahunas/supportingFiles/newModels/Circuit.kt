package com.valterel.kahunas.supportingFiles.newModels

/** A circuit handed back by the add-circuit screen; nothing reads its fields yet. */
class Circuit
