package com.valterel.kahunas.dtos.graph

/** Which of the client's dashboard graphs is asked for. */
enum class ClientDataRequestType {
    /**
     * The name is sent as the request's type, so renaming an entry changes what is asked.
     */
    WEIGHT,
    STEPS,
}
