/*
 * The start of the program: the root command, whose only subcommand is test.
 */
package io.ralraro.snssqs.application

import io.ralraro.async.ralraro.sns.sqs.JULForwarder
import io.ralraro.snssqs.cli.ContractTestCommand
import io.ralraro.snssqs.cli.SnsSqsVersionProvider
import picocli.CommandLine
import picocli.CommandLine.Command
import kotlin.system.exitProcess

@Command(
    name = "ralraro-sns-sqs",
    mixinStandardHelpOptions = true,
    versionProvider = SnsSqsVersionProvider::class,
    description = ["Runs contract tests of a service that talks over AWS SNS and SQS"],
    subcommands = [ContractTestCommand::class],
)
class RalraroSnsSqsCommand : Runnable {
    override fun run() = CommandLine.usage(this, System.out)

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            exitProcess(CommandLine(RalraroSnsSqsCommand()).execute(*args))
        }

        /**
         * Must run before the first log line: SLF4J's simple binding reads the level when it
         * starts.
         */
        fun configureLogger(verbose: Boolean) {
            System.setProperty("org.slf4j.simpleLogger.log.io.ralraro", if (verbose) "debug" else "info")
            JULForwarder.forward()
        }
    }
}
