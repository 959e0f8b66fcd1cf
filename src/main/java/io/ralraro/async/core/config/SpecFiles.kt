/*
 * Gives the spec file paths that the config file lists.
 */
package io.ralraro.async.core.config

import io.ralraro.core.loadRalraroConfig

fun testSpecFiles(): List<String> = loadRalraroConfig().specs
