/*
 * Loads an EAConfig from a secret in AWS Secrets Manager whose name and region come from two
 * environment variables. loadEASettings calls the private loader, which catches exceptions, logs
 * them and returns null; the public method then logs again and throws IllegalArgumentException, so
 * a caller gets either a config or an exception.
 */
package com.jetbrains.jbr.config

import com.jetbrains.jbr.freeze.Utils
import org.apache.logging.log4j.LogManager
import software.amazon.awssdk.regions.Region
import software.amazon.awssdk.services.secretsmanager.SecretsManagerClient
import software.amazon.awssdk.services.secretsmanager.model.GetSecretValueRequest

object EASettings {
    private val logger = LogManager.getLogger(EASettings::class.java)

    private const val EA_SETTINGS_SECRET_NAME = "EA_SETTINGS_SECRET_NAME"
    private const val EA_SETTINGS_SECRET_REGION = "EA_SETTINGS_SECRET_REGION"

    fun loadEASettings(): EAConfig {
        val secretName = System.getenv(EA_SETTINGS_SECRET_NAME)
        val secretRegion = System.getenv(EA_SETTINGS_SECRET_REGION)
        // Either environment value may be null if unset, and the loader receives it as nullable.
        return getEAConfigFromAWSSecret(secretName, secretRegion) ?: run {
            logger.error("Unable to initialize database from AWS Secret")
            throw IllegalArgumentException("Unable to init database")
        }
    }

    private fun getEAConfigFromAWSSecret(secretName: String?, secretRegion: String?): EAConfig? {
        try {
            val secretsManagerClient = SecretsManagerClient.builder()
                .region(Region.of(secretRegion))
                .build()

            val request: GetSecretValueRequest = GetSecretValueRequest.builder()
                .secretId(secretName)
                .build()

            val response = secretsManagerClient.getSecretValue(request)
            val secretValue: String = response.secretString()

            // The secret string must be JSON whose fields map to serverUrl, apiToken and
            // assignees.
            return Utils.jsonMapper.readValue(secretValue, EAConfig::class.java)
        } catch (e: Exception) {
            logger.error("Unable to retrieve secret value for EA", e)
        }

        return null
    }
}
