package br.com.bravitro.data

/**
 * This TV as the account knows it: a stable installation id and the name shown in the device list.
 */
data class SyncInstallation(val id: String, val name: String)
