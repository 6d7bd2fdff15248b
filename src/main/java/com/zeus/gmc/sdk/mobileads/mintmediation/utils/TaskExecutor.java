package com.zeus.gmc.sdk.mobileads.mintmediation.utils;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Background work: one single thread for init tasks, a pool for the rest, and a scheduler for
 * delayed tasks. Every task's exception is caught and reported, so a thread is never lost.
 */
public final class TaskExecutor {
    private static final Map<ExecutorType, ExecutorService> EXECUTORS = new EnumMap<>(ExecutorType.class);
    private static final ThreadFactory DAEMON = task -> {
        Thread thread = new Thread(task, "mint-task");
        thread.setDaemon(true);
        return thread;
    };
    private static final ScheduledExecutorService SCHEDULER = Executors.newScheduledThreadPool(1, DAEMON);

    static {
        EXECUTORS.put(ExecutorType.Init, Executors.newSingleThreadExecutor(DAEMON));
        EXECUTORS.put(ExecutorType.WorkExecutor, Executors.newCachedThreadPool(DAEMON));
    }

    private TaskExecutor() {
    }

    public static void execute(ExecutorType type, Runnable task) {
        EXECUTORS.get(type).execute(guard(task));
    }

    public static void schedule(Runnable task, long delay, TimeUnit unit) {
        SCHEDULER.schedule(() -> execute(ExecutorType.WorkExecutor, task), delay, unit);
    }

    private static Runnable guard(Runnable task) {
        return () -> {
            try {
                task.run();
            } catch (Throwable e) {
                MLog.e("TaskExecutor", "task failed", e);
            }
        };
    }
}
