/*
 * Defines a four-value enum whose constants are ordered from OK to BLOCK.
 */
package app.beldavik.core

/**
 * Enum comparisons follow declaration order, so OK is lowest and BLOCK highest.
 */
enum class Level { OK, INFO, WARN, BLOCK }
