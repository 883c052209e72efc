package br.com.bravitro.sync

/**
 * A catalogue namespace of the account: contents of this TV are matched against its id.
 */
data class AccountCatalogue(val id: String, val label: String)
