/*
 * A participant in a scenario: it sends an exchange's message and receives the reply.
 */
package io.ralraro.async.core.model.scenario

import io.ralraro.async.core.ExecutionMode
import io.ralraro.async.core.model.config.TimeoutConfig
import io.ralraro.async.core.model.message.Message
import io.ralraro.async.core.model.scenario.exchange.Exchange
import io.ralraro.async.core.model.scenario.exchange.Operation
import io.ralraro.core.value.Value
import kotlinx.coroutines.channels.Channel

abstract class TestScenario {
    abstract val name: String

    abstract fun send(operationExchange: Exchange, timeoutConfig: TimeoutConfig): ScenarioResult

    abstract fun receive(
        operation: Operation,
        expectedCorrelationId: Value?,
        timeoutConfig: TimeoutConfig,
        onSubscribed: () -> Unit,
    ): Message

    open fun logTag(): ExecutionMode = ExecutionMode.TEST

    /**
     * Takes messages until one carries the expected correlation id in the operation's correlation
     * header; any message does when there is no id or no header.
     */
    suspend fun receiveSuspend(messages: Channel<Message>, operation: Operation, expectedCorrelationId: Value?): Message {
        val header = operation.correlationHeader
        while (true) {
            val message = messages.receive()
            if (expectedCorrelationId == null || header == null ||
                message.headers()[header]?.toString() == expectedCorrelationId.toString()
            ) return message
        }
    }
}
