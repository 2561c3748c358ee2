/*
 * Robolectric shadow with no methods for android.nfc.tech.BasicTagTechnology: Robolectric's own
 * shadow fakes connect/close and never reaches the tag's service, so this one (named in
 * robolectric.properties) lets the real framework code run against the stand-in chips.
 */
package com.telletia.nfc.stubs

import org.robolectric.annotation.Implements

@Implements(className = "android.nfc.tech.BasicTagTechnology")
class PassThroughTagTechnology
