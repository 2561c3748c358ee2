package com.telletia.nfc.ui

private suspend fun MainViewModel.deleteRecord(id: String) {
    // Unlike the other actions, this sets no _ui state.
    recordRepo.delete(id)
}
