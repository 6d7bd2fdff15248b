/*
 * Brings the ad SDK up in two stages: startSdk starts the base components once on the Init
 * executor, then the init entry points fetch the remote config and report the outcome to an
 * InitCallback on the UI thread. The config path runs from initInternal or initWithCallback to
 * startInit on the executor, then to ConfigHelper.requestConfig, whose ConfigRequestCallback ends
 * in handleConfigResponse or handleInitFailure. The singleton shares its state through atomic
 * flags and volatile fields, and initState records the last stage reached. Request failures retry
 * with growing delays and register for connectivity changes, so a reconnect can restart init;
 * accepting a config removes that listener.
 */
package com.zeus.gmc.sdk.mobileads.mintmediation.core.init

import android.app.Activity
import android.content.Context
import android.os.SystemClock
import android.text.TextUtils
import com.zeus.gmc.sdk.mobileads.mintmediation.InitCallback
import com.zeus.gmc.sdk.mobileads.mintmediation.InitOptions
import com.zeus.gmc.sdk.mobileads.mintmediation.bid.MintAuctionManager
import com.zeus.gmc.sdk.mobileads.mintmediation.core.ComponentRegistry
import com.zeus.gmc.sdk.mobileads.mintmediation.core.ConnectivityObserverHub
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.AdSwitchUtils
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.AdapterUtil
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.ContextProvider
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.ExecutorType
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.HandlerUtil
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.IoUtils
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.LogTagUtil
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.MLog
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.SdkUtil
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.TaskExecutor
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.cache.CacheManager
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.cache.SharedPreferencesUtils
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.crash.CrashReporter
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.debug.DebugHelper
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.device.AdvertisingIdClient
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.device.AdvertisingIdUtil
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.device.DeviceUtil
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.error.Error
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.error.ErrorBuilder
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.event.AdEventTracker
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.event.EventUploadManager
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.helper.ConfigHelper
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.model.InitConfig
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.request.network.HttpRequest
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.request.network.NetworkResponse
import java.nio.charset.Charset
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.properties.Delegates

/**
 * manager to deal init task
 */
internal object MintInitManager : ConnectivityObserverHub.ConnectivityListener {
    private val TAG = MintInitManager::class.java.simpleName

    /**
     * Holds one of the INIT_STATE_ constants and is written by the init, callback and failure
     * paths; callers can only read it.
     */
    var initState: Int = INIT_STATE_START
        private set
    /**
     * Set as soon as a config is accepted; startInit and initInternal return early once it is
     * true.
     */
    private val successFlag by lazy { AtomicBoolean(false) }
    /**
     * Set when a 200 response arrives, before it is parsed; from then on retryInit stops sending
     * requests.
     */
    private val startedFlag by lazy { AtomicBoolean(false) }
    /**
     * True from initInternal until success or a final failure; it blocks repeated init calls and
     * gates connectivity-triggered restarts.
     */
    private val initializingFlag by lazy { AtomicBoolean(false) }
    /**
     * Set on the UI thread once onSuccess has run; later error callbacks are dropped and no second
     * success is posted.
     */
    private val readyFlag by lazy { AtomicBoolean(false) }

    val isStarted: Boolean
        get() = startedFlag.get()

    val isInitSucceeded: Boolean
        get() = successFlag.get()

    val isInitializing: Boolean
        get() = initializingFlag.get()

    /**
     * 启动SDK基础组件.
     *
     * @param context  context
     * @param onFinish 启动完成回调
     */
    fun startSdk(context: Context, onFinish: (() -> Unit)?) {
        // A repeated call only invokes onFinish, at once and on the caller's thread.
        if (sdkStarted) {
            onFinish?.invoke()
            return
        }
        sdkStarted = true
        DeviceUtil.initSessionTime()
        ContextProvider.registerAppCallback(context)
        // Components start on the Init executor, so onFinish runs on that executor's thread, not
        // the caller's.
        TaskExecutor.execute(ExecutorType.Init) {
            initComponents(context, onFinish)
        }
    }

