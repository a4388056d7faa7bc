package com.norderel.feature.feedback.network

/** Stand-in for the feedback upload service: nothing is sent. */
enum class FeedbackNetworkManager {
    INSTANCE;

    fun init(baseUrl: String, feedbackPath: String, uploadPath: String, logDir: String) {}
}
