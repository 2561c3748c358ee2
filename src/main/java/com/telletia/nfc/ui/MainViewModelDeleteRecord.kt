/*
 * Deletes a record by id through recordRepo without touching UI state.
 */
package com.telletia.nfc.ui

internal suspend fun MainViewModel.deleteRecordTask(id: String) {
    recordRepo.delete(id)
}
