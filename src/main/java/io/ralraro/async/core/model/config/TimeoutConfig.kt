package io.ralraro.async.core.model.config

/**
 * receiveTimeout is null when unset.
 */
data class TimeoutConfig(val receiveTimeout: Long? = null) {
    fun receiveTimeoutMillis(): Long? = receiveTimeout
}
