// Stand-in for Amazon S3, as S3StorageService reaches it through AWS_ENDPOINT_URL_S3 with
// path-style access: the served s3proxy package, started in this process on a jclouds blob store
// (in memory, or on files under a directory), checking AWS signatures against one key pair.
package com.jetbrains.jbr.stubs.servers

import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.util.Properties
import org.gaul.s3proxy.AuthenticationType
import org.gaul.s3proxy.S3Proxy
import org.jclouds.ContextBuilder
import org.jclouds.blobstore.BlobStoreContext

class S3StandIn(
    host: String,
    port: Int,
    accessKey: String,
    secretKey: String,
    dir: Path?,
    buckets: Collection<String>,
) : AutoCloseable {
    private val context: BlobStoreContext
    private val proxy: S3Proxy

    init {
        val properties = Properties()
        if (dir != null) {
            Files.createDirectories(dir)
            properties.setProperty("jclouds.filesystem.basedir", dir.toAbsolutePath().toString())
        }
        context = ContextBuilder.newBuilder(if (dir != null) "filesystem" else "transient")
            .credentials("identity", "credential")
            .overrides(properties)
            .build(BlobStoreContext::class.java)
        proxy = S3Proxy.builder()
            .blobStore(context.blobStore)
            .endpoint(URI("http://$host:$port"))
            .awsAuthentication(AuthenticationType.AWS_V2_OR_V4, accessKey, secretKey)
            .build()
        proxy.start()
        while (proxy.state != "STARTED") {
            check(proxy.state != "FAILED") { "s3proxy failed to start" }
            Thread.sleep(10)
        }
        buckets.forEach { context.blobStore.createContainerInLocation(null, it) }
    }

    val port: Int get() = proxy.port

    override fun close() {
        proxy.stop()
        context.close()
    }
}
