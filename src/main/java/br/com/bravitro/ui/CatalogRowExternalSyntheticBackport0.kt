/*
 * Declares an empty class with no members, state or behavior.
 */
package br.com.bravitro.ui

class CatalogRowExternalSyntheticBackport0
