package com.zeus.gmc.sdk.mobileads.mintmediation.utils.helper

import org.json.JSONObject

object ReportDispatcher {
    fun dispatch(reportType: Int, report: JSONObject) {
        throw UnsupportedOperationException("skeleton")
    }
}
