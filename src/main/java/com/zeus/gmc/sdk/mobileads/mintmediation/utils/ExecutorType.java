package com.zeus.gmc.sdk.mobileads.mintmediation.utils;

/**
 * The executors of TaskExecutor: Init runs the SDK's start and init, WorkExecutor everything else.
 */
public enum ExecutorType {
    Init,
    WorkExecutor
}
