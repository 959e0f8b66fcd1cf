/*
 * The config file ralraro.yaml in the working directory, for example:
 *   specs: [orders.yaml]
 *   receiveTimeoutMillis: 5000
 */
package io.ralraro.core

import com.fasterxml.jackson.dataformat.yaml.YAMLMapper
import java.io.File

data class RalraroConfig(val specs: List<String> = emptyList(), val receiveTimeoutMillis: Long? = null)

fun loadRalraroConfig(): RalraroConfig {
    val node = YAMLMapper().readTree(File("ralraro.yaml")) ?: return RalraroConfig()
    return RalraroConfig(
        node.path("specs").map { it.asText() },
        node.path("receiveTimeoutMillis").takeIf { it.canConvertToLong() }?.asLong(),
    )
}
