/*
 * Pairs the install's overall kind with its exit code; success needs DONE plus exit code 0 or 3.
 */
package app.beldavik.core

/** 安装的整体状态与退出码。*/
data class InstallState(val kind: Kind, val exitCode: Int = -1) {
    val succeeded get() = kind == Kind.DONE && (exitCode == 0 || exitCode == 3)

    enum class Kind {
        /** 没有安装记录。*/
        NONE,
        /** 安装正在跑。*/
        RUNNING,
        /** 有记录但没装完就终了。*/
        DEAD,
        /** 已装完，带退出码。*/
        DONE,
    }
}
