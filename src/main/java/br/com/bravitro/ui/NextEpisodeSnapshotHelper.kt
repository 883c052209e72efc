/*
 * Declares an empty class, private to this file, with no members.
 */
package br.com.bravitro.ui

private class NextEpisodeSnapshotHelper
