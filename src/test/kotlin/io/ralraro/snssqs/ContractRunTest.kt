/*
 * Each test judges a whole run by its exit code and by counting result lines in the combined
 * output: a full pass, a reply that times out, a broken schema with an unknown topic, and configs
 * without usable specs.
 */
package io.ralraro.snssqs

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

/**
 * Runs the test command against moto_server and the service stand-in.
 */
class ContractRunTest {
    private val example = File(projectDir, "example")

    /**
     * Escaping makes the text match literally, so this counts exact occurrences such as "Result:
     * PASSED".
     */
    private fun Run.count(text: String) = Regex(Regex.escape(text)).findAll(output).count()

    @Test
    fun `the example passes against the service`() {
        val standIn = startStandIn()
        try {
            // Running in the example folder makes the program read that folder's ralraro.yaml.
            val run = runProgram(example, "test", *servers, *testCredentials)
            assertEquals(0, run.exitCode, run.output)
            // Two PASSED lines, one for each of the example's two exchanges.
            assertEquals(2, run.count("Result: PASSED"))
            assertTrue("All tests passed successfully!" in run.output)
        } finally {
            standIn.destroy()
        }
    }

    @Test
    fun `a reply that never comes fails only its own scenario`(@TempDir dir: File) {
        startStandIn().apply { destroy() }.waitFor()
        // A one second receive timeout keeps the wait short; cancelOrder has no reply and still
        // passes, hence one PASSED.
        File(dir, "ralraro.yaml").writeText("specs: ['${File(example, "orders.yaml").path}']\nreceiveTimeoutMillis: 1000\n")
        val run = runProgram(dir, "test", *servers, *testCredentials)
        assertEquals(1, run.exitCode, run.output)
        assertTrue("Timeout waiting for a message on queue for topic 'order-replies'" in run.output)
        assertEquals(1, run.count("Result: PASSED"))
    }

    @Test
    fun `a reply that breaks its schema and a topic that does not exist fail`(@TempDir dir: File) {
        // The new status enum makes each real reply break its schema, and the renamed address
        // sends publishing to a topic moto does not have, so both scenarios fail.
        File(dir, "orders.yaml").writeText(
            File(example, "orders.yaml").readText()
                .replace("enum: [ACCEPTED, REJECTED]", "enum: [SHIPPED]")
                .replace("address: order-cancellations", "address: no-such-topic")
        )
        File(dir, "ralraro.yaml").writeText("specs: [orders.yaml]\n")
        val standIn = startStandIn()
        try {
            val run = runProgram(dir, "test", *servers, *testCredentials)
            assertEquals(1, run.exitCode, run.output)
            assertEquals(2, run.count("Result: FAILED"))
            assertTrue("payload.status: " in run.output)
            assertTrue("Failed to publish message to SNS topic 'arn:aws:sns:us-east-1:123456789012:no-such-topic': " in run.output)
        } finally {
            standIn.destroy()
        }
    }

    @Test
    fun `a config without specs or with an unreadable spec stops the run`(@TempDir dir: File) {
        // An empty spec list and a path to a file that does not exist each end the run with exit
        // code 1, each with its own message.
        File(dir, "ralraro.yaml").writeText("specs: []\n")
        val empty = runProgram(dir, "test", *servers, *testCredentials)
        File(dir, "ralraro.yaml").writeText("specs: [missing.yaml]\n")
        val unreadable = runProgram(dir, "test", *servers, *testCredentials)
        assertEquals(listOf(1, 1), listOf(empty.exitCode, unreadable.exitCode))
        assertTrue("Please provide one or more spec(s) to run the contract test against." in empty.output)
        assertTrue("Failed to generate tests for 'missing.yaml'" in unreadable.output)
    }
}
