/*
 * Checks that the AWS SDK's default provider chain can resolve credentials, and turns any failure
 * into a ContractException that lists the ways to give them.
 */
package io.ralraro.snssqs.internal.aws.credentials

import io.ralraro.async.core.ExecutionMode
import io.ralraro.async.core.debugLogWithTag
import io.ralraro.core.pattern.ContractException
import software.amazon.awssdk.auth.credentials.DefaultCredentialsProvider

/**
 * Resolves the SDK's default credentials, and says how to give them when there are none.
 */
fun verifyCredentials(mode: ExecutionMode) {
    try {
        // use closes the provider after this one lookup, and the resolved credentials are
        // discarded.
        DefaultCredentialsProvider.builder().build().use { it.resolveCredentials() }
    } catch (e: Exception) {
        throw ContractException(
            "No AWS credentials found. Give them with --aws-access-key-id and --aws-secret-access-key, " +
                "or through the AWS SDK's environment variables (AWS_ACCESS_KEY_ID, AWS_SECRET_ACCESS_KEY) " +
                "or a profile (~/.aws/credentials, AWS_PROFILE)."
        )
    }
    debugLogWithTag("AWS credentials found.", mode)
}
