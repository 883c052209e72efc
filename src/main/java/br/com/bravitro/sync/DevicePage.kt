/*
 * Pairs one page of devices with a nullable nextAfter value.
 */
package br.com.bravitro.sync

data class DevicePage(
    val devices: List<AccountDevice>,
    val nextAfter: String?
)
