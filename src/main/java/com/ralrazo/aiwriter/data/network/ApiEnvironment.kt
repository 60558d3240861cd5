package com.ralrazo.aiwriter.data.network

/**
 * Environment selection.
 * [TEST] points at a local dev machine.
 * [PROD] points at the production server.
 */
enum class ApiEnvironment(val baseUrl: String) {
    TEST("http://192.168.0.101:8000/api/v1/"),
    PROD("https://aiwriter-api.example/api/v1/");

    /**
     * Changing current alters ApiConfig.baseUrl only while no non-blank custom URL is stored.
     */
    companion object {
        /** The active environment. Defaults to PROD. */
        var current: ApiEnvironment = PROD
    }
}
