/*
 * Enumerates seven topic constants, SYSTEM through LOCATION, in declaration order.
 */
package app.beldavik.core

enum class Topic { SYSTEM, CPU, MEMORY, DISK, ADMIN, SERVICE, LOCATION }
