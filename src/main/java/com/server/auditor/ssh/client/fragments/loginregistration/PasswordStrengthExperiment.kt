package com.server.auditor.ssh.client.fragments.loginregistration

import com.server.auditor.ssh.client.R
import com.server.auditor.ssh.client.app.SplitClientManager
import com.server.auditor.ssh.client.app.TermiusApplication

/**
 * The password strength variant of registration, read from the "password_strength" split.
 */
object PasswordStrengthExperiment {

    fun isPasswordStrengthEnabled(): Boolean =
        TermiusApplication.getTermiusAppContext().resources.getBoolean(R.bool.ft_password_strength_experiment_enabled)

    /**
     * The split's treatment; "control", as the split client answers, when the experiment is off or no client exists.
     */
    fun getPasswordStrength(): String {
        val splitClient = SplitClientManager.getSplitClient()
        // A false resource flag or a missing split client both give "control" without asking the
        // split.
        if (!isPasswordStrengthEnabled() || splitClient == null) {
            return "control"
        }
        return splitClient.getTreatment("password_strength")
    }

    /**
     * Same value as getPasswordStrength.
     */
    fun getPasswordStrengthExperiment(): String = getPasswordStrength()
}
