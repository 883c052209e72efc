package br.com.bravitro.ui

import br.com.bravitro.data.FootballBroadcast

/** One football broadcast shown on the Home row, with its day offset. */
internal data class HomeFootballEntry(val broadcast: FootballBroadcast, val dayOffset: Int)
