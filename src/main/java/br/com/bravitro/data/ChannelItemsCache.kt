package br.com.bravitro.data

// Cache LRU (ordem de acesso) de itens por canal, limitado a 128 entradas.
internal class ChannelItemsCache : LinkedHashMap<String, List<StreamItem>>(64, 0.75f, true) {
    /**
     * Reads refresh recency; adding the 129th entry evicts the least recent.
     */
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, List<StreamItem>>?): Boolean =
        size > 128
}
