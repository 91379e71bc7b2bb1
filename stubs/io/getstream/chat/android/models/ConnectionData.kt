// Stand-in for the Stream Chat SDK's ConnectionData (io.getstream.chat.android.models), not the real library:
// what ChatClient.connectUser answers.
package io.getstream.chat.android.models

data class ConnectionData(val user: User, val connectionId: String)
