package app.beldavik.core

import java.io.IOException
import java.io.InputStream

/** Where package bytes come from. */
interface PackageSource {
    /** The package manifest. */
    fun manifest(): String

    @Throws(IOException::class)
    fun open(file: String): InputStream
}
