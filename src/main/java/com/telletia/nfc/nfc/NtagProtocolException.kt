package com.telletia.nfc.nfc

import java.io.IOException

/** Thrown for NTAG protocol-level failures (bad response, NAK, unexpected length). */
class NtagProtocolException(message: String) : IOException(message)
