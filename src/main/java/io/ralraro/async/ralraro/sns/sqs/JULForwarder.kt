/*
 * Redirects java.util.logging records to SLF4J by resetting JUL, removing the root handlers and
 * installing the bridge.
 */
package io.ralraro.async.ralraro.sns.sqs

import java.util.logging.LogManager
import org.slf4j.bridge.SLF4JBridgeHandler

object JULForwarder {
    fun forward() {
        LogManager.getLogManager().reset()
        SLF4JBridgeHandler.removeHandlersForRootLogger()
        SLF4JBridgeHandler.install()
    }
}
