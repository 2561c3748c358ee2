/*
 * Computes lock bits and applies them to a tag. A page range becomes a 2-byte static mask for
 * LOCK0/LOCK1 in page 2 and a 4-byte dynamic mask for chip.dynamicLockPage. Each mask is OR-merged
 * into the bytes read from the tag, so lock bits that are already set are kept. The companion
 * functions are pure, so planning and decoding need no tag I/O. The instance methods wrap them in
 * read-modify-write calls through NtagCommands.
 */
package com.telletia.nfc.nfc

import java.io.IOException

/**
 * 锁定配置：静态锁、动态锁 + 锁定粒度（见 [ChipType.lockGranularityPages]），以及从某页起的分区锁。
 */
class LockConfig(private val commands: NtagCommands, private val chip: ChipType) {

    // 静态锁在 page2 的 LOCK0/LOCK1（页 2 的第 2/3 字节）
    @Throws(IOException::class)
    fun readStaticLock(): ByteArray {
        val page2 = commands.readPage(2)
        return byteArrayOf(page2[2], page2[3])
    }

    @Throws(IOException::class)
    fun writeStaticLock(lock0: Byte, lock1: Byte) {
        // Page 2 is read first so that its bytes 0 and 1 are written back unchanged. Here
        // LOCK0/LOCK1 are replaced outright rather than OR-merged as in lockWrittenRange.
        val page2 = commands.readPage(2)
        page2[2] = lock0
        page2[3] = lock1
        commands.write(2, page2)
    }

    @Throws(IOException::class)
    fun readDynamicLock(): ByteArray = commands.readPage(chip.dynamicLockPage)

    @Throws(IOException::class)
    fun writeDynamicLock(bytes: ByteArray) {
        require(bytes.size == 4) { "Dynamic lock write is one 4-byte page" }
        commands.write(chip.dynamicLockPage, bytes)
    }

    fun planPartitionLock(fromPage: Int): LockPlan = planPartitionLock(chip, fromPage)

    /**
     * 锁定已写入范围：静态锁位图为或进 page2，动态锁位图为或进动态锁页；位图全 0 时不写。
     */
    @Throws(IOException::class)
    fun lockWrittenRange(startPage: Int, endPage: Int): IntRange {
        val plan = planLockRange(chip, startPage, endPage)
        // An all-zero static mask skips the write, so a range lying wholly at or above page 16
        // never touches page 2.
        if (plan.staticMask.any { it.toInt() != 0 }) {
            val page2 = commands.readPage(2)
            page2[2] = (page2[2].toInt() or plan.staticMask[0].toInt()).toByte()
            page2[3] = (page2[3].toInt() or plan.staticMask[1].toInt()).toByte()
            commands.write(2, page2)
        }
        if (chip.hasDynamicLock && plan.dynamicMask.any { it.toInt() != 0 }) {
            val cur = commands.readPage(chip.dynamicLockPage)
            // OR-ing with the current bytes keeps every lock bit already set; nothing in this path
            // clears a bit.
            val merged = ByteArray(4) { (cur[it].toInt() or plan.dynamicMask[it].toInt()).toByte() }
            commands.write(chip.dynamicLockPage, merged)
        }
        // The returned range is the clamped request (start at least 3, end at most userPageEnd).
        // It is not rounded to dynamic-lock blocks, so it can be narrower than the pages the set
        // bits actually cover.
        return plan.lockedStart..plan.lockedEnd
    }

    @Throws(IOException::class)
    fun lockPartitionFrom(fromPage: Int): IntRange {
        // Throws IllegalArgumentException for a chip without dynamic lock, before any tag read or
        // write.
        val plan = planPartitionLock(fromPage)
        val current = commands.readPage(chip.dynamicLockPage)
        val merged = ByteArray(4) { (current[it].toInt() or plan.mask[it].toInt()).toByte() }
        commands.write(chip.dynamicLockPage, merged)
        // The start is rounded down to a block boundary, so it can be lower than fromPage; the end
        // is always userPageEnd.
        return plan.effectiveStart..plan.effectiveEnd
    }