    private fun initComponents(context: Context, onFinish: (() -> Unit)?) {
        // Steps run in this order, and onFinish fires only after all of them, including the
        // ad-switch query that handleConfigResponse later reads.
        DebugHelper.init(context)
        CrashReporter.getInstance().init(context)
        EventUploadManager.getInstance().init(context)
        CacheManager.getInstance().init(context)
        // 查询开关广告
        AdSwitchUtils.queryIsAdSwitchOFF(context)
        onFinish?.invoke()
    }

    /**
     * 初始化广告SDK.
     *
     * @param activity         启动时的Activity
     * @param initOptions [InitOptions] SDK初始化参数
     * @param initCallback [InitCallback]   初始化监听
     */
    fun initWithActivity(activity: Activity?, initOptions: InitOptions,
        initCallback: InitCallback) {
        if (!sdkStarted) {
            // Uses the activity if given, else the application; if no application is known,
            // nothing runs and the callback is never called. initInternal is moved back to the UI
            // thread because onFinish arrives on the executor.
            ContextProvider.application?.let { app ->
                startSdk(activity ?: app) {
                    HandlerUtil.runOnUiThread {
                        initInternal(initOptions, initCallback)
                    }
                }
            }
        } else {
            initInternal(initOptions, initCallback)
        }
    }

    private fun initInternal(initOptions: InitOptions, initCallback: InitCallback) {
        ContextProvider.application?.let { application ->
            if (!SdkUtil.isAutoInitMode(application)) {
                MLog.d(TAG, "automatic sdk initialization is disabled")
            }
        }
        // These early returns neither store nor call the new callback, so a second caller during
        // or after init gets no answer from this call.
        if (successFlag.get()) {
            return
        }

        if (initializingFlag.get()) {
            return
        }

        initState = INIT_STATE_SUPPLEMENT
        initializingFlag.set(true)

        mInitOptions = initOptions
        mCallback = initCallback
        // initStartTime is a notNull delegate, so reading it before an init method assigns it throws.
        initStartTime = SystemClock.elapsedRealtime()

        resetEventTracker()
        // Readies the hub with the application so onConnectivityChanged can fire later; the
        // listener itself is added only in handleInitFailure.
        ComponentRegistry.getConnectivityHub().init(ContextProvider.application)
        TaskExecutor.execute(ExecutorType.Init) {
            startInit()
        }
    }

    /**
     * Restarts init with a new callback while reusing mInitOptions from an earlier initInternal.
     * It does not set initializingFlag, and startInit still returns if init already succeeded.
     */
    fun initWithCallback(callback: InitCallback, reset: Boolean) {
        if (initializingFlag.get()) {
            return
        }

        if (reset) {
            resetRetryState()
        }

        mCallback = callback
        initStartTime = SystemClock.elapsedRealtime()
        resetEventTracker()
        TaskExecutor.execute(ExecutorType.Init) {
            startInit()
        }
    }

    private fun startInit() {
        // initStarted marks a config request in flight; every response path clears it first.
        if (successFlag.get() || initStarted) {
            return
        }

        val context = ContextProvider.context
        // A ban error ends init at once without retry, before initStarted is set.
        SdkUtil.banRun(context, mInitOptions.appKey)?.let { error ->
            handleInitFailure(error, false)
            return
        }

        initStarted = true

        val deviceModel = DeviceUtil.preFetchDeviceInfo(context)
        CacheManager.getInstance().putDeviceInfo(deviceModel)

        CacheManager.getInstance().put("AppKey", mInitOptions.appKey)
        val channel = mInitOptions.channel
        if (!TextUtils.isEmpty(channel)) {
            CacheManager.getInstance().put("AppChannel", channel)
        }

        // The advertising ID is fetched asynchronously only when none is known yet, and the result
        // goes to saveAdvertisingId.
        if (AdvertisingIdUtil.getGaid() == null) {
            AdvertisingIdClient.getGaid(context, ::saveAdvertisingId)
        }

        // start request config.
        ConfigHelper.requestConfig(mInitOptions.appKey, ConfigRequestCallback(mInitOptions.appKey))
    }

