/*
 * Publishes messages to SNS topics and reads SQS queues on background threads, turning each
 * received message into a MessageEnvelope for a callback. subscribe starts a thread that runs
 * listenToQueue. That loop long-polls the queue, passes each converted message to onMessage and
 * deletes it only after the callback returns. stopSubscribers interrupts and joins every thread in
 * the shared subscriberThreads list. toEnvelope unwraps SNS notification bodies and merges SQS and
 * SNS attributes, while the companion reads comma-separated server and protocol lists from
 * settings.
 */
package io.ralraro.snssqs.messaging

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.async.core.ExecutionMode
import io.ralraro.async.core.consoleLogWithTag
import io.ralraro.async.core.debugLogWithTag
import io.ralraro.async.core.normalizeEscapedJsonString
import io.ralraro.async.core.withTag
import io.ralraro.async.core.message.model.MessageEnvelope
import io.ralraro.async.core.message.model.toValue
import io.ralraro.async.core.constants.newLine
import io.ralraro.async.core.constants.read
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import software.amazon.awssdk.services.sns.SnsClient
import software.amazon.awssdk.services.sns.model.MessageAttributeValue
import software.amazon.awssdk.services.sns.model.PublishRequest
import software.amazon.awssdk.services.sqs.SqsClient
import software.amazon.awssdk.services.sqs.model.DeleteMessageRequest
import software.amazon.awssdk.services.sqs.model.Message
import software.amazon.awssdk.services.sqs.model.ReceiveMessageRequest
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class SnsSqsBroker(
    private val executionMode: ExecutionMode,
) {
    /**
     * Shared between calling threads, so every access is synchronized on the list itself.
     */
    private val subscriberThreads = mutableListOf<Thread>()
    private val objectMapper = ObjectMapper()

    fun subscribe(
        sqsClient: SqsClient,
        queueUrl: String,
        onMessage: (MessageEnvelope) -> Unit,
    ): Thread {
        consoleLogWithTag("Subscribing to the queue: '${queueUrl}'...", executionMode)
        // The listener counts this down when it starts, so subscribe can wait for the thread to be
        // running before it returns.
        val latch = CountDownLatch(1)
        val thread = Thread {
            try {
                listenToQueue(sqsClient, queueUrl, onMessage, latch)
            } catch (e: InterruptedException) {
                debugLogWithTag("The subscriber thread is interrupted. Shutting down the subscriber..", executionMode)
            } catch (e: Throwable) {
                // A wrapped interrupt, such as one from an SDK call aborted by stopSubscribers, is
                // treated as a normal shutdown rather than a failure.
                if (e.cause is InterruptedException) {
                    debugLogWithTag("The subscriber thread is interrupted. Shutting down the subscriber. Reason/s: ${e.message}", executionMode)
                    return@Thread
                }
                consoleLogWithTag("Failed to subscribe to the queue '$queueUrl':${newLine}${e.message}", executionMode)
                consoleLogWithTag("Ensure that AWS credentials are configured and the queue exists.", executionMode)
                // The rethrow happens on the subscriber thread and ends only that thread; the
                // caller of subscribe never sees it.
                throw e
            }
        }

        thread.start()
        // The wait lasts at most 10 seconds and its result is ignored, so the thread is returned
        // and registered even if the listener never started.
        latch.await(10, TimeUnit.SECONDS)

        synchronized(subscriberThreads) {
            subscriberThreads.add(thread)
        }

        return thread
    }

    /**
     * All threads are interrupted first and then each is joined for up to one second, so they shut
     * down in parallel. Threads stay in the list afterwards.
     */
    fun stopSubscribers() {
        synchronized(subscriberThreads) {
            subscriberThreads.forEach { it.interrupt() }
            subscriberThreads.forEach { thread ->
                thread.join(1000)
            }
        }
    }

    fun publish(
        snsClient: SnsClient,
        topicArn: String,
        message: String,
        subject: String? = null,
        messageGroupId: String? = null,
        messageDeduplicationId: String? = null,
        attributes: Map<String, String>? = null
    ) {
        try {
            val requestBuilder = PublishRequest.builder()
                .topicArn(topicArn)
                .message(message)

            // Optional fields are set only when they are non-null, so omitted values leave those
            // request fields unset.
            subject?.let { requestBuilder.subject(it) }
            messageGroupId?.let { requestBuilder.messageGroupId(it) }
            messageDeduplicationId?.let { requestBuilder.messageDeduplicationId(it) }

            // Every attribute is sent with data type String. For example, mapOf("type" to "order")
            // becomes attribute "type" with stringValue "order".
            attributes?.let { attrs ->
                val messageAttributes = attrs.mapValues { (_, value) ->
                    MessageAttributeValue.builder()
                        .dataType("String")
                        .stringValue(value)
                        .build()
                }
                requestBuilder.messageAttributes(messageAttributes)
            }

            val response = snsClient.publish(requestBuilder.build())
            consoleLogWithTag("Message published successfully to topic '$topicArn'. MessageId: ${response.messageId()}", executionMode)

        } catch (e: Exception) {
            // The error is logged and then rethrown, so callers still see the publish failure.
            consoleLogWithTag("Failed to publish message to SNS topic '$topicArn': ${e.message ?: ""}", executionMode)
            throw e
        }
    }

    private fun listenToQueue(
        sqsClient: SqsClient,
        queueUrl: String,
        onMessage: (MessageEnvelope) -> Unit,
        latch: CountDownLatch
    ) {
        // The signal is sent before the first poll, so it shows only that the thread started, not
        // that the queue can be reached.
        latch.countDown()
        consoleLogWithTag("Started listening to queue: $queueUrl", executionMode)

        while (!Thread.currentThread().isInterrupted) {
            try {
                // Each long-poll returns up to 10 messages and waits up to 20 seconds. An
                // interrupt may therefore be noticed only after the current wait ends.
                val receiveRequest = ReceiveMessageRequest.builder()
                    .queueUrl(queueUrl)
                    .maxNumberOfMessages(10)
                    .waitTimeSeconds(20)
                    .messageAttributeNames("All")
                    .build()

                val messages = sqsClient.receiveMessage(receiveRequest).messages()

                for (message in messages) {
                    try {
                        val envelope = toEnvelope(message)
                        onMessage(envelope)

                        // A message is deleted only after conversion and onMessage succeed. If
                        // either throws, the message stays on the queue and SQS can deliver it
                        // again after its visibility timeout.
                        val deleteRequest = DeleteMessageRequest.builder()
                            .queueUrl(queueUrl)
                            .receiptHandle(message.receiptHandle())
                            .build()

                        sqsClient.deleteMessage(deleteRequest)

                    } catch (e: Exception) {
                        // A failure on one message is logged and the rest of the batch is still
                        // processed.
                        consoleLogWithTag("Error processing message: ${e.message}", executionMode)
                    }
                }
            } catch (e: InterruptedException) {
                // Catching the exception clears the interrupt flag, so it is set again before
                // leaving the loop.
                Thread.currentThread().interrupt()
                break
            } catch (e: Exception) {
                // After an interrupt, errors are neither logged nor retried, and the loop
                // condition ends the loop. Otherwise the one-second pause throttles retries. If
                // that sleep is interrupted, the exception leaves this method and the thread's
                // catch handles it.
                if (!Thread.currentThread().isInterrupted) {
                    consoleLogWithTag("Error receiving messages: ${e.message}", executionMode)
                    // Continue listening despite errors
                    Thread.sleep(1000)
                }
            }
        }

        consoleLogWithTag("Stopped listening to queue: $queueUrl", executionMode)
    }

    private fun toEnvelope(message: Message): MessageEnvelope {
        val messageBody = message.body()
        // Unwrap the SNS notification envelope if the body is one
        val actualBody = try {
            val snsNode: JsonNode = objectMapper.readTree(messageBody)
            // A body counts as an SNS notification only when it has both a Message and a TopicArn
            // field. The inner Message text then becomes the payload after
            // normalizeEscapedJsonString.
            if (snsNode.has("Message") && snsNode.has("TopicArn")) {
                normalizeEscapedJsonString(snsNode.get("Message").asText())
            } else {
                messageBody
            }
        } catch (e: Exception) {
            // Bodies that are not JSON are used unchanged as the payload.
            messageBody
        }

        // SQS message attributes are collected first, using their string values.
        val attributes = buildMap<String, Value> {
            message.messageAttributes().forEach { (key, value) ->
                put(key, StringValue(value.stringValue()))
            }
        }.toMutableMap()

        try {
            // The raw body is parsed a second time, so any JSON body with a MessageAttributes
            // field is treated this way, not only SNS notifications.
            val sqsNode: JsonNode = objectMapper.readTree(messageBody)
            // Entries here override SQS attributes with the same key, and only entries that have a
            // Value field are used. For example, {"type":{"Type":"String","Value":"order"}} gives
            // type -> "order".
            if (sqsNode.has("MessageAttributes")) {
                val messageAttrs = sqsNode.get("MessageAttributes")
                messageAttrs.fields().forEach { (key, value) ->
                    if (value.has("Value")) {
                        val attributeValue = value.get("Value").asText()
                        attributes[key] = StringValue(attributeValue)
                    }
                }
            }
        } catch (e: Exception) {
            // Body is not valid JSON
        }

        return MessageEnvelope(
            attributes,
            actualBody.toValue()
        )
    }

    companion object EnvSettings {
        /**
         * The setting is split on commas, and blank entries and duplicates are dropped; for
         * example, "a,,b,a" gives {a, b}. Entries are not trimmed, so " a" keeps its space. An
         * empty result throws ContractException.
         */
        fun availableServers(executionMode: ExecutionMode): Set<String> = read("AVAILABLE_SERVERS")
            .split(",")
            .filter { it.isNotBlank() }
            .toSet()
            .ifEmpty {
                throw ContractException(
                    withTag("Available servers cannot be empty. Please provide at least one as environment variable or system property with name AVAILABLE_SERVERS.", executionMode)
                )
            }

        /**
         * Uses the same splitting and empty-result rule as availableServers, applied to
         * AVAILABLE_PROTOCOLS.
         */
        fun availableProtocols(executionMode: ExecutionMode): Set<String> = read("AVAILABLE_PROTOCOLS")
            .split(",")
            .filter { it.isNotBlank() }
            .toSet()
            .ifEmpty {
                throw ContractException(
                    withTag("Available protocols cannot be empty. Please provide at least one as environment variable or system property with name AVAILABLE_PROTOCOLS.", executionMode)
                )
            }
    }
}
