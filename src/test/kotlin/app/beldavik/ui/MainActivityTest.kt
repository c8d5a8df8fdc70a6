/*
 * Robolectric test of the start screen. The launcher intent opens MainActivity, which shows the
 * empty text while nothing is saved, and once a server is saved lists it by name and
 * user@host:port.
 */
package app.beldavik.ui

import android.view.View
import app.beldavik.R
import android.widget.TextView
import app.beldavik.data.SavedServer
import app.beldavik.data.ServerStore
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun listsSavedServersAndShowsEmptyTextWithoutThem() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).checkActivities(true)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
        assertEquals(MainActivity::class.java.name, launch?.component?.className)
        val empty = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        assertEquals(View.VISIBLE, empty.findViewById<View>(R.id.empty)!!.visibility)
        assertEquals(View.GONE, empty.findViewById<View>(R.id.hint)!!.visibility)

        // Listing reads only the record and nothing connects, so the key fields need not be valid.
        ServerStore(app).save(SavedServer("a1", "Box", "10.1.2.3", 2222, "root", "AAAA", "ecdsa-sha2-nistp256 AAAA x"), byteArrayOf(1))
        // A new activity is built, because the first one read the store before the save.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The row is taken straight from the adapter, without any layout pass.
        val row = main.findViewById<android.widget.ListView>(R.id.list)!!.adapter.getView(0, null, null)
        assertEquals("Box", row.findViewById<TextView>(android.R.id.text1)!!.text.toString())
        assertEquals("root@10.1.2.3:2222", row.findViewById<TextView>(android.R.id.text2)!!.text.toString())
        assertEquals(View.GONE, main.findViewById<View>(R.id.empty)!!.visibility)
    }
}
