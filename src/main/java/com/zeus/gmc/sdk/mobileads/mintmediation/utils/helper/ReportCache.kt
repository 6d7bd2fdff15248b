package com.zeus.gmc.sdk.mobileads.mintmediation.utils.helper

object ReportCache {
    fun add(report: String) {
        throw UnsupportedOperationException("skeleton")
    }
}
