package com.telletia.nfc.ui

/**
 * Exceptions from pullLatest are swallowed, but failures from options() still reach the caller.
 */
internal suspend fun MainViewModel.refreshCatalogState() {
    // A failed pull still publishes the locally stored options.
    runCatching { catalogRepo.pullLatest() }
    _catalog.value = catalogRepo.options()
}
