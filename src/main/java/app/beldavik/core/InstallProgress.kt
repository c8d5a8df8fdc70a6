/*
 * Tracks an installation's progress from a stream of output lines. Lines starting with "@@PB " are
 * markers that mark() uses to create steps, set their states and choose the current step. Other
 * lines go into a bounded log. Depending on the current step, they also update wheel counts or bot
 * sub-step counts, or collect problems and notices. An "end" marker or died() sets exitCode, which
 * finishes the run, and fraction() turns step states and counts into a weighted 0..1 value.
 */
package app.beldavik.core

/** 安装进度：按 @@PB 标记和输出行推进各个步骤/机器人。*/
class InstallProgress(botIds: List<String> = emptyList()) {
    enum class State { PENDING, RUNNING, OK, WARN, FAILED, SKIPPED }

    class Step(val id: String) {
        /** 已完成数（通用）；wheels 时就是 N。*/
        var done: Int = 0
        /** 总数（wheels=M；机器人为步骤总数）。*/
        var total: Int = 0
        /** 机器人细分：当前跑到第几步。*/
        var sub: Int = 0
        var state: State = State.PENDING
        var reason: String = ""
        /**
         * Strips the "bot:" prefix; plain step ids give null, which is how feed and fraction tell
         * bot steps apart.
         */
        val botId: String? get() = if (id.startsWith("bot:")) id.substring(4) else null
    }

    val steps = ArrayList<Step>()
    /** 装完后的结果。*/
    var exitCode: Int? = null; private set
    val finished get() = exitCode != null
    /**
     * Exit codes 0 and 3 both count as success; -1 from died() and the fallback 1 from an "end"
     * marker without a numeric code do not.
     */
    val succeeded get() = exitCode == 0 || exitCode == 3
    /** 哪一步停的。*/
    var failure: String = ""; private set
    /** 汇总出的具体问题（红叉行）。*/
    val problems = LinkedHashSet<String>()
    /** 汇总出的提示（含“不能下单”的行）。*/
    val notices = LinkedHashSet<String>()
    /** 原始输出的末尾（最多 MAX_LOG 行）。*/
    val log = ArrayDeque<String>()
    private var current: Step? = null

    init {
        for (s in listOf("upload", "unpack", "wheels")) steps.add(Step(s))
        for (id in botIds) steps.add(Step("bot:$id"))
    }

    /**
     * Unknown ids are appended, so markers for steps not created in init still get tracked.
     */
    fun step(id: String): Step = steps.firstOrNull { it.id == id } ?: Step(id).also { steps.add(it) }

    fun uploading(sent: Long, total: Long) {
        // Sizes are kept in KiB by integer division, so a 3000000-byte upload gives total 2929.
        step("upload").also { it.state = State.RUNNING; it.done = (sent / 1024).toInt(); it.total = (total / 1024).toInt() }
    }

    /** 进程没了却没拿到结束标记——半装状态。*/
    fun died() {
        // An "end" marker that already set exitCode wins over a later death.
        if (finished) return
        exitCode = -1
        for (s in steps) if (s.state == State.RUNNING) s.state = State.FAILED
        current = null
    }

    /** 喂一行输出：@@PB 推进步骤，其余进日志；wheels 行 / 机器人步骤行各派一路。*/
    fun feed(line: String) {
        if (line.startsWith("@@PB ")) {
            mark(line.substring(5).trim().split(' ')); return
        }
        log.addLast(line)
        while (log.size > MAX_LOG) log.removeFirst()
        val c = current ?: return
        if (c.id == "wheels") {
            // For example, "[12/40] ✓" sets done to 12 and total to 40.
            WHEEL.find(line)?.let { c.done = it.groupValues[1].toInt(); c.total = it.groupValues[2].toInt() }
        } else if (c.botId != null) {
            botLine(c, line)
        }
    }

    private fun botLine(c: Step, line: String) {
        val m = SETUP_STEP.find(line)
        if (m != null) {
            c.sub = m.groupValues[1].toInt()
            c.total = m.groupValues[2].toInt()
            // For example, "━━ 3/7 " gives sub 3, total 7 and done 2.
            c.done = c.sub - 1                     // 这一步开始了，前面的算完了
            return
        }
        if (line.startsWith("━━ 结果")) { c.sub = 9; c.done = c.total; return }
        if (line.startsWith("✗ 安装停在了")) { failure = line.removePrefix("✗").trim(); return }
        val t = line.trim()
        if (t.startsWith("✗ ")) problems.add(t.substring(2).trim())
        else if (t.startsWith("! ") && "不能下单" in t) notices.add(t.substring(2).trim())
    }

    private fun mark(p: List<String>) {
        when (p.getOrNull(0) ?: return) {
            "begin" -> {
                step("upload").state = State.OK
                for (id in p.drop(1)) if (id.isNotEmpty()) step("bot:$id")
            }
            "step" -> {
                val s = step(p.getOrNull(1) ?: return)
                when (p.getOrNull(2)) {
                    "start" -> { s.state = State.RUNNING; current = s }
                    "ok" -> close(s, State.OK)
                    "fail" -> { s.reason = p.drop(3).joinToString(" "); close(s, State.FAILED) }
                    "skip" -> close(s, State.SKIPPED)
                    "warn" -> close(s, State.WARN)
                }
            }
            "skip" -> step("bot:" + (p.getOrNull(1) ?: return)).also { it.state = State.SKIPPED; it.reason = p.getOrNull(2) ?: "" }
            "end" -> {
                // A missing or non-numeric code falls back to 1, which counts as failure.
                exitCode = p.getOrNull(1)?.toIntOrNull() ?: 1
                for (s in steps) if (s.state == State.RUNNING) s.state = if (succeeded) State.OK else State.FAILED
                current = null
            }
        }
    }

    private fun close(s: Step, state: State) {
        s.state = state
        // Identity check, so closing a step that is not current leaves line routing unchanged.
        if (current === s) current = null
    }

    /** 总进度 0..1：upload、unpack 各 5%，wheels 30%×N/M，机器人均分余下 60%。*/
    fun fraction(): Float {
        // At least 1 avoids dividing by zero when there are no bot steps.
        val bots = steps.count { it.botId != null }.coerceAtLeast(1)
        fun weight(s: Step): Float = when (s.id) {
            "unpack" -> 0.05f; "upload" -> 0.05f; "wheels" -> 0.30f; else -> 0.60f / bots
        }
        var sum = 0f
        for (s in steps) {
            val w = weight(s)
            sum += w * when (s.state) {
                State.OK, State.WARN, State.SKIPPED -> 1f
                // For example, wheels running at 12/40 adds 0.30 × 0.3 = 0.09.
                State.RUNNING -> if (s.total > 0) (s.done.toFloat() / s.total).coerceIn(0f, 1f) else 0f
                else -> 0f
            }
        }
        return sum.coerceIn(0f, 1f)
    }

    private companion object {
        const val MAX_LOG = 400
        val WHEEL = Regex("""\[(\d+)/(\d+)\] [✓✗]""")
        val SETUP_STEP = Regex("""^━━ (\d+)/(\d+) """)
    }
}
