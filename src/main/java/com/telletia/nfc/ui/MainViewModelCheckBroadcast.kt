/*
 * Fetches broadcasts, queues the unseen ones and shows the next one; a failed fetch returns
 * silently.
 */
package com.telletia.nfc.ui

import com.telletia.nfc.data.ServiceLocator

internal suspend fun MainViewModel.checkBroadcastTask() {
    val dto = runCatching { ServiceLocator.api.broadcasts() }.getOrNull()
    val msgs = dto?.messages ?: return
    val seen = settings.seenBroadcastIds + listOfNotNull(settings.lastSeenBroadcastId)
    val unread = msgs.filter { it.id !in seen }
    // Keeps only the seen ids the server still lists, so old ids drop out.
    settings.seenBroadcastIds = seen.intersect(msgs.map { it.id }.toSet())
    if (unread.isEmpty()) return
    // 未读广播按相反顺序入队
    broadcastQueue = unread.reversed()
    showNextBroadcast()
}
