/*
 * A runnable contract test of one exchange: the participant sends the request, then, when the
 * exchange has a reply, receives the reply with the request's correlation id and checks it against
 * the spec.
 */
package io.ralraro.async.core.internal.testing

import io.ralraro.async.core.constants.newLine
import io.ralraro.async.core.model.config.TimeoutConfig
import io.ralraro.async.core.model.scenario.ScenarioResult
import io.ralraro.async.core.model.scenario.exchange.Exchange
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.pattern.ContractException
import io.ralraro.async.core.model.scenario.TestScenario as Participant

class TestScenario(
    val name: String,
    private val exchange: Exchange,
    private val participant: Participant,
    private val resolver: Resolver,
    private val timeoutConfig: TimeoutConfig,
) {
    fun execute(): ScenarioResult {
        val startTime = System.currentTimeMillis()
        val sent = participant.send(exchange, timeoutConfig)
        val reply = exchange.replyOperation()
        if (!sent.isSuccess || reply == null) return sent

        val correlationId = exchange.outgoingOperation().correlationHeader?.let { sent.requestMessage?.headers()?.get(it) }
        val error = try {
            val received = participant.receive(reply, correlationId, timeoutConfig) {}
            reply.validate(received, resolver).takeIf { it.isNotEmpty() }?.joinToString(newLine)
        } catch (e: ContractException) {
            e.errorMessage
        }
        return sent.copy(
            failureResults = error?.let { Result.Failure(it) } ?: Result.Success(),
            elapsedTime = System.currentTimeMillis() - startTime,
        )
    }
}
