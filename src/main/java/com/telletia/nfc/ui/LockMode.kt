/*
 * The ways a tag can be locked after a write, from no lock up to the whole tag.
 */
package com.telletia.nfc.ui

/** How a write locks the tag afterwards (see [MainViewModel.lockNote]). */
enum class LockMode {
    NONE,
    /** The whole tag becomes read-only. */
    WHOLE,
    /** Only the pages written are locked. */
    WRITTEN,
}
