/*
 * Holds one readiness verdict per topic, as built by checks.
 */
package app.beldavik.core

/**
 * code is a short tag like "full" and may be empty.
 */
data class Check(val topic: Topic, val level: Level, val code: String)
