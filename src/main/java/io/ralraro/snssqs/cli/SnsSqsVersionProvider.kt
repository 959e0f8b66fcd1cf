/*
 * Supplies picocli's version output as one line joining the product name with
 * VersionInfo.describe().
 */
package io.ralraro.snssqs.cli

import io.ralraro.async.ralraro.sns.sqs.VersionInfo
import picocli.CommandLine

class SnsSqsVersionProvider : CommandLine.IVersionProvider {
    override fun getVersion(): Array<String> {
        return arrayOf("Ralraro SNS-SQS ${VersionInfo.describe()}")
    }
}
