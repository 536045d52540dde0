// Stand-in for Amazon SQS, as QueryQueueService reaches it through AWS_ENDPOINT_URL_SQS: the
// served ElasticMQ server (SQS JSON and query protocols), started in this process, with the
// given queues created at start (names ending in ".fifo" as FIFO queues).
package com.jetbrains.jbr.stubs.servers

import java.net.URI
import org.elasticmq.NodeAddress
import org.elasticmq.rest.sqs.SQSRestServer
import org.elasticmq.rest.sqs.SQSRestServerBuilder
import software.amazon.awssdk.auth.credentials.AwsBasicCredentials
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider
import software.amazon.awssdk.regions.Region
import software.amazon.awssdk.services.sqs.SqsClient
import software.amazon.awssdk.services.sqs.model.QueueAttributeName

class SqsStandIn(host: String, port: Int, region: String, queues: Collection<String>) : AutoCloseable {
    private val server: SQSRestServer
    val port: Int

    init {
        val builder = SQSRestServerBuilder.withInterface(host).withAWSRegion(region)
        server = (if (port == 0) builder.withDynamicPort() else
            builder.withPort(port).withServerAddress(NodeAddress("http", host, port, ""))).start()
        this.port = server.waitUntilStarted().localAddress().port
        SqsClient.builder()
            .endpointOverride(URI("http://$host:${this.port}"))
            .region(Region.of(region))
            .credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create("x", "x")))
            .build().use { sqs ->
                for (name in queues) {
                    sqs.createQueue {
                        it.queueName(name)
                        if (name.endsWith(".fifo")) it.attributes(mapOf(QueueAttributeName.FIFO_QUEUE to "true"))
                    }
                }
            }
    }

    override fun close() {
        server.stopAndWait()
    }
}
