package br.com.bravitro.data

// Cache LRU (ordem de acesso) de canais conhecidos, limitado a 512 entradas.
internal class KnownChannelCache : LinkedHashMap<String, Boolean>(256, 0.75f, true) {
    /**
     * With access order, a get refreshes recency; the 513th entry evicts the least recent.
     */
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Boolean>?): Boolean =
        size > 512
}
