/*
 * Checks Specification, Operation and receiveSuspend against example/orders.yaml, read relative to
 * the working directory: which exchanges and reply topics it yields, server lookup with exclusion,
 * that generated messages pass their own validation, the exact error texts for broken replies, and
 * that receiving skips messages with another correlation id.
 */
package io.ralraro.async.core

import com.fasterxml.jackson.dataformat.yaml.YAMLMapper
import io.ralraro.async.core.message.model.toValue
import io.ralraro.async.core.model.config.TimeoutConfig
import io.ralraro.async.core.model.message.Message
import io.ralraro.async.core.model.scenario.TestScenario
import io.ralraro.async.core.model.scenario.exchange.Exchange
import io.ralraro.async.core.model.scenario.exchange.Operation
import io.ralraro.async.core.model.spec.Specification
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.io.File

class SpecificationTest {
    private val spec = Specification(YAMLMapper().readTree(File("example/orders.yaml")))
    private val placeOrder = spec.exchanges().first { it.name == "placeOrder" }
    /**
     * The !! fails every test at construction if placeOrder has no reply channel.
     */
    private val reply = placeOrder.replyOperation()!!

    @Test
    fun `the example names its exchanges and their servers`() {
        // Exchanges come in the spec's operation order; cancelOrder has no reply, so its reply
        // topic is null.
        assertEquals(listOf("placeOrder" to "order-replies", "cancelOrder" to null),
            spec.exchanges().map { it.name to it.replyOperation()?.topicName() })
        val sns = "arn:aws:sns:us-east-1:123456789012"
        assertEquals(listOf(sns), spec.serversFor("orders", setOf(sns), emptySet()).map { it.serverName() })
        // Excluding the only server of the orders channel leaves an empty list.
        assertEquals(emptyList<String>(), spec.serversFor("orders", setOf(sns), setOf(sns)).map { it.serverName() })
    }

    @Test
    fun `a generated message meets its own schema and carries a correlation id`() {
        val message = placeOrder.outgoingOperation().generateMessage(spec.resolver)
        assertEquals(emptyList<String>(), placeOrder.outgoingOperation().validate(message, spec.resolver))
        // The example's header schema yields exactly one header.
        assertEquals(setOf("correlationId"), message.headers().keys)
    }

    @Test
    fun `a reply that breaks its schema is told by field`() {
        val headers = mapOf("correlationId" to StringValue("c-1"))
        // Each payload string goes through toValue, so JSON text is checked as a JSONValue and
        // other text as a StringValue.
        fun errors(payload: String, headers: Map<String, Value>) = reply.validate(Message(headers, payload.toValue()), spec.resolver)
        assertEquals(emptyList<String>(), errors("""{"orderId":"o-1","status":"ACCEPTED","quantity":3}""", headers))
        // "3" parses as a JSON string, so the integer type check fails at that field and reports
        // nothing deeper.
        assertEquals(listOf("payload.quantity: expected integer but was string"),
            errors("""{"orderId":"o-1","status":"ACCEPTED","quantity":"3"}""", headers))
        assertEquals(listOf("payload.status: required field is missing"), errors("""{"orderId":"o-1","quantity":3}""", headers))
        assertEquals(listOf("payload.status: \"LOST\" is not one of [\"ACCEPTED\",\"REJECTED\"]"),
            errors("""{"orderId":"o-1","status":"LOST","quantity":3}""", headers))
        // With no headers and non-JSON text, the header object lacks its required field and the
        // payload, a text node, fails the object check; header errors come first because validate
        // puts them before payload errors.
        assertEquals(listOf("headers.correlationId: required field is missing", "payload: expected object but was string"),
            errors("not json", emptyMap()))
    }

    @Test
    fun `receiving skips replies to other requests`() {
        // Only receiveSuspend is used here; send and receive are never called.
        val participant = object : TestScenario() {
            override val name = "participant"
            override fun send(operationExchange: Exchange, timeoutConfig: TimeoutConfig) = TODO()
            override fun receive(operation: Operation, expectedCorrelationId: Value?, timeoutConfig: TimeoutConfig, onSubscribed: () -> Unit) = TODO()
        }
        // Unlimited capacity lets trySend queue both messages up front without a waiting receiver.
        val messages = Channel<Message>(Channel.UNLIMITED)
        listOf("other", "mine").forEach { messages.trySend(Message(mapOf("correlationId" to StringValue(it)), StringValue(it))) }
        // receiveSuspend takes "other" first, drops it because its correlation header differs,
        // then returns "mine".
        val received = runBlocking { participant.receiveSuspend(messages, reply, StringValue("mine")) }
        assertEquals(StringValue("mine"), received.payload)
    }
}
