/*
 * Resolves the Space authentication settings from one of two sources, chosen by environment
 * variables: a JSON file path, or an AWS Secrets Manager secret given by name and region.
 * loadSpaceSettings picks the source and turns a null from either private reader into an
 * IllegalArgumentException. The readers catch every exception, log it and return null.
 */
package com.jetbrains.jbr.config

import com.jetbrains.jbr.freeze.Utils
import com.jetbrains.jbr.service.ea.ExceptionAnalyzer
import java.nio.file.Path
import java.nio.file.Paths
import kotlin.io.path.readText
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import software.amazon.awssdk.regions.Region
import software.amazon.awssdk.services.secretsmanager.SecretsManagerClient
import software.amazon.awssdk.services.secretsmanager.model.GetSecretValueRequest

class SpaceSettings {

    companion object {
        private val logger: Logger = LogManager.getLogger(ExceptionAnalyzer::class.java)
        private const val SPACE_SETTINGS_SECRET_NAME = "SPACE_SETTINGS_SECRET_NAME"
        private const val SPACE_SETTINGS_SECRET_REGION = "SPACE_SETTINGS_SECRET_REGION"
        private const val SPACE_CONFIG_JSON_PATH = "SPACE_CONFIG"
    }

    /**
     * The file path wins whenever SPACE_CONFIG is set: a failed file read throws at once and never
     * falls back to the secret.
     */
    fun loadSpaceSettings(): SpaceAuthConfig {
        val configPath = System.getenv(SPACE_CONFIG_JSON_PATH)
        if (configPath != null) {
            val jsonPath = Paths.get(configPath)
            return getSpaceConfigFromJsonFile(jsonPath) ?: throw IllegalArgumentException("Unable to init Space")
        }
        val secretName = System.getenv(SPACE_SETTINGS_SECRET_NAME)
        val secretRegion = System.getenv(SPACE_SETTINGS_SECRET_REGION)

        // When SPACE_CONFIG is absent, both secret variables must be set; a missing one fails here
        // with a NullPointerException before any network call.
        val config = getSpaceSettingsFromAWSSecret(secretName!!, secretRegion!!)
        if (config != null) {
            return config
        } else {
            logger.error("Unable to initialize database from AWS Secret")
            throw IllegalArgumentException("Unable to load space config")
        }
    }

    private fun getSpaceSettingsFromAWSSecret(secretName: String, secretRegion: String): SpaceAuthConfig? {
        logger.info("Going to retrieve secret $secretName from region $secretRegion")
        try {
            // A new client is built on each call; an unknown region string or any AWS error ends
            // in the catch below.
            val secretsManagerClient: SecretsManagerClient = SecretsManagerClient.builder()
                .region(Region.of(secretRegion))
                .build()
            val request: GetSecretValueRequest = GetSecretValueRequest.builder().secretId(secretName).build()
            val response = secretsManagerClient.getSecretValue(request)
            // The secret's string value must hold the same JSON shape as the file read below,
            // since both are mapped onto SpaceAuthConfig.
            return Utils.jsonMapper.readValue(response.secretString(), SpaceAuthConfig::class.java)
        } catch (e: Exception) {
            logger.error("Unable to retrieve secret value for EA", e)
            return null
        }
    }

    private fun getSpaceConfigFromJsonFile(jsonPath: Path): SpaceAuthConfig? {
       try {
           return Utils.jsonMapper.readValue(jsonPath.readText(), SpaceAuthConfig::class.java)
       } catch (e: Exception) {
           logger.error("Unable to read space config from file $jsonPath", e)
           return null
       }
    }
}
