/*
 * Turns a freeze query string into a Freeze search definition and runs the query it builds against
 * ArangoDB, returning the first result document. A query that fails to parse is logged and
 * answered with an empty result whose count is zero, so callers never see the parse error.
 */
package com.jetbrains.jbr.service.freezes

import com.arangodb.ArangoDatabase
import com.jetbrains.jbr.reports.dsl.FreezeQueryExtractor
import com.jetbrains.jbr.reports.dsl.block.Freeze
import com.jetbrains.jbr.freeze.query.QueryResult as FreezeDocumentQueryResult
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger

class FreezesService(private val db: ArangoDatabase) {
  fun getFreezes(text: String): FreezeDocumentQueryResult {
    logger.info("Freeze query: $text")
    val freeze: Freeze = try {
      FreezeQueryExtractor.extractSearchDefinition(text)
    }
    catch (e: IllegalArgumentException) {
      logger.info("Unable to parse freeze query: $text")
      logger.error("Unable to parse freeze query", e)
      // Only IllegalArgumentException from parsing is caught here; any other exception, and any
      // failure in the database query, propagates to the caller.
      return FreezeDocumentQueryResult(0L, emptyList())
    }
    val query = freeze.getFreezesQuery(1000, 0)
    val cursor = db.query(query, FreezeDocumentQueryResult::class.java)
    return cursor.next() ?: FreezeDocumentQueryResult(0L, emptyList())
  }

  companion object {
    private val logger: Logger = LogManager.getLogger(FreezesService::class.java)
  }
}
