/*
 * Shows each member in the platform's two-line list item, with the user on the first line and the
 * key text on the second. The item list is public and mutable. Callers fill it and must notify the
 * adapter themselves, because nothing in this adapter does.
 */
package com.server.auditor.ssh.client.fragments.userprofile

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.server.auditor.ssh.client.R
import com.server.auditor.ssh.client.synchronization.retrofit.TeamMemberPublicKey

/**
 * Lists the team members with their public key, or that they have none yet.
 */
class PublicKeyListAdapter : RecyclerView.Adapter<PublicKeyListAdapter.KeyHolder>() {

    val items = mutableListOf<TeamMemberPublicKey>()

    class KeyHolder(view: View) : RecyclerView.ViewHolder(view) {
        val user: TextView = view.findViewById(android.R.id.text1)
        val key: TextView = view.findViewById(android.R.id.text2)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): KeyHolder =
        KeyHolder(LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_2, parent, false))

    override fun onBindViewHolder(holder: KeyHolder, position: Int) {
        val item = items[position]
        holder.user.text = item.user
        // A null key shows the no-key string resource in place of the key, so a member without a
        // key still gets a second line.
        holder.key.text = item.publicKey ?: holder.key.context.getString(R.string.team_member_no_public_key)
    }

    override fun getItemCount(): Int = items.size
}
