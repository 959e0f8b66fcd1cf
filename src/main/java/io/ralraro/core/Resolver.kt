package io.ralraro.core

import com.fasterxml.jackson.databind.JsonNode

/**
 * Follows local $ref pointers, such as "#/components/schemas/Order", inside one spec document.
 */
class Resolver(private val document: JsonNode) {
    fun resolve(node: JsonNode): JsonNode {
        var current = node
        while (current.has("\$ref")) {
            current = document.at(current["\$ref"].asText().removePrefix("#"))
        }
        return current
    }
}
