/*
 * Groups the region, credentials provider, execution mode and extra SNS/SQS settings. The defaults
 * are US_EAST_1, the SDK's default credentials chain and TEST mode.
 */
package io.ralraro.snssqs.messaging

import io.ralraro.async.core.ExecutionMode
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider
import software.amazon.awssdk.auth.credentials.DefaultCredentialsProvider
import software.amazon.awssdk.regions.Region

data class SnsSqsConfig(
    val region: Region = Region.US_EAST_1,
    val credentialsProvider: AwsCredentialsProvider = DefaultCredentialsProvider.create(),
    val executionMode: ExecutionMode = ExecutionMode.TEST,
    val externalConfig: SnsSqsExternalConfig = SnsSqsExternalConfig()
)
