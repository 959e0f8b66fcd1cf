package io.ralraro.async.core.message.model

import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.async.core.model.message.Message
import io.ralraro.core.value.JSONValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value

/**
 * The broker's name for a received Message.
 */
typealias MessageEnvelope = Message

/**
 * JSON text becomes a JSONValue; any other text a StringValue.
 */
fun String.toValue(): Value = try {
    ObjectMapper().readTree(this)?.takeUnless { it.isMissingNode }?.let { JSONValue(it) } ?: StringValue(this)
} catch (e: Exception) {
    StringValue(this)
}
