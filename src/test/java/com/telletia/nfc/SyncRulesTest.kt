/*
 * Checks rules under syncing and tag writing inside the started app. They cover how sync errors
 * become user messages, how read and write events queue offline and upload once, and how a tag
 * stamped with an older catalog version decodes. They also cover how optional fields are dropped
 * when a record outgrows the chip. Some tests call the repositories and TagIo directly, in
 * runBlocking, so the rule is checked without the screens.
 */
package com.telletia.nfc

import com.telletia.nfc.codec.CfrCodec
import com.telletia.nfc.codec.ClearFlowRecord
import com.telletia.nfc.data.ServiceLocator
import com.telletia.nfc.nfc.NdefIo
import com.telletia.nfc.nfc.TagIo
import com.telletia.nfc.stubs.NtagChip
import kotlinx.coroutines.runBlocking
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import retrofit2.HttpException
import retrofit2.Response
import java.net.SocketTimeoutException
import java.net.UnknownHostException

/** The rules under the sync, catalog-version and capacity paths, run in the started app. */
class SyncRulesTest : AppTestBase() {
    @Test
    fun syncFailureReasonsTellTheUserWhatToDo() {
        // Builds a retrofit HttpException with the given status and an empty body.
        fun http(code: Int) = HttpException(Response.error<Any>(code, "".toResponseBody()))
        assertEquals("登录已过期/无效 HTTP 401，请重新登录", vm.syncFailureReason(http(401)))
        assertTrue(vm.syncFailureReason(http(400)).startsWith("服务器拒绝数据 HTTP 400"))
        // A status with no specific message comes back as the bare code.
        assertEquals("503", vm.syncFailureReason(http(503)))
        assertTrue(vm.syncFailureReason(UnknownHostException()).contains("「127.0.0.1」"))
        assertTrue(vm.syncFailureReason(SocketTimeoutException()).endsWith("」超时，服务器无响应或网络受限"))
    }

    @Test
    fun eventsQueueLocallyAndUploadOnceOnNextSync() = runBlocking {
        val events = ServiceLocator.eventRepository
        // The upload fails because the user is not logged in, but the event is still counted
        // locally.
        val failed = events.recordRead("04A1", "NTAG213", 3, null, "not-a-uuid")
        assertTrue(failed.isFailure)                                  // 401: kept for later
        events.recordWrite("04A1", "NTAG213", 40, "NONE", null, "PRODUCT")
        // One read and one write were recorded for this UID, and the counts for a null UID are
        // zero.
        assertEquals(1 to 1, events.counts("04A1"))
        assertEquals(0 to 0, events.counts(null))
        assertTrue(backend.readEvents.isEmpty())

        ServiceLocator.authRepository.login("user@clearflow.test", "user-pass").getOrThrow()
        // After login, one sync uploads both queued events.
        assertEquals(2, events.syncNow())
        assertEquals(0, events.syncNow())                             // marked synced: not sent again
        val read = backend.readEvents.values.single() as com.telletia.nfc.data.remote.ReadEventDto
        // Read events get ids prefixed READ:, which other tests look for in backend.readEvents.
        assertTrue(read.clientEventId.startsWith("READ:"))
        assertNull(read.clientRecordId)                               // a malformed record id is dropped
        assertEquals(1, backend.writeEvents.size)
    }

    @Test
    fun tagWrittenUnderAnOlderCatalogDecodesWithItsOwnCodeBook() {
        waitForText("当前 15 项")                                      // catalog v2 is current here
        val chip = NtagChip.ntag213()
        val v1 = CfrCodec.ArrayCodeBook(mapOf("BRAND" to listOf("MS", "AQ")))
        // The tag is written with the v1 code book and stamped with catalog version 1, while the
        // app holds version 2.
        TagIo(v1, ServiceLocator.baseUrl, 1).write(chip.tag(), ClearFlowRecord(vm.newRecordId(), brandCode = "AQ"))
        click("读取标签")
        tapAndWait(chip.tag())
        assertEquals("AQ", ui.lastReadRecord?.brandCode)              // index 2 is AQ in v1, MS in v2
    }

    @Test
    fun writeTrimsOptionalFieldsWhenTheRecordOutgrowsTheChip() {
        val chip = NtagChip.ntag213()
        // An empty code book means no coded values, so only the text fields decide the size.
        val book = CfrCodec.ArrayCodeBook(emptyMap())
        val big = ClearFlowRecord(vm.newRecordId(), serialNumber = "SN", dealerName = "经".repeat(15), endUserName = "用".repeat(10), notes = "备".repeat(30))
        // The long text fields do not all fit on the NTAG213, so write drops optional fields until
        // the record fits and reports which ones.
        val w = TagIo(book, ServiceLocator.baseUrl).write(chip.tag(), big)
        assertEquals(2, w.droppedFields.size)                         // notes, then the end user
        val onTag = CfrCodec.decode(NdefIo.readAll(chip.tag()).cfr!!, book)
        assertNull(onTag.notes)
        assertNull(onTag.endUserName)
        // The dealer name survives, so trimming stops once the record fits.
        assertEquals(big.dealerName, onTag.dealerName)
        // fits the field budget only without its MIME record header: the notes give way
        val small = ClearFlowRecord(vm.newRecordId(), serialNumber = "SN", notes = "n".repeat(66))
        assertEquals(1, TagIo(book, ServiceLocator.baseUrl).write(chip.tag(), small).droppedFields.size)
    }
}
