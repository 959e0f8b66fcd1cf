/*
 * Tags log lines with the execution mode: console lines go to stdout, debug lines to SLF4J, which
 * shows them only when the command runs verbose.
 */
package io.ralraro.async.core

import com.fasterxml.jackson.databind.ObjectMapper
import org.slf4j.LoggerFactory

enum class ExecutionMode { TEST }

fun withTag(text: String, mode: ExecutionMode): String = "[$mode] $text"

fun consoleLogWithTag(text: String, mode: ExecutionMode) = println(withTag(text, mode))

fun debugLogWithTag(text: String, mode: ExecutionMode) =
    LoggerFactory.getLogger("io.ralraro").debug(withTag(text, mode))

/**
 * An SNS Message text that is itself a JSON string holding escaped JSON, such as "{\"a\":1}", is
 * unescaped once; any other text is kept.
 */
fun normalizeEscapedJsonString(text: String): String = try {
    ObjectMapper().readTree(text).takeIf { it.isTextual }?.asText() ?: text
} catch (e: Exception) {
    text
}
