/*
 * Holds fixed build metadata for the SNS-SQS module; describe returns a fixed string that is not
 * built from the version field.
 */
package io.ralraro.async.ralraro.sns.sqs

object VersionInfo {
    val version: String = "1.7.7"
    val gitCommit: String = "3082557ac990ea6de677141339b5ad6d6766fe3a"
    val gitShortCommit: String = "3082557a"
    val group: String = "io.ralraro.async"
    val name: String = "ralraro-sns-sqs"
    
    fun describe(): String = "v1.7.7"
}
