package com.telletia.nfc.nfc

/**
 * Optional NTAG password protection (PWD, PACK, AUTH0 and CFG1 access bits).
 */
class PasswordConfig(private val commands: NtagCommands, private val chip: ChipType) {

    fun authenticate(password: ByteArray): ByteArray = commands.pwdAuth(password)

    /** Writes PWD (page: chip-specific) then PACK (page: chip-specific, first 2 bytes). */
    fun setPasswordAndPack(password: ByteArray, pack: ByteArray) {
        require(password.size == 4) { "PWD must be 4 bytes" }
        require(pack.size == 2) { "PACK must be 2 bytes" }
        commands.write(chip.pwdPage, password)
        // PACK takes the first two bytes of its page. The other two are written as zero.
        commands.write(chip.packPage, byteArrayOf(pack[0], pack[1], 0x00, 0x00))
    }

    /** Sets AUTH0 (CFG0 byte 3): first page that requires authentication to access. */
    fun setAuth0(firstProtectedPage: Int) {
        // Read-modify-write keeps CFG0 bytes 0..2 as they were on the tag.
        val cfg0 = commands.readPage(chip.cfg0Page)
        // Only the low 8 bits are kept, so 0xFF is stored as 0xFF.
        cfg0[3] = firstProtectedPage.toByte()
        commands.write(chip.cfg0Page, cfg0)
    }

    /**
     * Sets the relevant bits of CFG1 byte 0; bits 5..3 are kept as read:
     *   bit 7: PROT (0 = write protected, 1 = read+write protected)
     *   bit 6: CFGLCK (0 = CFG0/CFG1 writable)
     *   bits 2..0: AUTHLIM (0 = unlimited, 1..7 = max attempts)
     * @param protectReadAndWrite when true, bit 7 PROT is set (default is write-only).
     * @param cfgLock when true, bit 6 CFGLCK is set (one-way lock of CFG0/CFG1).
     * @param authLim 3-bit value 0..7.
     */
    fun setAccess(protectReadAndWrite: Boolean, cfgLock: Boolean, authLim: Int) {
        require(authLim in 0..7) { "AUTHLIM must be 0..7" }
        val cfg1 = commands.readPage(chip.cfg1Page)
        var access = cfg1[0].toInt() and 0xFF
        access = if (protectReadAndWrite) access or 0x80 else access and 0x80.inv()
        access = if (cfgLock) access or 0x40 else access and 0x40.inv()
        // The 0xF8 mask clears the old AUTHLIM. Reading 0x05 with protect=true, lock=false and
        // authLim=3 gives 0x85, then 0x80, then 0x83.
        val withAuthLim = (access and 0xF8) or (authLim and 0x07)
        cfg1[0] = withAuthLim.toByte()
        commands.write(chip.cfg1Page, cfg1)
    }

    /** Disables password protection by setting AUTH0 to 0xFF (never protect). */
    fun disableProtection() {
        setAuth0(0xFF)
    }
}
