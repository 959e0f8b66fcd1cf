/*
 * Holds one message's headers and payload, and renders both on two lines for reports.
 */
package io.ralraro.async.core.model.message

import io.ralraro.async.core.constants.newLine
import io.ralraro.core.value.Value

data class Message(val attributes: Map<String, Value>, val payload: Value) {
    fun headers(): Map<String, Value> = attributes

    fun payloadAsString(): String = payload.toString()

    fun toDisplayString(): String = "Headers: $attributes${newLine}Payload: $payload"
}