    companion object {

        /**
         * 分区锁计划：从第 fromPage 页起只读。粒度 = [ChipType.lockGranularityPages]；
         * 锁 = 动态锁为或，已有锁位保留（只能追加）。
         */
        data class LockPlan(
            val mask: ByteArray,        // 4 字节动态锁掩码，为或进现有动态锁
            val effectiveStart: Int,    // 实际锁的起始页（按粒度向下对齐）
            val effectiveEnd: Int       // 实际锁住的结束页（到用户区末尾）
        )

        /**
         * 任意页范围 → (静态锁 page2 + 动态锁页) 位图。起始页不低于 3，结束页不超过用户区末尾。
         */
        data class RangeLockPlan(
            val staticMask: ByteArray,  // 2 字节，LOCK0/LOCK1 位图；全 0 时不写
            val dynamicMask: ByteArray, // 4 字节动态锁位图；无动态锁芯片全 0
            val lockedStart: Int,
            val lockedEnd: Int
        )

        fun planLockRange(chip: ChipType, startPage: Int, endPage: Int): RangeLockPlan {
            /**
             * Pages below 3 are never locked by this plan, and an end past userPageEnd is cut to
             * it. When s > e, both masks stay all zero.
             */
            val s = startPage.coerceAtLeast(3)
            val e = endPage.coerceAtMost(chip.userPageEnd)
            val staticMask = ByteArray(2)
            // 静态锁：page 3..15
            for (p in s..e.coerceAtMost(15)) {
                when {
                    p == 3 -> staticMask[0] = (staticMask[0].toInt() or 0x08).toByte()
                    // Page p in 4..7 maps to bit p of LOCK0, and page 8+n maps to bit n of LOCK1.
                    // For example, pages 5..9 give LOCK0 0xE0 and LOCK1 0x03.
                    p in 4..7 -> staticMask[0] = (staticMask[0].toInt() or (1 shl p)).toByte()
                    p in 8..15 -> staticMask[1] = (staticMask[1].toInt() or (1 shl (p - 8))).toByte()
                }
            }
            // 动态锁：page >= 16
            val dynamicMask = ByteArray(4)
            if (chip.hasDynamicLock && e >= 16) {
                val g = chip.lockGranularityPages
                val dynStart = 16
                // Blocks of g pages start at page 16. For example, g = 2 and userPageEnd = 39 give
                // (39 − 16) / 2 + 1 = 12 blocks, and pages 20..25 select blocks 2..4, so the whole
                // of each touched block is locked.
                val numBlocks = (chip.userPageEnd - dynStart) / g + 1
                val firstBlock = ((maxOf(s, dynStart) - dynStart) / g).coerceAtLeast(0)
                val lastBlock = ((e - dynStart) / g).coerceIn(0, numBlocks - 1)
                for (i in firstBlock..lastBlock) {
                    val bi = i / 8
                    // Only the first three mask bytes receive block bits, so at most 24 blocks are
                    // addressed and byte 3 stays zero.
                    if (bi in 0..2) {
                        dynamicMask[bi] = (dynamicMask[bi].toInt() or (1 shl (i % 8))).toByte()
                    }
                }
            }
            return RangeLockPlan(staticMask, dynamicMask, s, e)
        }

        /** 芯片无动态锁 → 抛 IAE。 */
        fun planPartitionLock(chip: ChipType, fromPage: Int): LockPlan {
            require(chip.hasDynamicLock) {
                "${chip.displayName} 无动态锁，无法分区锁定"
            }
            val g = chip.lockGranularityPages
            val dynStart = 16
            val numBlocks = (chip.userPageEnd - dynStart) / g + 1
            val start = fromPage.coerceAtLeast(dynStart)
            // The start block is clamped into 0..numBlocks−1, so a fromPage beyond the user area
            // still locks the last block.
            val startBlock = ((start - dynStart) / g).coerceIn(0, numBlocks - 1)
            val mask = ByteArray(4)
            for (i in startBlock until numBlocks) {
                val bi = i / 8
                if (bi in 0..2) mask[bi] = (mask[bi].toInt() or (1 shl (i % 8))).toByte()
            }
            return LockPlan(mask = mask, effectiveStart = dynStart + startBlock * g, effectiveEnd = chip.userPageEnd)
        }

        /**
         * 纯函数：给定静态锁字节、动态锁字节和芯片定义，返回已锁定页范围列表。
         */
        fun decodeLockedPages(
            chip: ChipType,
            staticLock: ByteArray,
            dynamicLock: ByteArray?
        ): List<IntRange> {
            // A sorted set drops duplicate pages and yields them in ascending order, which the
            // merge loop below depends on.
            val locked = sortedSetOf<Int>()
            if (staticLock.size >= 2) {
                // LOCK0 位 3..7 对应页 3..7；LOCK1 位 0..7 对应页 8..15
                val l0 = staticLock[0].toInt() and 0xFF
                val l1 = staticLock[1].toInt() and 0xFF
                if ((l0 and 0x08) != 0) locked.add(3)   // page 3 = CC 区
                for (b in 4..7) if (((1 shl b) and l0) != 0) locked.add(b)
                for (b in 0..7) if (((1 shl b) and l1) != 0) locked.add(8 + b)
            }
            // Dynamic bytes are ignored when they are null, shorter than 3, or the chip has no
            // dynamic lock. A set block bit marks all g pages of that block, and the last block is
            // cut at userPageEnd.
            if (chip.hasDynamicLock && dynamicLock != null && dynamicLock.size >= 3) {
                val g = chip.lockGranularityPages
                val dynStart = 16
                val numBlocks = (chip.userPageEnd - dynStart) / g + 1
                for (i in 0 until numBlocks) {
                    val bi = i / 8
                    if (bi in 0..2 && (dynamicLock[bi].toInt() and (1 shl (i % 8))) != 0) {
                        val s = dynStart + i * g
                        for (p in s until minOf(s + g, chip.userPageEnd + 1)) locked.add(p)
                    }
                }
            }
            // 合并连续页为区间
            val ranges = mutableListOf<IntRange>()
            var start: Int? = null
            var prev = -2
            for (p in locked) {
                // A page that does not follow prev closes the current range. For example, {3, 4,
                // 5, 16, 17} becomes 3..5 and 16..17.
                if (start == null) start = p
                else if (p != prev + 1) {
                    ranges.add(start!!..prev)
                    start = p
                }
                prev = p
            }
            if (start != null) ranges.add(start!!..prev)
            return ranges
        }

        /**
         * 已锁定页范围 → 可读人话描述（用户区起止 + 是否整卡只读）。
         * 纯函数，供 UI 状态展示。
         */
        fun describeLock(chip: ChipType, locked: List<IntRange>): String {
            if (locked.isEmpty()) return "🔓 未锁定（全部用户页可写）"
            val userRange = chip.userPageStart..chip.userPageEnd
            // Only pages inside the user area count toward the full-lock test, while fmt lists
            // every locked range, including any outside the user area.
            val lockedUserPages = locked.flatMap { it.toList() }
                .filter { it in userRange }.toSortedSet()
            val totalUserPages = userRange.count()
            val fmt = locked.joinToString("、") { r ->
                if (r.first == r.last) "0x%02X".format(r.first)
                else "0x%02X–0x%02X".format(r.first, r.last)
            }
            // Whole-tag read-only is reported only when every user page is locked; otherwise the
            // formatted ranges are shown.
            return if (lockedUserPages.size >= totalUserPages) {
                "🔒 整卡只读（全部用户页 0x%02X–0x%02X 已永久锁定）"
                    .format(chip.userPageStart, chip.userPageEnd)
            } else {
                "🔒 页面锁定：已锁 $fmt（每页 4 字节）；其余用户页仍可写"
            }
        }

    }

}
