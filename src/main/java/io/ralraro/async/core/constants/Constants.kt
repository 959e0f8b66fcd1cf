package io.ralraro.async.core.constants

val newLine: String = System.lineSeparator()

/**
 * A system property, else an environment variable, else an empty string.
 */
fun read(name: String): String = System.getProperty(name) ?: System.getenv(name) ?: ""
