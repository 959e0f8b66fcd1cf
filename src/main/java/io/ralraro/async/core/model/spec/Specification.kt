/*
 * A spec in the subset of AsyncAPI 3.0 that the tests need: servers with host and protocol,
 * channels with address, servers and messages, and operations that the service under test
 * receives, each with an optional reply channel.
 */
package io.ralraro.async.core.model.spec

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.MissingNode
import io.ralraro.async.core.model.scenario.exchange.Exchange
import io.ralraro.async.core.model.scenario.exchange.Operation
import io.ralraro.core.Resolver

class Server(private val host: String, val protocol: String) {
    fun serverName() = host
}

class Specification(document: JsonNode) {
    val resolver = Resolver(document)
    private val channels = document.path("channels").map(resolver::resolve)
    private val operations = document.path("operations").fields().asSequence().map { it.key to resolver.resolve(it.value) }.toList()
    val servers = document.path("servers").map(::server)

    /**
     * The servers that the channels with this address name, minus the excluded ones.
     */
    fun serversFor(channelAddress: String, include: Set<String>, exclude: Set<String>): List<Server> =
        channels.filter { it.path("address").asText() == channelAddress }
            .flatMap { channel -> channel.path("servers").map { server(resolver.resolve(it)) } }
            .filter { it.serverName() !in exclude }

    /**
     * One exchange per operation whose action is receive.
     */
    fun exchanges(): List<Exchange> = operations
        .filter { (_, operation) -> operation.path("action").asText() == "receive" }
        .map { (id, operation) ->
            val replyChannel = resolver.resolve(operation.path("reply")).path("channel")
            Exchange(id, operation(operation.path("channel")), replyChannel.takeUnless { it.isMissingNode }?.let(::operation))
        }

    private fun server(node: JsonNode) = Server(node.path("host").asText(), node.path("protocol").asText())

    private fun operation(channelRef: JsonNode): Operation {
        val channel = resolver.resolve(channelRef)
        val message = resolver.resolve(channel.path("messages").firstOrNull() ?: MissingNode.getInstance())
        val location = resolver.resolve(message.path("correlationId")).path("location").asText()
        return Operation(
            channel.path("address").asText(),
            message,
            location.substringAfter("\$message.header#/", "").ifEmpty { null },
        )
    }
}
