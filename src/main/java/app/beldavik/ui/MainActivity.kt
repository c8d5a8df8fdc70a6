/*
 * Shows the servers kept in ServerStore as two-line rows, opens the add screen from the add
 * button, opens a server's screen on tap and asks before removing one on long press. The list is
 * rebuilt in onResume, so changes made in other activities appear on return. The servers field and
 * the adapter rows come from the same list, so a clicked position indexes straight into servers.
 */
package app.beldavik.ui

import android.content.Intent
import android.os.Bundle
import android.widget.SimpleAdapter
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import app.beldavik.R
import app.beldavik.data.Connections
import app.beldavik.data.SavedServer
import app.beldavik.data.ServerStore
import app.beldavik.databinding.ActivityMainBinding
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding
    internal lateinit var store: ServerStore
    /**
     * Same order as the adapter rows; getOrNull skips any position with no matching entry.
     */
    private var servers: List<SavedServer> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.root.padForSystemBars()

        store = ServerStore(this)

        binding.add.setOnClickListener { startActivity(Intent(this, AddServerActivity::class.java)) }
        binding.list.setOnItemClickListener { _, _, pos, _ ->
            servers.getOrNull(pos)?.let { startActivity(ServerActivity.intent(this, it.id)) }
        }
        binding.list.setOnItemLongClickListener { _, _, pos, _ ->
            servers.getOrNull(pos)?.let { confirmRemove(it) }
            // Returning true consumes the long press, so the item click listener does not also
            // fire.
            true
        }
    }

    override fun onResume() {
        super.onResume()
        reload()
    }

    internal fun reload() {
        servers = store.list()
        binding.empty.isVisible = servers.isEmpty()
        binding.hint.isVisible = servers.isNotEmpty()
        // Keys "t" and "s" map to text1 and text2, e.g. name on top and "user@host:port" below.
        val rows = servers.map { mapOf("t" to it.name, "s" to "${it.user}@${it.host}:${it.port}") }
        binding.list.adapter = SimpleAdapter(
            this, rows, android.R.layout.simple_list_item_2, arrayOf("t", "s"),
            intArrayOf(android.R.id.text1, android.R.id.text2)
        )
    }

    private fun confirmRemove(s: SavedServer) {
        MaterialAlertDialogBuilder(this)
            .setTitle(getString(R.string.remove_title, s.name))
            .setMessage(R.string.remove_message)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.remove) { _, _ ->
                lifecycleScope.launch {
                    // Best-effort: remove the key on the server first; the local
                    // record is cleared even if that fails.
                    withContext(Dispatchers.IO) {
                        // runCatching also catches a failure of Connections.get, so drop and
                        // delete still run.
                        runCatching { Connections.get(store, s.id).removeKey(s.publicKeyLine) }
                        Connections.drop(s.id)
                        store.delete(s.id)
                    }
                    // Runs on the main thread after the IO block returns, since it touches views.
                    reload()
                }
            }
            .show()
    }
}
