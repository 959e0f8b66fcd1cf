/*
 * Tests the adapter against real SNS and SQS endpoints by creating a topic and two queues, then
 * wiring an exchange whose send goes to the topic and whose receive goes to one queue. After a
 * send, it receives from the other queue and checks that the message body comes back. It then
 * checks that no lingering non-daemon thread pool is left running. The broker is stopped and the
 * credential properties are cleared afterwards, whether or not the assertions pass.
 */
package io.ralraro.snssqs.messaging2

import com.fasterxml.jackson.dataformat.yaml.YAMLMapper
import io.ralraro.async.core.ExecutionMode
import io.ralraro.async.core.model.config.TimeoutConfig
import io.ralraro.async.core.model.scenario.exchange.Exchange
import io.ralraro.async.core.model.scenario.exchange.Operation
import io.ralraro.async.core.model.spec.Specification
import io.ralraro.core.RalraroConfig
import io.ralraro.snssqs.messaging.SnsSqsBroker
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import software.amazon.awssdk.auth.credentials.AwsBasicCredentials
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider
import software.amazon.awssdk.regions.Region
import software.amazon.awssdk.services.sns.SnsClient
import software.amazon.awssdk.services.sqs.SqsClient

/**
 * Runs against moto_server, which AWS_ENDPOINT_URL points at. Addresses that no server names are
 * used unchanged, so the operations here carry the topic ARN and queue URLs themselves.
 */
class SnsSqsAdapterTest {
    private val credentials = StaticCredentialsProvider.create(AwsBasicCredentials.create("test", "test"))
    private val sns = SnsClient.builder().region(Region.US_EAST_1).credentialsProvider(credentials).build()
    private val sqs = SqsClient.builder().region(Region.US_EAST_1).credentialsProvider(credentials).build()

    @Test
    fun `a receive right after a send listens on its own queue and leaves no thread that holds the JVM`() {
        // These JVM-wide properties give credentials to code that does not use the provider above,
        // and the finally block clears them so later tests don't see them.
        System.setProperty("aws.accessKeyId", "test")
        System.setProperty("aws.secretAccessKey", "test")
        val message = YAMLMapper().readTree("payload: {type: string}")
        // The names are fixed, and creating an existing topic or queue with the same settings
        // returns its existing ARN or URL, so reruns against one server still work.
        val topicArn = sns.createTopic { it.name("adapter-test") }.topicArn()
        val replies = sqs.createQueue { it.queueName("adapter-replies") }.queueUrl()
        val other = sqs.createQueue { it.queueName("adapter-other") }.queueUrl()
        val spec = Specification(YAMLMapper().readTree("{}"))
        // The exchange's receive names the replies queue, while the receive below names a third
        // queue, so the received body shows which address was actually polled.
        val exchange = Exchange("ask", Operation(topicArn, message, null), Operation(replies, message, null))
        val broker = SnsSqsBroker(ExecutionMode.TEST)
        val adapter = SnsSqsAdapter("ask", exchange, spec.resolver, false, RalraroConfig(), spec, broker, emptySet(), emptySet())
        try {
            assertTrue(adapter.send(exchange, TimeoutConfig()).isSuccess)
            // The message is queued before receiving, so it is already waiting within the 5000
            // timeout.
            sqs.sendMessage { it.queueUrl(other).messageBody("hello") }
            val received = adapter.receive(Operation(other, message, null), null, TimeoutConfig(5000)) {}
            assertEquals("hello", received.payloadAsString())
            // Threads from the default executor thread factory are named pool-N-thread-M and are
            // non-daemon, so any left alive would keep the JVM from exiting; this runs before
            // stopSubscribers.
            assertTrue(Thread.getAllStackTraces().keys.none { it.name.startsWith("pool-") && !it.isDaemon })
        } finally {
            // This runs in finally, so subscribers are stopped even if an assertion above fails.
            broker.stopSubscribers()
            System.clearProperty("aws.accessKeyId")
            System.clearProperty("aws.secretAccessKey")
        }
    }
}
