package io.ralraro.core.pattern

/**
 * A contract failure; breadCrumb names where it happened, such as a topic.
 */
class ContractException(val errorMessage: String = "", val breadCrumb: String = "") : Exception(errorMessage)
