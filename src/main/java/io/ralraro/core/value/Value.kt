package io.ralraro.core.value

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.TextNode

/**
 * A header or payload value; node is its JSON form, which schemas are checked against.
 */
interface Value {
    val node: JsonNode
}

data class StringValue(val string: String) : Value {
    override val node: JsonNode get() = TextNode(string)
    override fun toString() = string
}

data class JSONValue(override val node: JsonNode) : Value {
    override fun toString() = node.toString()
}
