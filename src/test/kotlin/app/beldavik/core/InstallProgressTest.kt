/*
 * Unit tests for InstallProgress, which turns the install script's output into step states. @@PB
 * marker lines move steps, end codes set the outcome, counter lines fill the running step, and
 * fraction weighs the steps into one number.
 */
package app.beldavik.core

import app.beldavik.core.InstallProgress.State
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class InstallProgressTest {
    /**
     * A tracker built for the single package btc5m, fed the given lines in order.
     */
    private fun fed(vararg lines: String) = InstallProgress(listOf("btc5m")).apply { lines.forEach(::feed) }

    @Test
    fun markersMoveTheSteps() {
        val p = fed("@@PB begin btc5m btc15m", "@@PB step unpack start", "@@PB step unpack ok",
            "@@PB skip btc15m foreign", "@@PB step wheels start", "@@PB step wheels warn", "@@PB step bot:btc5m start")
        // The bot steps come from begin's list and not only from the constructor, so btc15m gets a
        // step too. upload comes first and counts as OK although no line names it.
        assertEquals(listOf("upload", "unpack", "wheels", "bot:btc5m", "bot:btc15m"), p.steps.map { it.id })
        assertEquals(listOf(State.OK, State.OK, State.WARN, State.RUNNING, State.SKIPPED), p.steps.map { it.state })
        assertEquals("foreign", p.step("bot:btc15m").reason)
        assertTrue(p.log.isEmpty())
        assertFalse(p.finished)

        val failed = fed("@@PB step unpack start", "@@PB step unpack fail checksum now")
        assertEquals(State.FAILED, failed.step("unpack").state)
        assertEquals("checksum now", failed.step("unpack").reason)
    }

    @Test
    fun endCodesDecideTheOutcome() {
        val ok = fed("@@PB step bot:btc5m start", "@@PB end 0")
        assertTrue(ok.succeeded)
        assertEquals(State.OK, ok.step("bot:btc5m").state)
        // Exit code 3 also counts as success.
        assertTrue(fed("@@PB end 3").succeeded)
        val bad = fed("@@PB step bot:btc5m start", "@@PB end 1")
        assertFalse(bad.succeeded)
        assertEquals(State.FAILED, bad.step("bot:btc5m").state)
        val noCode = fed("@@PB end")
        // A bare end with no code records exit code 1.
        assertEquals(1, noCode.exitCode)
    }

    @Test
    fun aRunThatDiesFailsItsRunningStepOnlyOnce() {
        val p = fed("@@PB step wheels start")
        p.died()
        assertEquals(-1, p.exitCode)
        assertEquals(State.FAILED, p.step("wheels").state)
        // died after an end changes nothing, and the code stays 0.
        val ended = fed("@@PB end 0")
        ended.died()
        assertEquals(0, ended.exitCode)
    }

    @Test
    fun wheelAndSetupLinesGoToTheRunningStep() {
        val p = fed("@@PB step wheels start", "[2/5] ✓ a.whl", "[3/5] ✗ b.whl")
        assertEquals(3, p.step("wheels").done)
        assertEquals(5, p.step("wheels").total)
        p.feed("@@PB step wheels ok")
        p.feed("[4/5] ✓ c.whl")
        // A counter line after the step's ok leaves done at 3, so it is not applied.
        assertEquals(3, p.step("wheels").done)

        p.feed("@@PB step bot:btc5m start")
        p.feed("━━ 3/7 Settings")
        val bot = p.step("bot:btc5m")
        // "━━ 3/7" sets sub 3 and total 7, and done becomes 2, the sections before this one.
        assertEquals(listOf(3, 7, 2), listOf(bot.sub, bot.total, bot.done))
        listOf("✗ 安装停在了 3/7", "✗ no key", "! key empty: 不能下单 yet", "! just a note", "━━ 结果").forEach(p::feed)
        assertEquals("安装停在了 3/7", p.failure)
        assertEquals(setOf("no key"), p.problems)
        assertEquals(setOf("key empty: 不能下单 yet"), p.notices)
        // The first ✗ line becomes the failure and the second becomes a problem. One ! line
        // becomes a notice and the other is dropped. The closing ━━ line pushes sub past total to
        // 9, with done at 7.
        assertEquals(listOf(9, 7), listOf(bot.sub, bot.done))
    }

    @Test
    fun fractionWeighsTheSteps() {
        val p = InstallProgress(listOf("a", "b"))
        p.uploading(1536, 4096)
        assertEquals(1, p.step("upload").done)
        listOf("@@PB begin a b", "@@PB step unpack ok", "@@PB step wheels start", "[1/2] ✓ x").forEach(p::feed)
        // Upload and unpack at 0.05 each, plus 0.15 for the wheels step at 1 of 2.
        assertEquals(0.05f + 0.05f + 0.15f, p.fraction(), 0.001f)
        listOf("@@PB step wheels ok", "@@PB step bot:a ok", "@@PB step bot:b ok", "@@PB step extra ok").forEach(p::feed)
        // With every step ok, including one named extra, the fraction reaches exactly 1.
        assertEquals(1f, p.fraction(), 0.001f)
    }
}
