package io.ralraro.snssqs

import java.io.File
import java.net.HttpURLConnection
import java.net.URL

val projectDir = File(System.getProperty("user.dir"))

val servers = arrayOf(
    "--server", "arn:aws:sns:us-east-1:123456789012",
    "--server", "https://sqs.us-east-1.amazonaws.com/123456789012",
)
val testCredentials = arrayOf("--aws-access-key-id", "test", "--aws-secret-access-key", "test")

class Run(val exitCode: Int, val output: String)

/**
 * Runs the program in a JVM of its own, as the test command ends with exitProcess.
 */
fun runProgram(dir: File, vararg args: String, env: (MutableMap<String, String>) -> Unit = {}): Run {
    val java = File(System.getProperty("java.home"), "bin/java").path
    val mainClass = "io.ralraro.snssqs.application.RalraroSnsSqsCommand"
    val process = ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), mainClass, *args)
        .directory(dir).redirectErrorStream(true).apply { env(environment()) }.start()
    val output = process.inputStream.bufferedReader().readText()
    return Run(process.waitFor(), output)
}

/**
 * Resets moto, so that long polls left open by earlier runs hold none of the new queues, then starts
 * the service stand-in and waits until its topics and queues stand on moto.
 */
fun startStandIn(): Process {
    (URL(System.getenv("AWS_ENDPOINT_URL") + "/moto-api/reset").openConnection() as HttpURLConnection)
        .apply { requestMethod = "POST" }.responseCode
    val process = ProcessBuilder("python3", "stubs/order_service.py").directory(projectDir).redirectErrorStream(true)
        .apply { environment() += mapOf("AWS_ACCESS_KEY_ID" to "test", "AWS_SECRET_ACCESS_KEY" to "test", "AWS_DEFAULT_REGION" to "us-east-1") }
        .start()
    check(process.inputStream.bufferedReader().readLine() == "order service ready")
    return process
}
