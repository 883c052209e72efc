/*
 * Bundles a list of stream items with integer total and offset values for paging.
 */
package br.com.bravitro.data

data class ChannelPage(val items: List<StreamItem>, val total: Int, val offset: Int)
