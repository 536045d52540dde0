/*
 * Loads a DBConfig either from a JSON file named by an environment variable or, when that variable
 * is unset, from a secret in AWS Secrets Manager. loadDatabaseSettings is the public entry point;
 * both private loaders catch exceptions, log them and return null, and the entry point turns that
 * null into an IllegalArgumentException. A set file path takes precedence, so when that file
 * cannot be read or parsed, the secret is never tried.
 */
package com.jetbrains.jbr.config

import com.jetbrains.jbr.freeze.Utils
import org.apache.logging.log4j.LogManager
import software.amazon.awssdk.regions.Region
import software.amazon.awssdk.services.secretsmanager.SecretsManagerClient
import software.amazon.awssdk.services.secretsmanager.model.GetSecretValueRequest
import java.nio.file.Path
import java.nio.file.Paths
import kotlin.io.path.readText

class DatabaseSettings {
    fun loadDatabaseSettings(): DBConfig {
        // The let block always returns or throws, so the run branch below runs only when this
        // variable is unset.
        System.getenv(DATABASE_CONFIG_JSON_PATH)?.let {
            val jsonPath = Paths.get(it)
            return getDBConfigFromJsonFile(jsonPath) ?: throw IllegalArgumentException("Unable to init database")
        } ?: run {
            // Either value may be null when its variable is unset; it is passed on as nullable to
            // the loader.
            val secretName = System.getenv(DATABASE_SETTINGS_SECRET_NAME)
            val secretRegion = System.getenv(DATABASE_SETTINGS_SECRET_REGION)
            return getDBConfigFromAWSSecret(secretName, secretRegion) ?: run {
                logger.error("Unable to initialize database from AWS Secret")
                throw IllegalArgumentException("Unable to init database")
            }
        }
    }

    /**
     * Builds a client for the given region, fetches the secret's string value and maps that JSON
     * text onto DBConfig.
     */
    private fun getDBConfigFromAWSSecret(secretName: String?, secretRegion: String?): DBConfig? {
        try {
            logger.info("Going to retrieve secret $secretName from region $secretRegion")
            val secretsManagerClient = SecretsManagerClient.builder()
                .region(Region.of(secretRegion))
                .build()

            val request: GetSecretValueRequest = GetSecretValueRequest.builder()
                .secretId(secretName)
                .build()

            val response = secretsManagerClient.getSecretValue(request)
            val secretValue: String = response.secretString()

            return Utils.jsonMapper.readValue(secretValue, DBConfig::class.java)
        } catch (e: Exception) {
            logger.error("Unable to retrieve secret value for database", e)
        }

        return null
    }

    /**
     * Reads the whole file as text and maps it to DBConfig, returning null after logging on any
     * read or parse failure.
     */
    private fun getDBConfigFromJsonFile(jsonPath: Path): DBConfig? {
        try {
            return Utils.jsonMapper.readValue(jsonPath.readText(), DBConfig::class.java)
        } catch (e: Exception) {
            logger.error("Unable to DBConfig from file $jsonPath")
        }
        return null
    }

    companion object {
        private val logger = LogManager.getLogger(DatabaseSettings::class.java)

        private const val DATABASE_SETTINGS_SECRET_NAME = "DATABASE_SETTINGS_SECRET_NAME"
        private const val DATABASE_SETTINGS_SECRET_REGION = "DATABASE_SETTINGS_SECRET_REGION"
        /**
         * The file-path variable is checked first; the two secret variables are read only when it
         * is unset.
         */
        private const val DATABASE_CONFIG_JSON_PATH = "JBR_DATABASE_CONFIG"
    }
}
