/*
 * Keeps the option catalog in a local store, filled either from the remote API or from imported
 * rows. It also turns a stored catalog version into ordered code lists, one per field, for the CFR
 * codec. Remote pulls and fetches of one version both write through cacheVersion. Imports number
 * themselves one past currentVersion. codeBookForVersion tries the current book first, then stored
 * rows, then the API, and finally the current book again.
 */
package com.telletia.nfc.data

import com.telletia.nfc.codec.CfrCodec
import com.telletia.nfc.data.local.CatalogDao
import com.telletia.nfc.data.local.CatalogOptionEntity
import com.telletia.nfc.data.remote.ApiService
import com.telletia.nfc.data.remote.CatalogDto
import com.telletia.nfc.data.remote.CatalogOptionDto

class CatalogRepository(
    private val api: ApiService,
    private val dao: CatalogDao
) {
    suspend fun pullLatest(): Boolean {
        // Any exception from the API is swallowed and gives false, with nothing written.
        val catalog: CatalogDto = runCatching { api.catalog(null) }.getOrNull() ?: return false
        cacheVersion(catalog.version, catalog.options)
        return true
    }

    private suspend fun cacheVersion(version: Int, options: List<CatalogOptionDto>) {
        dao.insertAll(
            options.map { option ->
                CatalogOptionEntity(
                    id = option.id,
                    field = option.field,
                    code = option.code,
                    label = option.label,
                    parentCode = option.parentCode,
                    sortOrder = option.sortOrder,
                    catalogVersion = version
                )
            }
        )
    }

    suspend fun options(): List<CatalogOptionEntity> = dao.getAll()

    /**
     * An empty store reports version 0.
     */
    suspend fun currentVersion(): Int = dao.currentVersion() ?: 0

    /** Import: snapshot the imported rows as the next catalog version. */
    suspend fun importLocal(rows: List<ParsedCatalogRow>): Int {
        // If currentVersion is 4, the import becomes version 5; with no stored version it becomes
        // 1.
        val version = (dao.currentVersion() ?: 0) + 1
        // Ids embed version, field and code, so the same rows imported twice get distinct ids,
        // such as "local-v5-color-RED".
        val entities = rows.map { row ->
            CatalogOptionEntity(
                id = "local-v$version-${row.field}-${row.code}",
                field = row.field,
                code = row.code,
                label = row.label,
                parentCode = row.parentCode,
                sortOrder = row.sortOrder,
                catalogVersion = version
            )
        }
        dao.insertAll(entities)
        return version
    }

    /** Builds the per-field logical code lists of the current catalog version, used by the CFR codec. */
    suspend fun codeBook(): CfrCodec.CodeBook = bookFrom(dao.getByVersion(currentVersion()))

    private fun bookFrom(options: List<CatalogOptionEntity>): CfrCodec.CodeBook {
        // Within a field, codes are ordered by sortOrder and ties by code, so rows (1, B) and (1,
        // A) give [A, B]. Labels and parent codes are dropped.
        val mapped = options
            .groupBy { it.field }
            .mapValues { (_, list) -> list.sortedWith(compareBy({ it.sortOrder }, { it.code })).map { it.code } }
        return CfrCodec.ArrayCodeBook(mapped)
    }

    /**
     * Codec context that decodes a label at its own (catalog) version, not necessarily today's.
     */
    suspend fun codeBookForVersion(version: Int): CfrCodec.CodeBook {
        // Version 0 and the current version both reuse the current book without another lookup.
        if (version == 0) return codeBook()
        if (version == currentVersion()) return codeBook()

        val cached = dao.getByVersion(version)
        if (cached.isNotEmpty()) return bookFrom(cached)

        return try {
            val catalog = api.catalog(version = version)
            cacheVersion(version, catalog.options)
            // The book is built from the fetched options rather than by reading the store again
            // after the write.
            bookFrom(catalog.options.map {
                CatalogOptionEntity(it.id, it.field, it.code, it.label, it.parentCode, it.sortOrder, version)
            })
        } catch (e: Exception) {
            // Fetch failed with no cached history for this version: fall back to the current catalog.
            codeBook()
        }
    }
}
