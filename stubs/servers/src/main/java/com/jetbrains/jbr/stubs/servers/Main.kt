// Stand-ins, in one process, for the outside servers the program (module jbr) talks to: S3
// (s3proxy), SQS (ElasticMQ), Secrets Manager, the exception analyzer, the issue tracker and
// symbolication. Each setting is `--name=value` or the environment variable STANDINS_NAME
// (upper case, '-' as '_'):
//   host (127.0.0.1), port-base (18080: S3 +1, SQS +2, Secrets Manager +3, exception analyzer +4,
//   issue tracker +5, symbolication +6), data (stubs/servers/data: ea.json, tracker.json,
//   secrets/), s3-dir (unset: S3 in memory), region (eu-central-1), access-key / secret-key
//   (what S3 checks signatures against), ea-token (the exception analyzer's API token),
//   env-file (where to write the `export` lines the program needs).
// Buckets come from the same variables and defaults as jbr's StorageConfig.
package com.jetbrains.jbr.stubs.servers

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

/** Settings from `--name=value` arguments, then STANDINS_NAME variables, then defaults. */
class Settings(args: Array<String>, private val env: Map<String, String> = System.getenv()) {
    private val given = args.associate {
        require(it.startsWith("--") && '=' in it) { "expected --name=value, got $it" }
        it.removePrefix("--").substringBefore('=') to it.substringAfter('=')
    }

    operator fun get(name: String): String? =
        given[name] ?: env["STANDINS_" + name.uppercase().replace('-', '_')]?.takeIf { it.isNotBlank() }

    fun get(name: String, default: String): String = get(name) ?: default
}

/** The buckets of jbr's StorageConfig: each from its variable, trimmed, or its default. */
fun storageBuckets(env: Map<String, String> = System.getenv()): List<String> = listOf(
    "CRASH_LOGS_S3_STORAGE" to "jbr-crash-logs",
    "JBR_ERR_S3_STORAGE" to "jbr-err-logs",
    "PROCESS_CRASH_S3_STORAGE" to "jbr-process-crash-files",
    "OTHER_SETTINGS_S3_STORAGE" to "jbr-other-report-files",
    "JBR_FREEZE_COMMON" to "jbr-freeze-common",
    "JBR_FREEZE_STACKTRACES" to "jbr-freeze-stacktraces",
    "JBR_FREEZE_JFR" to "jbr-freeze-jfr",
).map { (name, default) -> env[name]?.trim()?.takeIf { it.isNotEmpty() } ?: default }.distinct()

const val QUEUE_NAME = "query-messages.fifo"

fun main(args: Array<String>) {
    val settings = Settings(args)
    val host = settings.get("host", "127.0.0.1")
    val base = settings.get("port-base", "18080").toInt()
    val data: Path = Paths.get(settings.get("data", "stubs/servers/data"))
    val region = settings.get("region", "eu-central-1")
    val accessKey = settings.get("access-key", "standin-access-key")
    val secretKey = settings.get("secret-key", "standin-secret-key")
    val eaToken = settings.get("ea-token", "standin-ea-token")
    require(Files.isDirectory(data)) { "no data directory $data (set --data or STANDINS_DATA)" }

    val s3 = S3StandIn(host, base + 1, accessKey, secretKey, settings["s3-dir"]?.let(Paths::get), storageBuckets())
    val sqs = SqsStandIn(host, base + 2, region, listOf(QUEUE_NAME))
    val ea = EaServer(host, base + 4, data.resolve("ea.json"), eaToken).start()
    val tracker = TrackerServer(host, base + 5, data.resolve("tracker.json")).start()
    val symbolication = SymbolicationServer(host, base + 6).start()
    val exports = linkedMapOf(
        "AWS_ENDPOINT_URL_S3" to "http://$host:${s3.port}",
        "AWS_ENDPOINT_URL_SQS" to "http://$host:${sqs.port}",
        "AWS_ENDPOINT_URL_SECRETS_MANAGER" to "http://$host:${base + 3}",
        "AWS_REGION" to region,
        "AWS_ACCESS_KEY_ID" to accessKey,
        "AWS_SECRET_ACCESS_KEY" to secretKey,
        // s3proxy reads no signed checksum trailers (the SDK's default on uploads since 2.30)
        "AWS_REQUEST_CHECKSUM_CALCULATION" to "WHEN_REQUIRED",
        "EA_URL" to ea.url,
        "EA_TOKEN" to eaToken,
        "TRACKER_URL" to tracker.url,
        "SYMBOLICATION_URL" to "${symbolication.url}/log",
        // the secrets of data/secrets (a set JBR_DATABASE_CONFIG or SPACE_CONFIG still wins)
        "DATABASE_SETTINGS_SECRET_NAME" to "jbr-database",
        "EA_SETTINGS_SECRET_NAME" to "jbr-ea",
        "SPACE_SETTINGS_SECRET_NAME" to "jbr-space",
        "DATABASE_SETTINGS_SECRET_REGION" to region,
        "EA_SETTINGS_SECRET_REGION" to region,
        "SPACE_SETTINGS_SECRET_REGION" to region,
    )
    // The secret files may refer to the settings above, e.g. "serverUrl": "${EA_URL}".
    SecretsServer(host, base + 3, data.resolve("secrets"), System.getenv() + exports, region).start()

    val lines = exports.map { (k, v) -> "export $k='$v'" }
    settings["env-file"]?.let { Files.write(Paths.get(it), lines) }
    println("Stand-ins started (S3, SQS, Secrets Manager, exception analyzer, issue tracker, symbolication):")
    lines.forEach(::println)
    Runtime.getRuntime().addShutdownHook(Thread { runCatching { sqs.close() }; runCatching { s3.close() } })
    Thread.currentThread().join()
}
