/*
 * Implements the SSH library's user-info and keyboard-interactive callbacks for password login,
 * using two flags that each allow a single answer. Passphrase and yes/no prompts are always
 * declined, and messages are dropped.
 */
package app.beldavik.core

import com.jcraft.jsch.UIKeyboardInteractive
import com.jcraft.jsch.UserInfo

/**
 * Answers the server's password and keyboard-interactive prompts with the one password, once each:
 * asked again, the password was wrong, and the login fails instead of retrying it.
 */
class PasswordPrompts(private val password: String) : UserInfo, UIKeyboardInteractive {
    private var passwordGiven = false
    private var promptsAnswered = false

    override fun getPassword(): String = password

    /**
     * also runs after the old value is read, so the first call returns true and every later call
     * returns false.
     */
    override fun promptPassword(message: String?): Boolean = !passwordGiven.also { passwordGiven = true }

    override fun getPassphrase(): String? = null

    override fun promptPassphrase(message: String?): Boolean = false

    /** Host keys are decided by [Pinned], never by a prompt. */
    override fun promptYesNo(message: String?): Boolean = false

    override fun showMessage(message: String?) {}

    override fun promptKeyboardInteractive(
        destination: String?,
        name: String?,
        instruction: String?,
        prompt: Array<String>,
        echo: BooleanArray,
    ): Array<String>? {
        if (promptsAnswered) return null
        promptsAnswered = true
        // One answer for each field of the round, with the password in every field whatever the
        // prompt text says.
        return Array(prompt.size) { password }
    }
}
