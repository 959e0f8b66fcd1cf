package io.ralraro.async.core.model.scenario.exchange

/**
 * A message that the service under test receives, and the reply it sends, if any.
 */
class Exchange(val name: String, private val outgoing: Operation, private val reply: Operation?) {
    fun outgoingOperation() = outgoing

    fun replyOperation() = reply
}
