/*
 * Sorts programmes by ascending start time; programmes that start together compare as equal.
 */
package br.com.bravitro.ui

import br.com.bravitro.data.Programme
import java.util.Comparator

internal class ScheduleProgrammeComparator : Comparator<Programme> {
    override fun compare(a: Programme, b: Programme): Int = compareValues(a.startMs, b.startMs)
}
