package com.server.auditor.ssh.client.fragments.userprofile

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.server.auditor.ssh.client.synchronization.retrofit.TeamMemberPublicKeyCollection

/**
 * The team members' public keys as the server last listed them.
 */
class TeamPublicKeyViewModel : ViewModel() {
    /**
     * Empty until the first post. New observers receive the latest value when they start.
     */
    val teamPublicKeys = MutableLiveData<TeamMemberPublicKeyCollection>()
}
