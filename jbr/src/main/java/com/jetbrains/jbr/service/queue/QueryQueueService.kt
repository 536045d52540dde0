/*
 * Queues saved searches through an SQS FIFO queue and runs them on a worker pool.
 * sendSearchRequest stores a queued SearchTask first and then sends only its key, so the store,
 * not the message, carries the task. runQueue polls without end, deletes each message and hands
 * its key to a pool thread, which reloads the task and passes it to ReportsService.search.
 */
package com.jetbrains.jbr.service.queue

import com.jetbrains.entity.request.SearchRequest
import com.jetbrains.entity.request.SearchTask
import com.jetbrains.jbr.database.store.SavedSearchesStore
import com.jetbrains.jbr.database.store.UsersStore
import com.jetbrains.jbr.service.reports.ReportsService
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import software.amazon.awssdk.regions.Region
import software.amazon.awssdk.services.sqs.SqsClient
import software.amazon.awssdk.services.sqs.model.DeleteMessageRequest
import software.amazon.awssdk.services.sqs.model.ReceiveMessageRequest
import software.amazon.awssdk.services.sqs.model.SendMessageRequest
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.util.concurrent.Executors

class QueryQueueService(
    private val reportService: ReportsService,
    private val savedSearchesStore: SavedSearchesStore,
    private val usersStore: UsersStore
) {
    companion object {
        /**
         * The .fifo suffix marks a FIFO queue, which requires the group and deduplication IDs set
         * when sending.
         */
        const val QUEUE_URL = "https://sqs.eu-central-1.amazonaws.com/000000000000/query-messages.fifo"
        private val logger: Logger = LogManager.getLogger(QueryQueueService::class.java)
    }

    /**
     * The region is fixed to EU_CENTRAL_1 to match the region in QUEUE_URL.
     */
    private val sqsClient: SqsClient = SqsClient.builder().region(Region.EU_CENTRAL_1).build()

    fun sendSearchRequest(request: SearchRequest, userId: String): SearchTask? {
        // The task starts as "queued", with its three numeric fields at 0 and its creation time in
        // UTC epoch millis; an unknown user becomes "no-user".
        val searchTask = SearchTask(
            request.query,
            request.searchInRefinedGroups,
            request.filterProcessedReports,
            usersStore.getById(userId)?.username ?: "no-user",
            "queued",
            0,
            0,
            0,
            LocalDateTime.now().toInstant(ZoneOffset.UTC).toEpochMilli(),
            null,
            null,
            null,
            request.key
        )
        // The stored key is both the message body and the deduplication ID, so the same key sent
        // again within the SQS deduplication window is dropped.
        val taskKey = savedSearchesStore.saveSearchTask(searchTask)
        // One shared message group keeps all searches in a single delivery order.
        val sqsRequest = SendMessageRequest.builder()
                .queueUrl(QueryQueueService.QUEUE_URL)
                .messageGroupId("SearchQueries")
                .messageDeduplicationId(taskKey)
                .messageBody(taskKey)
                .build()
        sqsClient.sendMessage(sqsRequest)
        // The task is re-read, so the caller gets what the store holds, or null.
        return savedSearchesStore.getSearchTask(taskKey)
    }

    fun runQueue() {
        val threadsCount = 32
        // At most 32 searches run at once; further submissions wait in the pool's queue.
        val service = Executors.newFixedThreadPool(threadsCount)

        while (true) {
            try {
                // Receives at most one message, and the one-second wait keeps an empty queue from
                // spinning.
                val receiveMessageRequest = ReceiveMessageRequest.builder()
                    .queueUrl(QUEUE_URL)
                    .maxNumberOfMessages(1)
                    .waitTimeSeconds(1)
                    .build()
                val messages = sqsClient.receiveMessage(receiveMessageRequest).messages()
                if (messages.isEmpty()) {
                    continue
                }
                logger.info("Received new messages: ${messages.size}")
                for (message in messages) {
                    val taskKey = message.body()
                    // Deleting before submitting means SQS will not redeliver the message; a search
                    // that fails marks its task "error".
                    sqsClient.deleteMessage(
                        DeleteMessageRequest.builder()
                            .queueUrl(QUEUE_URL)
                            .receiptHandle(message.receiptHandle())
                            .build()
                    )
                    service.submit {
                        logger.info("Run task $taskKey")
                        try {
                            // A key with no stored task is skipped, and its status is left
                            // unchanged.
                            val searchTask = savedSearchesStore.getSearchTask(taskKey) ?: return@submit
                            reportService.search(searchTask)
                        } catch (e: Exception) {
                            logger.error("Unable to process task $taskKey", e)
                            savedSearchesStore.updateStatus(taskKey, "error")
                        }
                    }
                }
                logger.info("New messages submitted to executors")
            } catch (e: Exception) {
                logger.error("Unable to process queue", e)
            }
        }
    }
}
