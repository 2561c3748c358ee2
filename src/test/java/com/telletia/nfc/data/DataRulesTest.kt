/*
 * Unit tests that pin the data layer's import and sync rules by feeding literal input and
 * comparing it with exact expected values. They cover catalog CSV parsing, product templates read
 * from a JSON array, a wrapper object or CSV, and record templates grouped by name. They also
 * cover the sanitizing that toSyncDto applies to a TagRecordEntity before upload. Any change to
 * these rules shows up here as a failed assertion.
 */
package com.telletia.nfc.data

import com.telletia.nfc.data.local.TagRecordEntity
import com.telletia.nfc.data.remote.NdefRecordDto
import com.telletia.nfc.data.templates.NdefTemplatesIo
import com.telletia.nfc.data.templates.Templates
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class DataRulesTest {
    @Test
    fun catalogCsvHeaderQuotingAndUnknownFields() {
        // Traced: the header is skipped and lowercase "brand" becomes BRAND. The doubled quotes in
        // the quoted label collapse to one, and the empty parentCode becomes null. MODEL's empty
        // label falls back to its code P1, and its sortOrder "x" falls back to 0. The COLOR row
        // and the BRAND row with an empty code are dropped, and CRLF and LF line ends are both
        // accepted.
        val rows = CatalogCsv.parse("field,code,label,parentCode,sortOrder\r\nbrand,MS,\"枫石, \"\"总部\"\"\",,2\nMODEL,P1,,PUR,x\nCOLOR,RED,红,,0\nBRAND,,空码,,0\n")
        assertEquals(listOf(ParsedCatalogRow("BRAND", "MS", "枫石, \"总部\"", null, 2), ParsedCatalogRow("MODEL", "P1", "P1", "PUR", 0)), rows)
        // without a header the first line is data
        assertEquals(1, CatalogCsv.parse("TYPE,PUR,净水器").size)
    }

    @Test
    fun productTemplatesJsonArrayObjectAndCsv() {
        // Unknown keys such as "extra" are ignored rather than failing the parse.
        assertEquals("A", Templates.parse("""[{"name":"A","extra":1}]""").single().name)
        assertEquals("B", Templates.parse("""{"templates":[{"name":"B","fields":{"brandCode":"MS"}}]}""").single().name)
        // A quoted CSV cell may hold a newline and a comma. The non-numeric warrantyMonths "x"
        // becomes null, and a row with an empty name gets the default name 未命名模板.
        val csv = Templates.parse("name,notes,warrantyMonths\n\"多行\",\"第一行\n第二行, 含逗号\",x\n,,12\n")
        assertEquals("第一行\n第二行, 含逗号", csv[0].fields.notes)
        assertNull(csv[0].fields.warrantyMonths)
        assertEquals("未命名模板", csv[1].name)
        // A CSV with no name column is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { Templates.parse("brandCode\nMS") }
        // Writing with toCsv and parsing again must give back the same fields, multi-line notes
        // included.
        val round = Templates.parse(Templates.toCsv(csv))
        assertEquals(csv.map { it.fields }, round.map { it.fields })
    }

    @Test
    fun recordTemplatesCsvGroupsRowsByName() {
        // Rows that share a name merge into one template in first-seen order. The first row's
        // description wins (忽略 is dropped), and the records keep row order.
        val t = NdefTemplatesIo.parse("name,description,recordType,data\n卡,售后,text,A\n其他,,url,https://x\n卡,忽略,url,tel:1\n")
        assertEquals(listOf("卡", "其他"), t.map { it.name })
        assertEquals("售后", t[0].description)
        assertEquals(listOf(NdefRecordDto("text", "A"), NdefRecordDto("url", "tel:1")), t[0].records)
        assertEquals(t, NdefTemplatesIo.parse(NdefTemplatesIo.toJson(t)))
    }

    @Test
    fun syncSanitizersFixDatesUidsAndChipNames() {
        val e = TagRecordEntity(
            "id-1", tagUid = " 04a1b2 ", chipType = "NTAG215", brandCode = null, typeCode = null, seriesCode = null, modelCode = null,
            installerCode = null, manufacturerCode = null, serialNumber = "x".repeat(70), suffix = "", power = null,
            productionDate = "2026.5.21", factoryOutDate = "2026-13-01", installDate = "21/05/2026", installLocation = null,
            warrantyMonths = 70000, dealerName = null, endUserName = null, notes = null, priceEncBase64 = null,
            payloadCfrBase64 = null, updatedAt = 0L, synced = false,
        )
        // Traced: the UID is trimmed and upper-cased, and 2026.5.21 is padded to 2026-05-21. Month
        // 13 and the day-first 21/05/2026 become null. The 70-character serial is cut to 64, the
        // empty suffix becomes null, warrantyMonths is clamped to 65535, and updatedAt 0 renders
        // as the epoch.
        val dto = e.toSyncDto("dev")
        assertEquals("04A1B2", dto.tagUid)
        assertEquals("NTAG215", dto.chipType)
        assertEquals("2026-05-21", dto.productionDate)
        assertNull(dto.factoryOutDate)
        assertNull(dto.installDate)
        assertEquals(64, dto.serialNumber!!.length)
        assertNull(dto.suffix)
        assertEquals(65535, dto.warrantyMonths)
        assertEquals("1970-01-01T00:00:00Z", dto.updatedAt)
        // A UID with non-hex characters becomes null, and a chip name written in words maps to its
        // constant form. An unknown NTAG999 gives null.
        val other = e.copy(tagUid = "04-ZZ", chipType = "Mifare Classic 1K").toSyncDto("dev")
        assertNull(other.tagUid)
        assertEquals("MIFARE_CLASSIC_1K", other.chipType)
        assertNull(e.copy(chipType = "NTAG999").toSyncDto("dev").chipType)
    }
}
