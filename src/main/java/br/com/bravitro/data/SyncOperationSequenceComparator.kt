/*
 * Sorts elements, each cast to SyncOperation, by ascending sequence; any other element type throws
 * ClassCastException.
 */
package br.com.bravitro.data

/**
 * Every element must be a SyncOperation. They are ordered by ascending sequence.
 */
private class SyncOperationSequenceComparator<T> : Comparator<T> {
    override fun compare(left: T, right: T): Int =
        compareValues((left as SyncOperation).sequence, (right as SyncOperation).sequence)
}
