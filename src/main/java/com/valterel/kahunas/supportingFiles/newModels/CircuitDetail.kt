package com.valterel.kahunas.supportingFiles.newModels

/** The instructions of a circuit, shared by every exercise of the circuit; nothing reads its fields yet. */
class CircuitDetail
