/*
 * Outcome of a check; only a failure carries text, and success renders as empty.
 */
package io.ralraro.core

sealed class Result {
    abstract fun asText(): String

    class Success : Result() {
        override fun asText() = ""
    }

    class Failure(val message: String) : Result() {
        override fun asText() = message
    }
}
