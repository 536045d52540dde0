package com.jetbrains.jbr.config

/**
 * Determines configurable Space OAuth parameters.
 */
data class SpaceAuthConfig(
    /**
     * Unique application identifier used in interactions with the Space OAuth server
     */
    val clientId: String,

    /**
     * Unique application secret (key) used in interactions with the Space OAuth server
     */
    val clientSecret: String,

    /**
     * URL of the Space server
     */
    val serverUrl: String,

    /**
     * URL of the Space JWK config
     */
    val jwkConfigUrl: String,

    /**
     * The callback URL that Space redirects users to while authenticating
     */
    val appRedirectUrl: String,

    /**
     * The issuer variable you should use later to identify the authentication issuer
     */
    val issuer: String,
)
