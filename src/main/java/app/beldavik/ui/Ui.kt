package app.beldavik.ui

import android.content.Context
import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import app.beldavik.R
import app.beldavik.core.AuthFailed
import app.beldavik.core.BotInfo
import app.beldavik.core.HostKeyChanged
import app.beldavik.core.SshGateway
import app.beldavik.data.Connections
import app.beldavik.data.KeyLost
import app.beldavik.data.ServerStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Locale

/** Добавляет к исходным отступам вью отступы системных панелей, выреза экрана и клавиатуры. */
fun View.padForSystemBars() {
    // Original padding is captured once, so repeated inset passes add to it instead of stacking.
    val l = paddingLeft; val t = paddingTop; val r = paddingRight; val b = paddingBottom
    ViewCompat.setOnApplyWindowInsetsListener(this) { v, ins ->
        val bars = ins.getInsets(
            WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout() or WindowInsetsCompat.Type.ime()
        )
        v.setPadding(l + bars.left, t + bars.top, r + bars.right, b + bars.bottom)
        // Insets are returned unconsumed, so child views still receive them.
        ins
    }
}

/** Выполняет действие на SSH-гейтвее сервера в IO-диспетчере. При любой другой ошибке один раз
 *  сбрасывает соединение и повторяет; ошибки ключа хоста, авторизации, незапущенной панели
 *  и потерянного ключа пробрасываются дальше. */
suspend fun <T> ssh(store: ServerStore, id: String, block: (SshGateway) -> T): T =
    withContext(Dispatchers.IO) {
        try {
            block(Connections.get(store, id))
        } catch (e: HostKeyChanged) {
            throw e
        } catch (e: AuthFailed) {
            throw e
        } catch (e: PanelNotStarted) {
            throw e
        } catch (e: KeyLost) {
            throw e
        } catch (e: Exception) {
            // Any other failure resets the connection and runs block a second time, so block must
            // be safe to repeat. A second failure propagates.
            Connections.drop(id)
            block(Connections.get(store, id))
        }
    }

/** Превращает исключение в читаемое сообщение из ресурсов приложения. */
fun Throwable.friendly(ctx: Context, usingKey: Boolean): String {
    // Follows at most six causes, which also bounds a cyclic cause chain.
    val chain = generateSequence<Throwable>(this) { it.cause }.take(6).toList()
    val msgs = chain.joinToString(" ") { it.message.orEmpty() }
    return when {
        // Type checks look only at this exception, not its causes.
        this is HostKeyChanged -> ctx.getString(R.string.err_changed)
        this is KeyLost -> ctx.getString(R.string.err_key_lost)
        this is AuthFailed -> ctx.getString(if (usingKey) R.string.err_key_auth else R.string.err_auth)
        "Algorithm negotiation fail" in msgs -> ctx.getString(R.string.err_no_ssh_algo)
        // Network errors match by type anywhere in the chain, or by keyword in any message.
        chain.any {
            it is UnknownHostException || it is ConnectException ||
                it is SocketTimeoutException || it is NoRouteToHostException
        } || msgs.contains("timeout", ignoreCase = true) || msgs.contains("refused", ignoreCase = true) ||
            msgs.contains("unreachable", ignoreCase = true) ->
            ctx.getString(R.string.err_network)
        else -> ctx.getString(R.string.err_generic, message ?: javaClass.simpleName)
    }
}

/** Человекочитаемое название бота по имени сервиса; для неизвестных сервисов — папка бота. */
fun botTitle(ctx: Context, bot: BotInfo, all: List<BotInfo> = emptyList()): String = when (bot.service) {
    "spike-bot-v2" -> if (all.any { it.service == "spike-bot" }) ctx.getString(R.string.bot_name_5m_v2)
                      else ctx.getString(R.string.bot_name_5m)
    "btc15m-bot" -> ctx.getString(R.string.bot_name_15m)
    "spike-bot" -> ctx.getString(R.string.bot_name_5m_v1)
    else -> bot.folder
}

/** Название бота по id пакета; для неизвестных — сам id. */
fun packageTitle(ctx: Context, id: String): String = when (id) {
    "btc5m" -> ctx.getString(R.string.bot_name_5m)
    "btc15m" -> ctx.getString(R.string.bot_name_15m)
    else -> id
}

/** Размер в МБ текстом; от 1024 МБ — в ГБ с одним знаком после запятой. */
fun sizeText(mb: Int): String =
    if (mb >= 1024) String.format(Locale.US, "%.1f GB", mb / 1024.0) else "$mb MB"

/** Название страны по ISO-коду на языке приложения; если названия нет — сам код. */
fun countryName(ctx: Context, code: String): String =
    Locale("", code).let { it.getDisplayCountry(ctx.resources.configuration.locales[0]).ifEmpty { code } }
