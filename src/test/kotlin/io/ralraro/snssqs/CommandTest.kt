/*
 * Runs the command line in process for help and version text, and in a separate JVM for runs that
 * end the process, checking the missing-credentials hint and that debug lines appear only with -v.
 */
package io.ralraro.snssqs

import io.ralraro.snssqs.application.RalraroSnsSqsCommand
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import picocli.CommandLine
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter

class CommandTest {
    @Test
    fun `prints its version and lists the test command and its options`() {
        val out = StringWriter()
        val commandLine = CommandLine(RalraroSnsSqsCommand()).setOut(PrintWriter(out, true))
        // Only --version's exit code is checked; the help calls add their text to the same writer,
        // after the version line.
        assertEquals(0, commandLine.execute("--version"))
        commandLine.execute("--help")
        commandLine.execute("test", "--help")
        assertTrue(out.toString().startsWith("Ralraro SNS-SQS v1.7.7"))
        assertTrue("test  Runs contract test for SNS-SQS" in out.toString())
        assertTrue("--aws-secret-access-key" in out.toString())
    }

    @Test
    fun `stops with a hint when no AWS credentials are given`(@TempDir dir: File) {
        // Removing AWS_ variables, pointing HOME at the empty temp dir and disabling the EC2
        // metadata lookup leaves the default provider chain nothing to find.
        val run = runProgram(dir, "test", "--server", "X") { env ->
            env.keys.removeIf { it.startsWith("AWS_") }
            env["HOME"] = dir.path
            env["AWS_EC2_METADATA_DISABLED"] = "true"
        }
        assertEquals(1, run.exitCode)
        assertTrue("Error while checking AWS configuration: No AWS credentials found. Give them with --aws-access-key-id" in run.output)
    }

    @Test
    fun `shows the debug lines only when verbose`(@TempDir dir: File) {
        val verbose = runProgram(dir, "test", *servers, *testCredentials, "-v")
        val quiet = runProgram(dir, "test", *servers, *testCredentials)
        assertTrue("AVAILABLE_SERVERS is set as arn:aws:sns:us-east-1:123456789012,https://sqs" in verbose.output)
        assertTrue("AWS_REGION is set as us-east-1" in verbose.output)
        // Without -v the level stays at info, so no debug line with "is set as" reaches the
        // output.
        assertFalse("is set as" in quiet.output)
    }
}
