/*
 * Outcome of one scenario: the message sent, its exchange, elapsed time, and a Result whose
 * subtype alone decides success.
 */
package io.ralraro.async.core.model.scenario

import io.ralraro.async.core.model.message.Message
import io.ralraro.async.core.model.scenario.exchange.Exchange
import io.ralraro.core.Result

data class ScenarioResult(
    val requestMessage: Message? = null,
    val failureResults: Result,
    val exchange: Exchange,
    val elapsedTime: Long,
) {
    val isSuccess: Boolean get() = failureResults is Result.Success

    /**
     * Empty text on success.
     */
    val errorReport: String get() = report().asText()

    fun report(): Result = failureResults
}
