package com.server.auditor.ssh.client.fragments.userprofile

import androidx.lifecycle.ViewModel

/**
 * The member key confirmation screen's view model; the screen keeps no state in it yet.
 */
class PlaceholderViewModel : ViewModel()
