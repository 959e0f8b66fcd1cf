/*
 * Holds extra SNS and SQS settings as untyped maps, both empty by default.
 */
package io.ralraro.snssqs.messaging

data class SnsSqsExternalConfig(
    val additionalSnsConfig: Map<String, Any?> = emptyMap(),
    val additionalSqsConfig: Map<String, Any?> = emptyMap()
)
