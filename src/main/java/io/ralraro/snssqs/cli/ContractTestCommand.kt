/*
 * Implements the picocli "test" subcommand, which runs SNS-SQS contract tests against one or more
 * endpoints. execute sets up logging and copies the servers, region and optional credentials into
 * JVM system properties. It then checks credentials, builds scenarios from the configured spec
 * files and runs each one. Scenarios come from a lazy sequence, so specs are parsed while tests
 * run, and a spec that fails to load aborts the run part way. Every path through execute ends in
 * exitProcess: 0 when no scenario failed, and 1 on any failure or thrown error.
 */
package io.ralraro.snssqs.cli

import io.ralraro.async.core.ExecutionMode
import io.ralraro.async.core.internal.testing.TestScenario
import io.ralraro.async.core.config.testSpecFiles
import io.ralraro.async.core.consoleLogWithTag
import io.ralraro.async.core.debugLogWithTag
import io.ralraro.core.loadRalraroConfig
import io.ralraro.core.pattern.ContractException
import io.ralraro.snssqs.internal.aws.credentials.verifyCredentials
import io.ralraro.snssqs.internal.feature.FeatureContract
import io.ralraro.snssqs.application.RalraroSnsSqsCommand
import picocli.CommandLine.Command
import picocli.CommandLine.Option
import software.amazon.awssdk.services.sqs.SqsClient
import java.util.concurrent.Callable
import kotlin.system.exitProcess

@Command(
    name = "test",
    mixinStandardHelpOptions = true,
    description = ["Runs contract test for SNS-SQS"],
)
/**
 * picocli fills the option fields below from the command line before call runs.
 */
class ContractTestCommand : Callable<Unit> {

    @Option(
        names = ["--server"], 
        required = true, 
        description = [
            """Address of available AWS server/endpoint to connect to for contract testing. 
            |Multiple servers can be provided using this argument multiple times"""
        ]
    )
    /**
     * Each repeated --server adds one entry, and the entries are later joined with commas, so
     * servers a and b become "a,b".
     */
    lateinit var servers: List<String>

    @Option(
        names = ["--verbose", "-v"],
        description = ["Enable verbose logging"],
        defaultValue = "false"
    )
    var verbose: Boolean = false

    @Option(
        names = ["--aws-region"],
        description = ["AWS region to use"],
        defaultValue = "us-east-1"
    )
    /**
     * Written to the aws.region system property, which the AWS SDK's default region lookup reads.
     */
    var awsRegion: String = "us-east-1"

    @Option(
        names = ["--aws-access-key-id"],
        description = ["AWS Access Key ID"],
        required = false
    )
    /**
     * When given, this is copied to aws.accessKeyId; when null, no property is set.
     */
    var awsAccessKeyId: String? = null

    @Option(
        names = ["--aws-secret-access-key"],
        description = ["AWS Secret Access Key"],
        required = false
    )
    var awsSecretAccessKey: String? = null

    /**
     * Tags every log line and is passed on to credential checking and spec loading.
     */
    private val mode = ExecutionMode.TEST

    override fun call() = execute()

    fun execute() {
        // Runs first so the verbose setting applies to all later output.
        RalraroSnsSqsCommand.configureLogger(verbose)

        try {
            // Set system properties
            System.setProperty("AVAILABLE_SERVERS", servers.joinToString(","))
            System.setProperty("AVAILABLE_PROTOCOLS", "sns-sqs")
            // This must be set before checkAwsCredentials, because building the default SqsClient
            // resolves its region from providers that include this property.
            System.setProperty("aws.region", awsRegion)
            
            // Set AWS credentials if provided
            awsAccessKeyId?.let { System.setProperty("aws.accessKeyId", it) }
            awsSecretAccessKey?.let { System.setProperty("aws.secretAccessKey", it) }

            logEnvironment()
            // Runs before scenario generation, so missing credentials fail fast and reach the
            // catch below, which exits with 1.
            checkAwsCredentials()

            consoleLogWithTag("AWS credentials configured. Running tests...", mode)

            val scenarios = generateScenarios()
            val success = runTests(scenarios)

            // When the list is empty, any returns false, so a run whose specs yield no scenarios
            // reports success and exits with 0.
            if (success.any { !it }) {
                consoleLogWithTag("Some tests failed. See above for details.", mode)
                exitProcess(1)
            } else {
                consoleLogWithTag("All tests passed successfully!", mode)
                exitProcess(0)
            }
        } catch (e: Throwable) {
            consoleLogWithTag("Error: ${e.message}", mode)
            e.printStackTrace()
            exitProcess(1)
        }
    }

