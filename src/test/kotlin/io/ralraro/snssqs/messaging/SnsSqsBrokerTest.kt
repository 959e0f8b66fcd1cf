/*
 * Exercises SnsSqsBroker: a message published to a topic that a queue subscribes to must reach the
 * subscriber callback with its body unwrapped from the SNS notification and its attributes as
 * headers, and must leave the queue empty; the server and protocol lists come from system
 * properties.
 */
package io.ralraro.snssqs.messaging

import io.ralraro.async.core.ExecutionMode
import io.ralraro.async.core.message.model.MessageEnvelope
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.value.StringValue
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import software.amazon.awssdk.auth.credentials.AwsBasicCredentials
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider
import software.amazon.awssdk.regions.Region
import software.amazon.awssdk.services.sns.SnsClient
import software.amazon.awssdk.services.sqs.SqsClient
import software.amazon.awssdk.services.sqs.model.QueueAttributeName
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Runs against moto_server, which AWS_ENDPOINT_URL points at.
 */
class SnsSqsBrokerTest {
    /**
     * Static keys let the clients sign their requests.
     */
    private val credentials = StaticCredentialsProvider.create(AwsBasicCredentials.create("test", "test"))
    private val sns = SnsClient.builder().region(Region.US_EAST_1).credentialsProvider(credentials).build()
    private val sqs = SqsClient.builder().region(Region.US_EAST_1).credentialsProvider(credentials).build()
    private val broker = SnsSqsBroker(ExecutionMode.TEST)

    /**
     * Sums visible and in-flight counts, so a message that was received but not yet deleted still
     * counts.
     */
    private fun messagesLeft(queueUrl: String) = sqs.getQueueAttributes {
        it.queueUrl(queueUrl).attributeNames(
            QueueAttributeName.APPROXIMATE_NUMBER_OF_MESSAGES,
            QueueAttributeName.APPROXIMATE_NUMBER_OF_MESSAGES_NOT_VISIBLE,
        )
    }.attributes().values.sumOf { it.toInt() }

    @Test
    fun `a published notification reaches the subscriber unwrapped with its attributes and is then deleted`() {
        val topicArn = sns.createTopic { it.name("broker-test") }.topicArn()
        val queueUrl = sqs.createQueue { it.queueName("broker-test") }.queueUrl()
        val queueArn = sqs.getQueueAttributes { it.queueUrl(queueUrl).attributeNames(QueueAttributeName.QUEUE_ARN) }
            .attributes()[QueueAttributeName.QUEUE_ARN]
        // With this subscription, SNS delivers each publish into the queue wrapped in a
        // notification.
        sns.subscribe { it.topicArn(topicArn).protocol("sqs").endpoint(queueArn) }
        val received = LinkedBlockingQueue<MessageEnvelope>()

        // subscribe returns a thread, joined below, that hands each received message to the
        // callback.
        val subscriber = broker.subscribe(sqs, queueUrl) { received.add(it) }
        broker.publish(sns, topicArn, """{"orderId":"o-1"}""", subject = "order", attributes = mapOf("type" to "order"))
        // Waits up to 20 seconds; the !! fails the test if nothing arrives.
        val message = received.poll(20, TimeUnit.SECONDS)!!
        // Polls up to 50 times, 100 ms apart, about five seconds in all, for the broker to delete
        // the message after handing it over; the assertion on messagesLeft then checks that it
        // did.
        repeat(50) { if (messagesLeft(queueUrl) > 0) Thread.sleep(100) }
        broker.stopSubscribers()

        assertEquals("""{"orderId":"o-1"}""", message.payloadAsString())
        assertEquals(StringValue("order"), message.headers()["type"])
        assertEquals(0, messagesLeft(queueUrl))
        // The 25 second join leaves time for a receive call still waiting when stopSubscribers
        // runs.
        subscriber.join(25_000)
        assertFalse(subscriber.isAlive)
    }

    @Test
    fun `servers and protocols come from their settings and may not be empty`() {
        try {
            // "a,,b,a" gives the set {a, b}, because empty entries and duplicates drop out; an
            // empty protocol list throws instead.
            System.setProperty("AVAILABLE_SERVERS", "a,,b,a")
            System.setProperty("AVAILABLE_PROTOCOLS", "")
            assertEquals(setOf("a", "b"), SnsSqsBroker.availableServers(ExecutionMode.TEST))
            assertThrows<ContractException> { SnsSqsBroker.availableProtocols(ExecutionMode.TEST) }
        } finally {
            System.clearProperty("AVAILABLE_SERVERS")
            System.clearProperty("AVAILABLE_PROTOCOLS")
        }
    }
}
