package com.valterel.kahunas.dtos.graph

/** One item of the graph-data answer's array; nothing reads its fields yet. */
class ClientGraphData
