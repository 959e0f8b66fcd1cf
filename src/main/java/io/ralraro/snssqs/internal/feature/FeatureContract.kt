/*
 * The contract tests of one spec file: one runnable test per exchange, each driving its own
 * SnsSqsAdapter and SnsSqsBroker.
 */
package io.ralraro.snssqs.internal.feature

import com.fasterxml.jackson.dataformat.yaml.YAMLMapper
import io.ralraro.async.core.ExecutionMode
import io.ralraro.async.core.debugLogWithTag
import io.ralraro.async.core.internal.testing.TestScenario
import io.ralraro.async.core.model.config.TimeoutConfig
import io.ralraro.async.core.model.spec.Specification
import io.ralraro.core.RalraroConfig
import io.ralraro.snssqs.messaging.SnsSqsBroker
import io.ralraro.snssqs.messaging2.SnsSqsAdapter
import java.io.File

/**
 * Holds the runnable scenarios built from one spec file.
 */
class FeatureContract(val scenarios: List<TestScenario>) {
    companion object {
        /**
         * Builds one TestScenario per exchange, that is, per operation whose action is receive; a
         * missing or malformed file throws from readTree.
         */
        fun fromSpecFile(path: String, mode: ExecutionMode, isVerbose: Boolean, config: RalraroConfig): FeatureContract {
            val specification = Specification(YAMLMapper().readTree(File(path)))
            // Servers whose protocol is not available are left out when topics and queues are named.
            val protocols = SnsSqsBroker.availableProtocols(mode)
            // These names, together with includeNames, go to every adapter of this spec, so every
            // scenario sees the same server choice.
            val excludeNames = specification.servers.filter { it.protocol !in protocols }.map { it.serverName() }.toSet()
            val includeNames = SnsSqsBroker.availableServers(mode)

            return FeatureContract(specification.exchanges().map { exchange ->
                debugLogWithTag("Found the exchange '${exchange.name}' on topic '${exchange.outgoingOperation().topicName()}'", mode)
                // Each exchange gets a new SnsSqsBroker instance of its own.
                val adapter = SnsSqsAdapter(
                    exchange.name, exchange, specification.resolver, isVerbose, config, specification,
                    SnsSqsBroker(mode), includeNames, excludeNames,
                )
                // A null receiveTimeoutMillis in the config gives a TimeoutConfig with no receive
                // timeout set.
                TestScenario(exchange.name, exchange, adapter, specification.resolver, TimeoutConfig(config.receiveTimeoutMillis))
            })
        }
    }
}