    /**
     * Handles the config request result for one appKey; a new instance is made for each request,
     * including retries.
     */
    private class ConfigRequestCallback(private val appKey: String) :
        HttpRequest.RequestCallback {

        override fun onResponse(response: NetworkResponse?) {
            // Clearing this first lets a later startInit send a new request after any outcome.
            initStarted = false
            try {
                if (response == null) {
                    // With no response, a local config is used, with the assets config as the
                    // fallback when it is empty. If local config may not be used, init fails
                    // without retry.
                    if (ConfigHelper.canUseLocalConfig()) {
                        var content: String?
                        var origin: Int = ENV_SOURCE_LOCAL
                        content = ConfigHelper.getLocalConfig()
                        if (TextUtils.isEmpty(content)) {
                            content = ConfigHelper.getAssetsConfig()
                            origin = ENV_SOURCE_ASSETS
                        }
                        MLog.d(LogTagUtil.getTag(this), "use $origin config: $content")
                        handleConfigResponse(content, origin)
                    } else {
                        handleInitFailure(ErrorBuilder.build(CONFIG_DATA_NULL), false)
                    }
                    return
                }

                // Only 200 is accepted; any other code fails init without retry.
                if (response.getCode() == 200) {
                    startedFlag.set(true)
                    val data = ConfigHelper.checkResponse(response)
                    // The body is decoded as UTF-8 and saved before it is parsed.
                    val content = String(data, Charset.forName("UTF-8"))
                    ConfigHelper.saveConfig(content)
                    MLog.d(LogTagUtil.getTag(this), "init response = $content")
                    handleConfigResponse(content, ENV_SOURCE_NETWORK)
                } else {
                    initState = INIT_STATE_CONFIG_ERROR
                    val error = ErrorBuilder.build(CONFIG_HTTP_FAIL)
                    MLog.e(LogTagUtil.getTag(this), "Mint init request config response code not 200 : ${response.getCode()}")
                    handleInitFailure(error, false)
                }
            } catch (e: Exception) {
                // Any exception from checking, decoding, saving or handling the body lands here
                // and ends init without retry.
                initState = INIT_STATE_CONFIG_EXCEPTION
                CrashReporter.getInstance().report(e)
                val error = ErrorBuilder.build(CONFIG_EXCEPTION)
                MLog.e(LogTagUtil.getTag(this), ", request config exception:$e")
                handleInitFailure(error, false)
            } finally {
                // Runs on every path, including the early return after the null-response branch.
                IoUtils.closeQuietly(response)
            }
        }

        /**
         * Request failures are the only path that passes retry = true into handleInitFailure.
         */
        override fun onRequestFailed(error: Error) {
            initStarted = false
            initState = INIT_STATE_REQUEST_FAILED
            MLog.d(LogTagUtil.getTag(this), "request config failed, error: ${error.getErrorMessage()}")
            handleInitFailure(error, true)
        }

        private fun handleConfigResponse(responseData: String?, source: Int) {
            if (TextUtils.isEmpty(responseData)) {
                val error = ErrorBuilder.build(CONFIG_DATA_NULL)
                MLog.e(LogTagUtil.getTag(this), ", Mint init response data is null: $responseData")
                handleInitFailure(error, false)
                return
            }

            val initConfig = ConfigHelper.parseConfig(responseData)
            if (initConfig != null) {
                MLog.d(LogTagUtil.getTag(this), "Mint init request config success")

                // check ad switch of.
                if (initConfig.getAdSwitchFlag() == 1 && AdSwitchUtils.getIsAdSwitchOff()) {
                    initState = INIT_STATE_AD_SWITCH_OFF
                    val error = ErrorBuilder.build(AD_SWITCH_OFF)
                    MLog.e(LogTagUtil.getTag(this), "$error, Mint init failed by ad switch off")
                    handleInitFailure(error, false)
                    return
                }

                CacheManager.getInstance().put("Config", initConfig)

                // Bid setup errors are logged and reported but do not fail init.
                try {
                    MintAuctionManager.getInstance().initBid(ContextProvider.context, initConfig)
                } catch (e: Exception) {
                    MLog.d(LogTagUtil.getTag(this), "initBid  exception : ", e)
                    CrashReporter.getInstance().report(e)
                }
                initState = INIT_STATE_READY

                val hub = ComponentRegistry.getConnectivityHub()
                // Once a config is accepted, reconnects no longer restart init.
                hub.removeListener(MintInitManager)

                // The success callback is posted to the UI thread, so it may run after InitType is
                // saved and onConfigLoaded returns.
                onInitSourceSuccess(source)
                SharedPreferencesUtils.getInstance()
                    .putInt("InitType", initConfig.getInitType())
                onConfigLoaded(appKey, initConfig, source)
            } else {
                initState = INIT_STATE_CONFIG_NULL
                val error = ErrorBuilder.build(CONFIG_NULL)
                MLog.e(LogTagUtil.getTag(this), "$error, Mint init format config is null")
                handleInitFailure(error, false)
            }
        }
    }

