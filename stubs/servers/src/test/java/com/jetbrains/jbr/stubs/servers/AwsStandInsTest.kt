// Checks the AWS stand-ins (s3proxy, ElasticMQ, the Secrets Manager server) through the AWS SDK v2
// clients the program uses, pointed at them by endpoint as the program's settings do.
package com.jetbrains.jbr.stubs.servers

import java.net.URI
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import software.amazon.awssdk.auth.credentials.AwsBasicCredentials
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider
import software.amazon.awssdk.core.checksums.RequestChecksumCalculation
import software.amazon.awssdk.core.sync.RequestBody
import software.amazon.awssdk.regions.Region
import software.amazon.awssdk.services.s3.S3Client
import software.amazon.awssdk.services.s3.model.NoSuchKeyException
import software.amazon.awssdk.services.secretsmanager.SecretsManagerClient
import software.amazon.awssdk.services.secretsmanager.model.ResourceNotFoundException
import software.amazon.awssdk.services.sqs.SqsClient

class AwsStandInsTest {
    private val keys = StaticCredentialsProvider.create(AwsBasicCredentials.create("ak", "sk"))

    @Test
    fun `S3 keeps objects in the StorageConfig buckets`() {
        S3StandIn("127.0.0.1", 0, "ak", "sk", null, storageBuckets(emptyMap())).use { s3 ->
            S3Client.builder().endpointOverride(URI("http://127.0.0.1:${s3.port}")).forcePathStyle(true)
                // as AWS_REQUEST_CHECKSUM_CALCULATION=WHEN_REQUIRED sets it: s3proxy takes no checksum trailers
                .requestChecksumCalculation(RequestChecksumCalculation.WHEN_REQUIRED)
                .region(Region.EU_CENTRAL_1).credentialsProvider(keys).build().use { client ->
                    val bytes = ByteArray(200_000) { (it % 251).toByte() }
                    client.putObject({ it.bucket("jbr-err-logs").key("jbr-err-1.txt") }, RequestBody.fromBytes(bytes))
                    val back = client.getObjectAsBytes { it.bucket("jbr-err-logs").key("jbr-err-1.txt") }.asByteArray()
                    assertEquals(bytes.toList(), back.toList())
                    assertFailsWith<NoSuchKeyException> { client.getObjectAsBytes { it.bucket("jbr-freeze-jfr").key("x") } }
                }
        }
    }

    @Test
    fun `SQS FIFO queue answers the queue URL the program names`() {
        SqsStandIn("127.0.0.1", 0, "eu-central-1", listOf(QUEUE_NAME)).use { sqs ->
            SqsClient.builder().endpointOverride(URI("http://127.0.0.1:${sqs.port}"))
                .region(Region.EU_CENTRAL_1).credentialsProvider(keys).build().use { client ->
                    val url = "https://sqs.eu-central-1.amazonaws.com/000000000000/$QUEUE_NAME"
                    for (key in listOf("a", "b", "a")) {
                        client.sendMessage { it.queueUrl(url).messageGroupId("g").messageDeduplicationId(key).messageBody(key) }
                    }
                    val got = (1..3).flatMap {
                        client.receiveMessage { it.queueUrl(url).maxNumberOfMessages(1).waitTimeSeconds(1) }.messages()
                            .onEach { m -> client.deleteMessage { it.queueUrl(url).receiptHandle(m.receiptHandle()) } }
                    }
                    assertEquals(listOf("a", "b"), got.map { it.body() })
                }
        }
    }

    @Test
    fun `Secrets Manager serves secret files with settings filled in`() {
        val dir = Files.createTempDirectory("secrets")
        Files.writeString(dir.resolve("ea"), """{"serverUrl": "${'$'}{EA_URL}", "port": ${'$'}{PORT:-8529}}""")
        SecretsServer("127.0.0.1", 0, dir, mapOf("EA_URL" to "http://ea")).start().use { server ->
            SecretsManagerClient.builder().endpointOverride(URI(server.url))
                .region(Region.EU_CENTRAL_1).credentialsProvider(keys).build().use { client ->
                    val secret = client.getSecretValue { it.secretId("ea") }
                    assertEquals("ea", secret.name())
                    assertEquals("""{"serverUrl": "http://ea", "port": 8529}""", secret.secretString())
                    for (id in listOf("missing", "../${dir.fileName}/ea/..")) {
                        assertFailsWith<ResourceNotFoundException> { client.getSecretValue { it.secretId(id) } }
                    }
                }
        }
    }
}
