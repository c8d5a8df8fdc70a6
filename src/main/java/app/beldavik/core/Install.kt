package app.beldavik.core

private val NAME = Regex("[A-Za-z0-9._-]+")
private val SHA256 = Regex("[0-9a-f]{64}")

/**
 * Parse the server package manifest, one package per line
 * (id folder service port file sha256 bytes version). Rows whose fields
 * don't fit the expected shapes are dropped.
 */
fun parseManifest(text: String): List<BotPackage> =
    text.lineSequence().mapNotNull { line ->
        val p = line.trim().split(' ')
        val port = p.getOrNull(3)?.toIntOrNull()
        val bytes = p.getOrNull(6)?.toLongOrNull()
        if (p.size < 8 || port == null || port !in 1..65535 || bytes == null || bytes <= 0) return@mapNotNull null
        val names = listOf(p[0], p[1], p[2], p[4], p[7])
        if (names.any { !NAME.matches(it) } || !SHA256.matches(p[5]) || p[4].contains("..")) return@mapNotNull null
        BotPackage(
            id = p[0], folder = p[1], service = p[2], port = port,
            file = p[4], sha256 = p[5], bytes = bytes, version = p[7],
        )
    }.toList()

/**
 * MB a server needs free before installing [botCount] bots: a base amount
 * plus 250 MB for every bot after the first.
 */
fun diskNeededMb(botCount: Int): Int =
    SETUP_MIN_DISK_MB + (INSTALLED_BOT_MB * (botCount - 1).coerceAtLeast(0))

/** Thresholds for server setup. */
const val SETUP_MIN_DISK_MB = 700
const val SETUP_OK_DISK_MB = 3000
const val SETUP_OK_MEM_MB = 900

/** Disk MB budgeted per installed bot. */
const val INSTALLED_BOT_MB = 250

/**
 * The readiness rules for a server, derived from the probed facts.
 */
fun checks(p: Probe, botCount: Int): List<Check> {
    val majorVer = p.osVer.split('.').mapNotNull { it.toIntOrNull() }.firstOrNull() ?: 0
    val system = when {
        p.osId != "ubuntu" -> Check(Topic.SYSTEM, Level.BLOCK, "other")
        p.osVer == "24.04" || p.osVer == "26.04" -> Check(Topic.SYSTEM, Level.OK, "ok")
        majorVer >= 25 -> Check(Topic.SYSTEM, Level.WARN, "untested") // newer release, not tested
        else -> Check(Topic.SYSTEM, Level.BLOCK, "old")
    }
    val cpu = if (p.arch == "x86_64") Check(Topic.CPU, Level.OK, "ok")
        else Check(Topic.CPU, Level.WARN, "other")
    val memory = if (p.memMb >= SETUP_OK_MEM_MB) Check(Topic.MEMORY, Level.OK, "ok")
        else Check(Topic.MEMORY, Level.WARN, "")
    val disk = when {
        p.diskMb < diskNeededMb(botCount) -> Check(Topic.DISK, Level.BLOCK, "full")
        p.diskMb < SETUP_OK_DISK_MB -> Check(Topic.DISK, Level.WARN, "tight")
        else -> Check(Topic.DISK, Level.OK, "ok")
    }
    val admin = when (p.admin) {
        "root" -> Check(Topic.ADMIN, Level.OK, "root")
        "sudo" -> Check(Topic.ADMIN, Level.OK, "sudo")
        else -> Check(Topic.ADMIN, Level.BLOCK, "")
    }
    val service = if (p.systemd) Check(Topic.SERVICE, Level.OK, "ok")
        else Check(Topic.SERVICE, Level.BLOCK, "none")
    val location = when {
        p.country.equals("IE", ignoreCase = true) -> Check(Topic.LOCATION, Level.OK, "ie")
        p.country.isEmpty() -> Check(Topic.LOCATION, Level.INFO, "unknown")
        else -> Check(Topic.LOCATION, Level.WARN, "elsewhere")
    }
    return listOf(system, cpu, memory, disk, admin, service, location)
}
