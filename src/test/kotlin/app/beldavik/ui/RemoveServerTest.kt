/*
 * Robolectric tests of removing a saved server by long-press and confirm. The record and private
 * key leave the store in every case, and the public key leaves authorized_keys when the server can
 * be reached.
 */
package app.beldavik.ui

import android.content.DialogInterface
import android.view.View
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import app.beldavik.R
import app.beldavik.StubServer
import app.beldavik.StubServer.waitUntil
import app.beldavik.data.KeyLost
import app.beldavik.data.SavedServer
import app.beldavik.data.ServerStore
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class RemoveServerTest {
    private val store = ServerStore(RuntimeEnvironment.getApplication())

    @Before
    fun server() = StubServer.fresh()

    private fun remove(s: SavedServer) {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = main.findViewById<ListView>(R.id.list)!!
        // Long-press on the first row, then the positive button confirms.
        list.onItemLongClickListener!!.onItemLongClick(list, null, 0, 0)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Removal completes after the click returns, so the looper runs until the list shows
        // empty.
        waitUntil { main.findViewById<View>(R.id.empty)!!.visibility == View.VISIBLE }
        assertNull(store.get(s.id))
        assertTrue(runCatching { store.privateKey(s.id) }.exceptionOrNull() is KeyLost)
    }

    @Test
    fun takesTheKeyOffTheServerAndForgetsIt() {
        val s = StubServer.saved()
        assertTrue(s.publicKeyLine in StubServer.authorizedKeys)
        remove(s)
        assertFalse(s.publicKeyLine in StubServer.authorizedKeys)
    }

    @Test
    fun forgetsAServerThatCannotBeReached() {
        val s = StubServer.saved()
        // With the server stopped, removal must still forget the server locally.
        StubServer.stop()
        remove(s)
    }
}
