/*
 * Publishes generated messages to SNS topics and receives them from SQS queues for an async
 * contract test scenario. Incoming messages go from one shared SQS listener thread into an
 * unbounded channel, and receive() waits on that channel. Both send() and receive() go through
 * startListening(). It starts a listener if none is running on the queue and runs the caller's
 * work. It then schedules the listener to be stopped, but only if no newer startListening() call
 * has taken over by then. Topic and queue names are qualified with the server name chosen through
 * the include and exclude sets.
 */
package io.ralraro.snssqs.messaging2

import io.ralraro.async.core.model.message.Message
import io.ralraro.async.core.model.scenario.ScenarioResult
import io.ralraro.async.core.model.scenario.TestScenario
import io.ralraro.async.core.model.scenario.exchange.Exchange
import io.ralraro.async.core.model.scenario.exchange.Operation
import io.ralraro.async.core.model.spec.Specification
import io.ralraro.async.core.model.config.TimeoutConfig
import io.ralraro.async.core.consoleLogWithTag
import io.ralraro.async.core.constants.newLine
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.RalraroConfig
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import io.ralraro.snssqs.messaging.SnsSqsBroker
import io.ralraro.snssqs.messaging.SnsSqsConfig
import io.ralraro.snssqs.messaging.SnsSqsExternalConfig
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.channels.Channel
import org.joda.time.Instant
import software.amazon.awssdk.services.sns.SnsClient
import software.amazon.awssdk.services.sqs.SqsClient
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

/**
 * One scenario participant per exchange; the listener thread, the generation counter and the
 * message channel are shared by every send and receive on the instance.
 */
