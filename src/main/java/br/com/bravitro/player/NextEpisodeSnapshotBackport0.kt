package br.com.bravitro.player
