/*
 * One page of encrypted keys, together with the paging metadata for the list.
 */
package com.server.auditor.ssh.client.synchronization.retrofit

data class EncryptedKeysCollection(
    val objects: List<EncryptedEncryptionKey>,
    val meta: PagingMeta,
)
