/*
 * Enumerates four sync failure kinds: network, auth, server and protocol.
 */
package br.com.bravitro.data

enum class SyncFailureKind { NETWORK, AUTH, SERVER, PROTOCOL }