class SnsSqsAdapter(
    override val name: String,
    val exchange: Exchange,
    val resolver: Resolver,
    val isVerbose: Boolean,
    val ralraroConfig: RalraroConfig,
    val specification: Specification,
    private val broker: SnsSqsBroker,
    private val includeNames: Set<String>,
    private val excludeNames: Set<String>,
    private val clientSettings: SnsSqsExternalConfig = SnsSqsExternalConfig(),
) : TestScenario() {
    /**
     * Runs the delayed stop tasks that startListening() queues, one at a time, on a daemon thread
     * that does not keep the JVM alive.
     */
    private val scheduler = Executors.newSingleThreadScheduledExecutor { Thread(it).apply { isDaemon = true } }
    /**
     * Holds the running listener, or null once interruptIfCurrent() has taken and interrupted it.
     */
    private val listenerThread = AtomicReference<Thread?>(null)
    /**
     * The queue that the running listener polls.
     */
    private val listenerQueue = AtomicReference<String?>(null)
    /**
     * Bumped on each startListening() call so that an older scheduled stop can tell it has been
     * superseded.
     */
    private val generation = AtomicInteger(0)
    /**
     * Unbounded, so the listener never blocks; messages wait here until receiveSuspend picks one
     * matching the correlation id.
     */
    private val messages = Channel<Message>(Channel.UNLIMITED)

    override fun send(operationExchange: Exchange, timeoutConfig: TimeoutConfig): ScenarioResult {
        val startTime = Instant.now()
        val sendOperation = operationExchange.outgoingOperation()
        val receiveOperation = operationExchange.replyOperation()

        // When a reply is expected, the reply queue is listened on before publishing, so a fast
        // reply is buffered instead of lost.
        if(receiveOperation != null) {
            val queueName = resolveQueueName(receiveOperation.topicName())

            // immediate = false keeps the listener alive for 10 s after sending, leaving time for
            // a later receive() to reuse it.
            return startListening(
                queueName,
                onFailure = { exc ->
                    ScenarioResult(
                        failureResults = Result.Failure(exc.message ?: "Some error occurred while subscribing to the queue for topic '${receiveOperation.topicName()}'"),
                        exchange = operationExchange,
                        elapsedTime = Instant.now().millis - startTime.millis
                    )
                },

                onSuccess = {
                    sendMessage(sendOperation, operationExchange)
                },
                immediate = false,
            )
        } else {
            // Without a reply operation no listener is needed, so the message is published
            // directly.
            return sendMessage(sendOperation, operationExchange)
        }
    }

    override fun receive(
        operation: Operation,
        expectedCorrelationId: Value?,
        timeoutConfig: TimeoutConfig,
        onSubscribed: () -> Unit
    ): Message {
        val startTime = Instant.now()

        // A subscription failure is thrown as a ContractException carrying the report text,
        // because a Message has no way to carry a failure.
        return startListening(
            queueName = resolveQueueName(operation.topicName()),
            onSubscribed = {
                if(isVerbose) {
                    consoleLogWithTag(
                        "Waiting for a message on queue for topic '${operation.topicName()}'...",
                        this.logTag(),
                    )
                }

                onSubscribed.invoke()
            },
            onFailure = { exc ->
                throw ContractException(
                    ScenarioResult(
                        failureResults = Result.Failure(exc.message ?: "Some error occurred while subscribing to the queue for topic '${operation.topicName()}'"),
                        exchange = exchange,
                        elapsedTime = Instant.now().millis - startTime.millis
                    ).report().asText(),
                    operation.topicName()
                )
            },
            onSuccess = {
                receiveMessage(operation, expectedCorrelationId, timeoutConfig.receiveTimeoutMillis())
            },
            immediate = true,
        )
    }

    private fun sendMessage(operation: Operation, operationExchange: Exchange): ScenarioResult {
        val startTime = Instant.now()

        // Generated outside the try, so a generation error reaches the caller instead of becoming
        // a failed ScenarioResult.
        val messageToSend = operation.generateMessage(resolver)

        if(isVerbose) {
            consoleLogWithTag(
                "Sending a message to topic '${operation.topicName()}':\n${messageToSend.toDisplayString()}",
                this.logTag(),
            )
        }

        return try {
            val snsSqsConfig = SnsSqsConfig(executionMode = logTag(), externalConfig = clientSettings)
            val snsClientBuilder = SnsClient.builder()
                .region(snsSqsConfig.region)
                .credentialsProvider(snsSqsConfig.credentialsProvider)

            // A fresh SNS client is built for every send and closed by use once publishing ends.
            snsClientBuilder.build().use { client ->
                val topicArn = resolveTopicName(operation.topicName())

                // Header values become plain strings: a StringValue gives its raw string, and any
                // other Value gives its toString() form.
                val headerValues = messageToSend.headers().mapValues {
                    val value = it.value
                    if (value is StringValue) value.string
                    else value.toString()
                }
                val groupId = messageToSend.headers()["MessageGroupId"]?.let {
                    if (it is StringValue) it.string
                    else it.toString()
                }
                val dedupId = messageToSend.headers()["MessageDeduplicationId"]?.let {
                    if (it is StringValue) it.string
                    else it.toString()
                }
                val subject = messageToSend.headers()["Subject"]?.let {
                    if (it is StringValue) it.string
                    else it.toString()
                }
                // Every header except the three that publish() takes as its own arguments.
                val attributes =
                    headerValues.filterKeys { it !in setOf("MessageGroupId", "MessageDeduplicationId", "Subject") }

                broker.publish(
                    client,
                    topicArn,
                    messageToSend.payloadAsString(),
                    subject,
                    groupId,
                    dedupId,
                    attributes,
                )

                ScenarioResult(requestMessage = messageToSend,
                    failureResults = Result.Success(),
                    exchange = operationExchange,
                    elapsedTime = Instant.now().millis - startTime.millis
                )
            }
        } catch (exc: Exception) {
            // Any publish error is returned as a failed result with the elapsed time, not thrown.
            ScenarioResult(requestMessage = messageToSend,
                exchange = operationExchange,
                elapsedTime = Instant.now().millis - startTime.millis,
                failureResults = Result.Failure(exc.message ?: "Some error occurred while sending the message"),
            )
        }
    }

    private fun receiveMessage(operation: Operation, expectedCorrelationId: Value?, timeoutMillis: Long?): Message = runBlocking {
        try {
            // With no configured receive timeout, the wait is capped at 10,000 ms.
            withTimeout(timeoutMillis ?: 10_000) {
                receiveSuspend(messages, operation, expectedCorrelationId)
            }
        } catch (timeoutException: TimeoutCancellationException) {
            // Timeouts are turned into a ContractException so that callers see a contract failure
            // instead of a coroutine cancellation.
            throw ContractException(
                errorMessage = "Timeout waiting for a message on queue for topic '${operation.topicName()}'.$newLine" +
                        "Refer to Message Count Report to verify the message counts."
            )
        }
    }

    private fun createListener(queueName: String): Thread {
        val snsSqsConfig = SnsSqsConfig(executionMode = logTag(), externalConfig = clientSettings)
        val sqsClientBuilder = SqsClient.builder()
            .region(snsSqsConfig.region)
            .credentialsProvider(snsSqsConfig.credentialsProvider)

        // The result of trySend is ignored; on this UNLIMITED channel it does not suspend, so the
        // listener thread keeps polling.
        return broker.subscribe(sqsClientBuilder.build(), queueName) { message ->
            messages.trySend(message)
        }
    }

    /**
     * Used for publishing, where a selected server is joined to the alias with a colon, unlike the
     * slash in resolveQueueName().
     */
    private fun resolveTopicName(topicAlias: String): String {
        val servers = specification.serversFor(
            topicAlias,
            includeNames,
            excludeNames
        )

        // No servers for this alias means the alias is used unchanged as the topic.
        if(servers.isEmpty()) {
            return topicAlias
        }

        // Servers that exist but are not named in includeNames also leave the alias unchanged.
        val server = servers.firstOrNull {
            includeNames.contains(it.serverName())
        } ?: return topicAlias

        // For example, server "east" and alias "orders" give "east:orders".
        return "${server.serverName()}:${topicAlias}"
    }

    private fun resolveQueueName(topicAlias: String): String {
        val servers = specification.serversFor(
            topicAlias,
            includeNames,
            excludeNames
        )

        if(servers.isEmpty()) {
            return topicAlias
        }

        val server = servers.firstOrNull {
            includeNames.contains(it.serverName())
        } ?: return topicAlias

        // The same selection as resolveTopicName() but joined with a slash: "east" and "orders"
        // give "east/orders".
        return "${server.serverName()}/${topicAlias}"
    }

    private fun ensureListener(queueName: String, listener: Thread?): Thread {
        // Reuses a running listener on the same queue, so overlapping calls share one subscription
        // instead of opening a second; a listener on another queue is stopped and replaced.
        if (listener != null && listenerQueue.get() == queueName) return listener
        listener?.interrupt()
        listenerQueue.set(queueName)
        return createListener(queueName)
    }

    private fun interruptIfCurrent(gen: Int) {
        // The check and the stop run under the lock that startListening() takes to bump the
        // generation, so a newer call cannot take over the listener between them.
        synchronized(generation) {
            // A newer startListening() call owns the listener now, so this stale stop does nothing.
            if (generation.get() != gen) return
            // Clearing the reference before interrupting makes the next startListening() build a
            // new listener.
            listenerThread.getAndSet(null)?.interrupt()
        }
    }

    private fun <T> startListening(
        queueName: String,
        onSubscribed: () -> Unit = {},
        onFailure: (Exception) -> T,
        onSuccess: () -> T,
        immediate: Boolean,
    ): T {
        // For example, receive() takes gen 3 and schedules a stop at 0 ms. If send() then takes
        // gen 4 before that task runs, the gen-3 stop is skipped and the gen-4 stop fires after 10
        // s.
        val gen = synchronized(generation) { generation.incrementAndGet() }
        try {
            listenerThread.updateAndGet { ensureListener(queueName, it) }
            onSubscribed()
            return onSuccess()
        } catch (exc: Exception) {
            // Errors from creating the listener, from onSubscribed, or from onSuccess all go to
            // onFailure, whose result is returned in place of onSuccess's.
            return onFailure(exc)
        } finally {
            // Stops the listener later unless another call has started listening since.
            scheduler.schedule({ interruptIfCurrent(gen) }, if(immediate) 0L else 10_000L, TimeUnit.MILLISECONDS)
        }
    }
}
