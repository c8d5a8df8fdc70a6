/*
 * Reads the bundled package list and package files from the app's assets under packages/. The
 * manifest is read whole as UTF-8 text, and each file is opened as a stream.
 */
package app.beldavik.data

import android.content.Context
import app.beldavik.core.PackageSource
import java.io.InputStream

/** The bot packages the app carries: assets/packages/manifest and the package files beside it. */
class AssetPackages(context: Context) : PackageSource {
    private val assets = context.applicationContext.assets

    override fun manifest(): String = assets.open("packages/manifest").use { it.readBytes().toString(Charsets.UTF_8) }

    override fun open(file: String): InputStream = assets.open("packages/$file")
}