    private fun resetEventTracker() {
        AdEventTracker.getInstance().startTiming()
    }

    private fun reportRetryCount() {
        AdEventTracker.getInstance().reportRetry(retryCount)
    }

    private fun resetRetryState() {
        retryCount = 0
        retryDelay = 1
    }

    /**
     * successFlag is set on the calling thread at once, while readyFlag is set later on the UI
     * thread, so this check only stops a post after an earlier success has run.
     */
    private fun onInitSourceSuccess(source: Int) {
        successFlag.set(true)
        if (!readyFlag.get()) {
            HandlerUtil.runOnUiThread { onInitSuccess() }
        }
    }

    private fun onInitSuccess() {
        MLog.d(TAG, "Mint init Success ")
        readyFlag.set(true)
        initializingFlag.set(false)
        mCallback.onSuccess()
        reportInitResult(true, null)
    }

    private fun onInitError(error: Error) {
        mCallback.onError(error)
    }

    private fun saveAdvertisingId(gaid: String) {
        SharedPreferencesUtils.getInstance().put("AdvertisingId", gaid)
    }

    /**
     * The adapter and SDK version check runs only for configs fetched from the network, not for
     * local or assets ones.
     */
    private fun onConfigLoaded(appKey: String, config: InitConfig, source: Int) {
        EventUploadManager.getInstance().updateConfig(config)

        if (source == ENV_SOURCE_NETWORK) AdapterUtil.startCheckAdapterAndSDKVersion(ContextProvider.context)
    }

    private const val ENV_SOURCE_NETWORK = 0
    private const val ENV_SOURCE_LOCAL = 1
    private const val ENV_SOURCE_ASSETS = 2

    /**
     * init state.
     */
    private const val INIT_STATE_START = 1
    private const val INIT_STATE_SUPPLEMENT = 3
    private const val INIT_STATE_REQUEST_FAILED = 4
    private const val INIT_STATE_CONFIG_ERROR = 5
    private const val INIT_STATE_CONFIG_NULL = 6
    private const val INIT_STATE_CONFIG_EXCEPTION = 9
    private const val INIT_STATE_READY = 7
    private const val INIT_STATE_AD_SWITCH_OFF = 8

    /**
     * init error codes.
     */
    private const val INIT_ERROR = 131
    private const val CONFIG_HTTP_FAIL = 135
    private const val CONFIG_DATA_NULL = 136
    private const val CONFIG_NULL = 137
    private const val CONFIG_EXCEPTION = 138
    private const val AD_SWITCH_OFF = 139

