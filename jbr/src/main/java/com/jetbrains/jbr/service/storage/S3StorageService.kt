/*
 * Reads and writes report files as objects in S3, with one bucket from the storage config for each
 * kind of file. Each getter passes the given name as the object key to getObject and returns the
 * bytes, or null when no object has that key. Each upload method builds a key from a fixed prefix
 * and the id, then stores the bytes through putObject. All calls share one synchronous client
 * built when the service is constructed.
 */
package com.jetbrains.jbr.service.storage

import com.jetbrains.jbr.config.StorageConfig
import com.jetbrains.jbr.service.processing.data.FileAttachment
import software.amazon.awssdk.core.sync.RequestBody
import software.amazon.awssdk.services.s3.S3Client
import software.amazon.awssdk.services.s3.model.GetObjectRequest
import software.amazon.awssdk.services.s3.model.NoSuchKeyException
import software.amazon.awssdk.services.s3.model.PutObjectRequest

class S3StorageService(
        private val config: StorageConfig
) {

    /**
     * The client takes region and credentials from the AWS SDK default provider chains.
     */
    // S3_FORCE_PATH_STYLE=true puts the bucket in the path, for endpoints without bucket host names.
    private val s3 = S3Client.builder().forcePathStyle(System.getenv("S3_FORCE_PATH_STYLE").toBoolean()).build()

    fun getCrashLog(name: String): ByteArray? {
        return getObject(name, config.crashLogBucket)
    }

    fun getJbrErr(name: String): ByteArray? {
        return getObject(name, config.jbrErrBucket)
    }

    fun getProcessCrash(name: String): ByteArray? {
        return getObject(name, config.processCrashBucket)
    }

    fun getJfr(name: String): ByteArray? {
        return getObject(name, config.jbrFreezeJfr)
    }

    fun getFreezeStackTrace(name: String): ByteArray? {
        return getObject(name, config.jbrFreezeStackTraces)
    }

    fun getFreezeCommonFile(name: String): ByteArray? {
        return getObject(name, config.jbrFreezeCommon)
    }

    /**
     * The key is built as jbr-err-<id>.txt, so id 42 gives jbr-err-42.txt. getJbrErr takes the
     * full key, so reading this file back needs that same form.
     */
    fun uploadJbrErr(id: String, content: ByteArray) {
        putObject("jbr-err-$id.txt", content, config.jbrErrBucket)
    }

    fun uploadProcessCrashLog(id: String, content: ByteArray) {
        putObject("process-crash-$id.txt", content, config.processCrashBucket)
    }

    fun uploadLogToS3(id: String, content: ByteArray) {
        putObject("crash-$id.txt", content, config.crashLogBucket)
    }

    fun uploadAdditionalFiles(files: List<FileAttachment>) {
        files.forEach {
            // The key is the name, a dash, the report id and .txt, so name log with report id 7
            // gives log-7.txt.
            putObject(it.name + "-" + it.reportId + ".txt", it.content, config.otherJbrReportFilesBucketName)
        }
    }

    private fun getObject(name: String, bucket: String): ByteArray? {
        val request: GetObjectRequest = GetObjectRequest.builder()
                .bucket(bucket)
                .key(name)
                .build()

        return try {
            s3.getObjectAsBytes(request).asByteArray()
        } catch (e: NoSuchKeyException) {
            null
        }
    }

    private fun putObject(name: String, content: ByteArray, bucket: String) {
        val request = PutObjectRequest.builder()
                .bucket(bucket)
                .key(name)
                .build()

        // The whole array is sent in one request, and an existing object under the same key is
        // replaced.
        s3.putObject(request, RequestBody.fromBytes(content))
    }
}
