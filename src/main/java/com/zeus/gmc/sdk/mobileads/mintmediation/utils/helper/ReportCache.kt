package com.zeus.gmc.sdk.mobileads.mintmediation.utils.helper

/**
 * The LR reports not yet delivered, oldest first; past MAX_REPORTS the oldest is dropped.
 */
object ReportCache {
    private const val MAX_REPORTS = 50

    private val reports = ArrayDeque<String>()

    @Synchronized
    fun add(report: String) {
        if (reports.size >= MAX_REPORTS) {
            reports.removeFirst()
        }
        reports.addLast(report)
    }

    /** Forgets a delivered report. */
    @Synchronized
    fun remove(report: String) {
        reports.remove(report)
    }
}