    /**
     * Runs scenarios in order and maps each one to true or false. toList forces the whole lazy
     * sequence, so every scenario has run before execute looks at the results. A scenario that
     * throws counts as false and does not stop later ones, but an exception raised while
     * generating scenarios escapes to execute.
     */
    private fun runTests(scenarios: Sequence<TestScenario>): List<Boolean> {
        return scenarios.map { scenario ->
            try {
                consoleLogWithTag("Starting test >> ${scenario.name}", mode)
                val result = scenario.execute()
                val success = result.isSuccess
                if (!success) {
                    consoleLogWithTag("Test failed with following errors:\n${result.errorReport}", mode)
                }
                consoleLogWithTag("Result: ${if (success) "PASSED" else "FAILED"}", mode)
                consoleLogWithTag("<< Test finished\n", mode)
                success
            } catch (e: Throwable) {
                consoleLogWithTag("Failed to run the test '${scenario.name}': ${e.message}", mode)
                false.also {
                    e.printStackTrace()
                }
            }
        }.toList()
    }

    /**
     * Calls verifyCredentials, then builds and closes a default SqsClient so that errors from
     * building the client show up here. Any failure is logged and rethrown, which makes execute
     * exit with 1.
     */
    private fun checkAwsCredentials() {
        try {
            consoleLogWithTag("Checking if AWS credentials are configured...", mode)
            verifyCredentials(mode).also { SqsClient.builder().build().close() }
        } catch (e: Throwable) {
            // The elvis operator stops a null message from being logged as "null".
            consoleLogWithTag("Error while checking AWS configuration: ${e.message ?: ""}", mode)
            throw e.also { it.printStackTrace() }
        }
    }

    /**
     * Reads the spec file list eagerly to reject an empty list up front. It then lazily maps each
     * spec to a FeatureContract and flattens the scenarios into one sequence, in spec order.
     */
    private fun generateScenarios(): Sequence<TestScenario> {
        debugLogWithTag("Generating scenarios for test...", mode)
        val specFiles = testSpecFiles()

        if (specFiles.isEmpty()) {
            val errorMsg = "Please provide one or more spec(s) to run the contract test against."
            consoleLogWithTag(errorMsg, mode)
            throw ContractException(errorMsg)
        }

        return specFiles.asSequence()
            .map { specFile ->
                debugLogWithTag("Generating feature for '$specFile'", mode)
                try {
                    // The Ralraro config is loaded again for each spec file.
                    FeatureContract.fromSpecFile(specFile, mode, true, loadRalraroConfig())
                } catch (e: Throwable) {
                    consoleLogWithTag("Failed to generate tests for '$specFile', Reason/s: ${e.message}", mode)
                    // Rethrown so a spec that fails to load stops the whole run rather than being
                    // skipped.
                    throw e
                }
            }.flatMap { it.scenarios.asSequence() }
    }

    /**
     * Reads back the system properties set in execute, so debug output shows the values the run
     * actually uses.
     */
    private fun logEnvironment() {
        System.getProperty("AVAILABLE_SERVERS").also {
            debugLogWithTag("AVAILABLE_SERVERS is set as $it", mode)
        }
        System.getProperty("aws.region").also {
            debugLogWithTag("AWS_REGION is set as $it", mode)
        }
    }
}
