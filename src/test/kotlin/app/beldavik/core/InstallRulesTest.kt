/*
 * Tests the pure install rules. parseManifest keeps only manifest rows that pass every field
 * check, and checks grades a server Probe into one level and code per Topic.
 */
package app.beldavik.core

import org.junit.Assert.assertEquals
import org.junit.Test

class InstallRulesTest {
    private val sha = "ab".repeat(32)

    @Test
    fun manifestKeepsWellFormedRowsOnly() {
        // Eight space-separated fields, in the order of BotPackage's constructor.
        val good = "btc5m btc5m-bot spike-bot-v2 18081 btc5m-1.0.tgz $sha 2829 1.0"
        // Each bad row breaks one rule: too few fields, port 0 or above 65535, size 0, an
        // upper-case or short hash, a file named ..tgz, or a slash in the id.
        val rows = listOf(
            good,
            "short row",
            "x x x 0 f.tgz $sha 1 1.0",
            "x x x 70000 f.tgz $sha 1 1.0",
            "x x x 80 f.tgz $sha 0 1.0",
            "x x x 80 f.tgz ${"AB".repeat(32)} 1 1.0",
            "x x x 80 f.tgz abc 1 1.0",
            "x x x 80 ..tgz $sha 1 1.0",
            "x/y x x 80 f.tgz $sha 1 1.0",
        )
        assertEquals(
            listOf(BotPackage("btc5m", "btc5m-bot", "spike-bot-v2", 18081, "btc5m-1.0.tgz", sha, 2829, "1.0")),
            parseManifest(rows.joinToString("\n")),
        )
    }

    /**
     * Passes every check, and each test case copies it with one field changed.
     */
    private val fine = Probe("ubuntu", "24.04", "Ubuntu 24.04", "x86_64", 2000, 5000, "root", "root", true, "IE")

    /**
     * Reduces the one check for a topic to its level and code.
     */
    private fun check(p: Probe, topic: Topic, bots: Int = 1) = checks(p, bots).single { it.topic == topic }.let { it.level to it.code }

    @Test
    fun checksGiveEachLevel() {
        assertEquals(Topic.values().map { Level.OK }, checks(fine, 1).map { it.level })
        assertEquals(Level.WARN to "untested", check(fine.copy(osVer = "25.10"), Topic.SYSTEM))
        assertEquals(Level.BLOCK to "old", check(fine.copy(osVer = "22.04"), Topic.SYSTEM))
        assertEquals(Level.BLOCK to "other", check(fine.copy(osId = "debian"), Topic.SYSTEM))
        assertEquals(Level.WARN to "other", check(fine.copy(arch = "aarch64"), Topic.CPU))
        assertEquals(Level.WARN, check(fine.copy(memMb = 512), Topic.MEMORY).first)
        // 900 MB of disk blocks two bots but only warns for one, so the disk need grows with the
        // bot count.
        assertEquals(Level.BLOCK to "full", check(fine.copy(diskMb = 900), Topic.DISK, bots = 2))
        assertEquals(Level.WARN to "tight", check(fine.copy(diskMb = 900), Topic.DISK))
        assertEquals(Level.OK to "sudo", check(fine.copy(admin = "sudo"), Topic.ADMIN))
        assertEquals(Level.BLOCK, check(fine.copy(admin = "none"), Topic.ADMIN).first)
        assertEquals(Level.BLOCK to "none", check(fine.copy(systemd = false), Topic.SERVICE))
        assertEquals(Level.OK to "ie", check(fine, Topic.LOCATION))
        // An empty country reads as unknown and is only informational.
        assertEquals(Level.INFO to "unknown", check(fine.copy(country = ""), Topic.LOCATION))
        assertEquals(Level.WARN to "elsewhere", check(fine.copy(country = "DE"), Topic.LOCATION))
    }
}
