/*
 * One channel's message: generated from its schemas when sent, and checked against them when
 * received. Schemas use type, properties, required, items, enum and $ref.
 */
package io.ralraro.async.core.model.scenario.exchange

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.BooleanNode
import com.fasterxml.jackson.databind.node.DoubleNode
import com.fasterxml.jackson.databind.node.IntNode
import com.fasterxml.jackson.databind.node.JsonNodeFactory
import com.fasterxml.jackson.databind.node.NullNode
import com.fasterxml.jackson.databind.node.TextNode
import io.ralraro.async.core.model.message.Message
import io.ralraro.core.Resolver
import io.ralraro.core.value.JSONValue
import io.ralraro.core.value.StringValue
import java.util.UUID
import kotlin.random.Random

/**
 * correlationHeader is the header that carries the correlation id, when the message has one.
 */
class Operation(private val address: String, private val message: JsonNode, val correlationHeader: String?) {
    fun topicName() = address

    /**
     * Headers are sent as text; a payload that is a string is sent as it is, any other as JSON.
     */
    fun generateMessage(resolver: Resolver): Message {
        // The headers schema is resolved before its properties are read, so a $ref to a shared
        // schema works; each generated header value becomes text, a string as it is and anything
        // else as JSON text, so an integer 42 becomes "42".
        val headers = resolver.resolve(message.path("headers")).path("properties").fields().asSequence()
            .associate { (name, schema) ->
                name to StringValue(generate(schema, resolver).let { if (it.isTextual) it.asText() else it.toString() })
            }
        // A missing payload schema has no type, so generate yields a JSON null.
        val payload = generate(message.path("payload"), resolver)
        return Message(headers, if (payload.isTextual) StringValue(payload.asText()) else JSONValue(payload))
    }

    /**
     * Returns one error per field that breaks the schemas, naming the field.
     */
    fun validate(received: Message, resolver: Resolver): List<String> {
        // Headers are gathered into one JSON object so the header schema, with its required list,
        // is checked like any object; a StringValue header always becomes a text node.
        val headers = JsonNodeFactory.instance.objectNode()
        received.headers().forEach { (name, value) -> headers.set<JsonNode>(name, value.node) }
        // Header errors come before payload errors.
        return check(message.path("headers"), headers, "headers", resolver) +
            check(message.path("payload"), received.payload.node, "payload", resolver)
    }
}

/**
 * Builds a sample value: an enum picks one of its values at random, otherwise the type decides;
 * objects get every property, required or not, arrays exactly one item, and an absent or unknown
 * type gives null.
 */
private fun generate(schema: JsonNode, resolver: Resolver): JsonNode {
    val resolved = resolver.resolve(schema)
    // An empty enum array makes random() throw NoSuchElementException.
    resolved.get("enum")?.let { return it.toList().random() }
    val factory = JsonNodeFactory.instance
    // Strings are random UUIDs, integers range from 1 to 99 because nextInt's upper bound is
    // exclusive, and numbers lie in [1.0, 100.0).
    return when (resolved.path("type").asText()) {
        "object" -> factory.objectNode().apply {
            resolved.path("properties").fields().forEach { (name, property) -> set<JsonNode>(name, generate(property, resolver)) }
        }
        "array" -> factory.arrayNode().add(generate(resolved.path("items"), resolver))
        "string" -> TextNode(UUID.randomUUID().toString())
        "integer" -> IntNode(Random.nextInt(1, 100))
        "number" -> DoubleNode(Random.nextDouble(1.0, 100.0))
        "boolean" -> BooleanNode.valueOf(Random.nextBoolean())
        else -> NullNode.instance
    }
}

/**
 * Returns errors for node against schema, each prefixed by a path such as payload.items[0].id; an
 * enum or type mismatch stops the check at that node, otherwise objects are checked field by field
 * and arrays item by item.
 */
private fun check(schema: JsonNode, node: JsonNode, path: String, resolver: Resolver): List<String> {
    val resolved = resolver.resolve(schema)
    val enum = resolved.get("enum")
    // JsonNode equality compares kind and value, so IntNode 3 does not match TextNode "3".
    if (enum != null && enum.none { it == node }) return listOf("$path: $node is not one of $enum")
    val type = resolved.path("type").asText()
    // An absent or unknown type accepts any node.
    val matches = when (type) {
        "object" -> node.isObject
        "array" -> node.isArray
        "string" -> node.isTextual
        "integer" -> node.isIntegralNumber
        "number" -> node.isNumber
        "boolean" -> node.isBoolean
        else -> true
    }
    // The actual kind is Jackson's node type in lower case, so a text node reads "string".
    if (!matches) return listOf("$path: expected $type but was ${node.nodeType.name.lowercase()}")
    return when {
        // Missing required fields are reported before property errors; schema properties absent
        // from the node are skipped here, and node fields not in the schema are ignored.
        node.isObject -> resolved.path("required").map { it.asText() }.filterNot(node::has)
            .map { "$path.$it: required field is missing" } +
            resolved.path("properties").fields().asSequence().filter { node.has(it.key) }
                .flatMap { (name, property) -> check(property, node[name], "$path.$name", resolver) }
        // Each array item is checked against the items schema, with its index in the path.
        node.isArray -> node.flatMapIndexed { index, item -> check(resolved.path("items"), item, "$path[$index]", resolver) }
        else -> emptyList()
    }
}