    /**
     * Only initInternal assigns these; a retryInit or initWithCallback run that reads mInitOptions
     * before that throws UninitializedPropertyAccessException.
     */
    private lateinit var mInitOptions: InitOptions
    private lateinit var mCallback: InitCallback

    /**
     * Count of scheduled retries, reported with every load result; resetRetryState sets it back to
     * 0.
     */
    @Volatile
    private var retryCount = 0

    /**
     * Stores the retry flag of the latest failure; onConnectivityChanged acts only while it is
     * true.
     */
    @Volatile
    private var retryEnabled = false

    @Volatile
    private var initStarted = false

    @Volatile
    private var sdkStarted = false


    /**
     * Delay in seconds before the next scheduled retryInit.
     */
    @Volatile
    private var retryDelay = 1

    /**
     * Collects every failure across attempts; nothing here clears it, so the final INIT_ERROR
     * message carries all of them.
     */
    private val errors = arrayListOf<Error>()

    private var initStartTime: Long by Delegates.notNull()

    /**
     * Sends the config request directly, without startInit, so the ban check and device caching
     * are not repeated. It returns silently once a 200 arrives or if appKey is empty, and then no
     * further retry is scheduled.
     */
    private fun retryInit() {
        if (startedFlag.get()) {
            return
        }
        if (!TextUtils.isEmpty(mInitOptions.appKey)) {
            reportRetryCount()
            ConfigHelper.requestConfig(
                mInitOptions.appKey,
                ConfigRequestCallback(mInitOptions.appKey)
            )
        }
    }

    /**
     * Each failure goes to the event tracker first, then either ends init or schedules another
     * attempt.
     */
    private fun handleInitFailure(error: Error, retryEnable: Boolean) {
        retryEnabled = retryEnable
        errors.add(error)
        reportInitResult(false, error)
        if (!retryEnable) {
            MLog.d(TAG, "Mint init Failed ")
            reportInitFailure(ErrorBuilder.build(INIT_ERROR, errors.toString()))
            return
        }
        // Retries stop once retryCount passes 10, so at most 11 are scheduled for one run of
        // failures; the failure after them ends init with the errors collected.
        if (retryCount > 10) {
            MLog.d(TAG, "retry over limit, return.")
            reportInitFailure(ErrorBuilder.build(INIT_ERROR, errors.toString()))
            return
        }
        // From a fresh state the delays in seconds are 1, 1, 1, 1, then 2, 4, 8, 16, 32, 64, 128,
        // since doubling starts once retryCount is above 3.
        if (retryCount > 3) {
            retryDelay *= 2
        }
        retryCount++

        // if retry enable, register network observer.
        ComponentRegistry.getConnectivityHub().addListener(this)

        TaskExecutor.schedule({
            retryInit()
        }, retryDelay.toLong(), TimeUnit.SECONDS)
    }

    /**
     * initializingFlag is cleared even when the error is dropped, so a later initInternal can
     * start over.
     */
    private fun reportInitFailure(error: Error) {
        initializingFlag.set(false)
        if (readyFlag.get()) {
            MLog.d(TAG, "has success callback, ignore error callback. $error")
            return
        }
        MLog.e(TAG, "Init Failed: $error")
        HandlerUtil.runOnUiThread { onInitError(error) }
    }

    private fun reportInitResult(success: Boolean, error: Error?) {
        AdEventTracker.getInstance().reportLoadResult(success, retryCount, error)
    }

    /**
     * All four conditions must hold. startInit still returns while a request is in flight or after
     * success, so this cannot start overlapping requests.
     */
    override fun onConnectivityChanged(isConnected: Boolean) {
        if (isConnected && !successFlag.get() && retryEnabled && initializingFlag.get()) {
            TaskExecutor.execute(ExecutorType.Init) {
                startInit()
            }
        }
    }
}
