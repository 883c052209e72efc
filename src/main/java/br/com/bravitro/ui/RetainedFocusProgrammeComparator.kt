/*
 * Orders programmes by start time, earliest first; equal starts compare as equal.
 */
package br.com.bravitro.ui

import br.com.bravitro.data.Programme
import java.util.Comparator

private class RetainedFocusProgrammeComparator : Comparator<Programme> {
    override fun compare(a: Programme, b: Programme): Int = compareValues(a.startMs, b.startMs)
}
