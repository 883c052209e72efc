/*
 * Four directions for moving focus between cells of the catalog grid.
 */
package br.com.bravitro.ui

enum class CatalogGridMove {
    LEFT,
    RIGHT,
    UP,
    DOWN
}
