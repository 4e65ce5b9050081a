/*
 * Defines the five states a download task can report.
 */
package com.ixnonex.aniverse.data.download

enum class DownloadStatus {
    IDLE,
    QUEUED,
    DOWNLOADING,
    COMPLETED,
    FAILED
}
