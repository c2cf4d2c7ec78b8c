package com.velvatra.core.thread;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.velvatra.core.config.PoolConfig;
import com.velvatra.core.config.ThreadConfig;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Lớp quản lý luồng dạng Singleton.
 *
 * Cung cấp nhiều ThreadPool chuyên biệt:
 * <ul>
 *   <li>{@code adapterPool} — đơn lẻ, với NamedThreadFactory</li>
 *   <li>{@code corePool} — lịch biểu (1 luồng)</li>
 *   <li>{@code mediationPool} — lịch biểu (1 luồng)</li>
 *   <li>{@code networkPool} — thread pool với bounded queue (2 luồng core, tối đa 4)</li>
 *   <li>{@code ioPool} — thread pool với bounded queue (2 luồng core, tối đa 4)</li>
 *   <li>{@code trackingPool} — thread pool cố định (1 luồng)</li>
 *   <li>{@code schedulerPool} — lịch biểu (1 luồng)</li>
 * </ul>
 *
 * <p>Tất cả pools sử dụng {@link NamedThreadFactory} để tên thread rõ ràng,
 * giúp debug dễ dàng.
 */
public class ThreadManager {

    public static final String TAG = "MCThreadManager";

    // ─── Pool size constants ──────────────────────────────────────
    // Core pool
    public static final int CORE_POOL_SIZE = 1;
    public static final int CORE_THREAD_PRIORITY = 4;

    // Mediation
    public static final int MEDIATION_CORE_SIZE = 1;
    public static final int MEDIATION_MAX_SIZE = 3;
    public static final int MEDIATION_QUEUE_SIZE = 50;
    public static final long MEDIATION_KEEP_ALIVE_SECONDS = 60L;
    public static final int MEDIATION_PRIORITY = 4;

    // Network: 2 core mặc định
    public static final int NETWORK_CORE_SIZE = 2;
    public static final int NETWORK_MAX_SIZE = 4;
    public static final int NETWORK_QUEUE_SIZE = 100;
    public static final long NETWORK_KEEP_ALIVE_SECONDS = 60L;
    public static final int NETWORK_PRIORITY = 4;

    // IO: 2 core mặc định
    public static final int IO_CORE_SIZE = 2;
    public static final int IO_MAX_SIZE = 4;
    public static final int IO_QUEUE_SIZE = 100;
    public static final long IO_KEEP_ALIVE_SECONDS = 60L;
    public static final int IO_PRIORITY = 4;

    // Tracking
    public static final int TRACKING_CORE_SIZE = 1;
    public static final int TRACKING_MAX_SIZE = 1;
    public static final int TRACKING_QUEUE_SIZE = 500;
    public static final long TRACKING_KEEP_ALIVE_SECONDS = 60L;
    public static final int TRACKING_PRIORITY = 2;

    // Scheduler
    public static final int SCHEDULER_CORE_SIZE = 1;
    public static final int SCHEDULER_PRIORITY = 4;

    // Hard limits (không cho phép config vượt quá)
    public static final int MAX_CORE_SIZE = 10;
    public static final int MAX_POOL_SIZE = 20;
    public static final long MAX_KEEP_ALIVE_SECONDS = 300L;
    public static final int MAX_QUEUE_LIMIT = 500;

    // ─── Pools ────────────────────────────────────────────────────

    /** Thread pool dạng lịch biểu cho xử lý chính — kích thước 1. */
    public volatile ScheduledThreadPoolExecutor corePool;

    /**
     * Lịch biểu thread pool cho điều phối mediation — kích thước 1, ưu tiên 4.
     */
    public volatile ScheduledThreadPoolExecutor mediationPool;

    /**
     * Thread pool dạng bounded cho các yêu cầu mạng — 2 thread core, tối đa 4, ưu tiên 4.
     */
    public volatile ThreadPoolExecutor networkPool;

    /**
     * Thread pool dạng bounded cho các tác vụ cần xử lý IO (đĩa) — 2 thread core, tối đa 4, ưu
     * tiên 4.
     */
    public volatile ThreadPoolExecutor ioPool;

    /** Thread pool dạng unbounded cho các tác vụ tracking — 1 thread, ưu tiên 2. */
    public volatile ThreadPoolExecutor trackingPool;

    /** Lịch biểu thread pool cho xử lý lên lịch chung — kích thước 1. */
    public volatile ScheduledThreadPoolExecutor schedulerPool;

    /**
     * Thread pool dạng đơn lẻ cho các tác vụ adapter. Một luồng duy nhất đảm bảo thứ tự thực thi.
     */
    public volatile ScheduledExecutorService adapterPool;

    /** Luồng Main/UI, dùng cho các tác vụ cần đảm bảo chạy ở Main Thread */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static volatile ThreadManager INSTANCE;

    /**
     * The constructor is public and starts every pool, so each direct instantiation creates its
     * own full set of threads. Only getInstance shares one instance.
     */
    public ThreadManager() {
        initPools();
    }

    /**
     * Lấy instance singleton.
     *
     * @return instance duy nhất
     */
    public static ThreadManager getInstance() {
        // Double-checked locking. It depends on INSTANCE being volatile so no thread sees a partly
        // constructed manager.
        if (INSTANCE == null) {
            synchronized (ThreadManager.class) {
                if (INSTANCE == null) {
                    INSTANCE = new ThreadManager();
                }
            }
        }
        return INSTANCE;
    }

    public ScheduledFuture<?> scheduleRepeating(Runnable task, long initialDelay, long periodMs) {
        if (task == null) return null;
        try {
            // A periodMs of zero or less makes scheduleAtFixedRate throw IllegalArgumentException.
            // That case, and rejection after shutdown, both return null instead of a future, so
            // callers must check for null.
            return schedulerPool.scheduleAtFixedRate(
                    task, initialDelay, periodMs, TimeUnit.MILLISECONDS);
        } catch (Throwable ignored) {
            return null;
        }
    }

    // ═══════════════════════════════════════════════════════════
    //  Lịch biểu adapter
    // ═══════════════════════════════════════════════════════════

    /**
     * Huỷ một scheduled future. Sử dụng Future.cancel(false) để ngắt không buộc.
     *
     * @param future đối tượng ScheduledFuture cần huỷ
     */
    public void cancelFuture(ScheduledFuture<?> future) {
        // With mayInterruptIfRunning false, a task already running finishes its current run. Only
        // later runs are prevented.
        if (future == null || future.isCancelled()) return;
        future.cancel(
                false); // mayInterruptIfRunning=false: không ngắt tác vụ đang
        // chạy
    }

    /**
     * Post vào main thread handler (UI-safe).
     *
     * @param task tác vụ chạy trên main thread
     */
    public void postMain(Runnable task) {
        if (task == null) return;
        mainHandler.post(task);
    }

    /**
     * Post vào main thread handler (UI-safe) với độ trễ.
     *
     * @param task tác vụ chạy trên main thread
     * @param delayMs độ trễ tính bằng milliseconds
     */
    public void postMainDelayed(Runnable task, long delayMs) {
        if (task == null) return;
        // Negative delays are clamped, so -50 posts with a delay of 0.
        mainHandler.postDelayed(task, Math.max(0L, delayMs));
    }

    public void removeMainCallback(Runnable task) {
        if (task != null) mainHandler.removeCallbacks(task);
    }

    public boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Execute adapter work. forceSerial: khi true luôn enqueue lên adapterPool, bảo toàn thứ tự
     * thực thi. forceSerial: khi false chạy inline nếu đã ở adapter thread.
     *
     * @param task adapter task
     * @param forceSerial true = luôn enqueue; false = inline nếu đang ở adapter thread
     */
    public void runTask(final Runnable task, boolean forceSerial) {
        if (task == null) return;
        // The check goes by the current thread name. Anything that renames a pool thread changes
        // the result, and ManagedTask.run does rename it.
        if (!forceSerial && isThreadPrefixed("velvatra-adapter-")) {
            // The inline path runs on the caller's thread ahead of tasks already queued on
            // adapterPool. Any exception reaches the caller.
            task.run();
        } else {
            // Not wrapped in try, so a RejectedExecutionException from a shut-down adapterPool
            // reaches the caller.
            adapterPool.execute(task);
        }
    }

    public void runAdapter(final Runnable task) {
        runTask(task, true);
    }

    public ExecutorService getIoPool() {
        return ioPool;
    }

    public ScheduledFuture<?> scheduleMediation(final Runnable task, long delayMs) {
        if (task == null) return null;
        try {
            // Returns null when the pool rejects the task, for example after shutdownAll.
            return mediationPool.schedule(
                    task, delayMs, TimeUnit.MILLISECONDS);
        } catch (Throwable ignored) {
            return null;
        }
    }

    public boolean isMediationThread() {
        return isThreadPrefixed("velvatra-mediation-");
    }

    public ScheduledFuture<?> scheduleScheduler(final Runnable task, long delayMs) {
        if (task == null) return null;
        try {
            // schedulerPool is also the pool behind scheduleRepeating, so one-shot and repeating
            // tasks share its single default thread.
            return schedulerPool.schedule(task, delayMs, TimeUnit.MILLISECONDS);
        } catch (Throwable ignored) {
            return null;
        }
    }

    // ═══════════════════════════════════════════════════════════
    //  Khởi tạo — tất cả pools
    // ═══════════════════════════════════════════════════════════

    public final void initPools() {
        // Core pool: scheduled executor — kích thước 1
        corePool =
                newScheduledPool(
                        "core",
                        CORE_POOL_SIZE,
                        CORE_THREAD_PRIORITY);

        // Mediation pool: 1 luồng
        mediationPool = newScheduledPool("mediation", MEDIATION_CORE_SIZE, MEDIATION_PRIORITY);

        // Network pool: 2 luồng core, tối đa 4, cho các yêu cầu mạng
        networkPool =
                newThreadPool(
                        "network",
                        NETWORK_CORE_SIZE,
                        NETWORK_MAX_SIZE,
                        NETWORK_QUEUE_SIZE,
                        NETWORK_KEEP_ALIVE_SECONDS,
                        NETWORK_PRIORITY);

        // IO pool: 2 luồng core, tối đa 4, cho các tác vụ cần xử lý IO
        ioPool =
                newThreadPool(
                        "io",
                        IO_CORE_SIZE,
                        IO_MAX_SIZE,
                        IO_QUEUE_SIZE,
                        IO_KEEP_ALIVE_SECONDS,
                        IO_PRIORITY);

        // Tracking pool: 1 luồng với hàng đợi không bị giới hạn để xử lý tracking
        trackingPool =
                newUnboundedPool(
                        "tracking",
                        TRACKING_CORE_SIZE,
                        TRACKING_MAX_SIZE,
                        TRACKING_KEEP_ALIVE_SECONDS,
                        TRACKING_PRIORITY);

        schedulerPool =
                newScheduledPool("scheduler", SCHEDULER_CORE_SIZE, SCHEDULER_PRIORITY);

        // Adapter pool: 1 luồng cho các tác vụ adapter
        adapterPool =
                Executors.newSingleThreadScheduledExecutor(
                        new NamedThreadFactory("adapter", Thread.NORM_PRIORITY));
    }

    // ═══════════════════════════════════════════════════════════
    //  Helpers khởi tạo pool
    // ═══════════════════════════════════════════════════════════

    /**
     * Helper để tạo ScheduledThreadPoolExecutor với NamedThreadFactory. Luôn bật
     * setRemoveOnCancelPolicy(true) để ngăn rò rỉ bộ nhớ.
     */
    public final ScheduledThreadPoolExecutor newScheduledPool(String name, int coreSize, int priority) {
        // A core size below 1 is raised to 1. A scheduled pool never grows past its core size.
        ScheduledThreadPoolExecutor pool =
                new ScheduledThreadPoolExecutor(
                        Math.max(1, coreSize), new NamedThreadFactory(name, clampPriority(priority)));
        // Without this policy, a cancelled delayed task stays in the work queue until its delay
        // expires.
        pool.setRemoveOnCancelPolicy(true);
        return pool;
    }

    /** Helper để tạo ThreadPoolExecutor với NamedThreadFactory và RejectedTaskHandler. */
    public final ThreadPoolExecutor newThreadPool(
            String name,
            int coreSize,
            int maxSize,
            int queueSize,
            long keepAliveSeconds,
            int priority) {
        // Max is forced to at least core, because ThreadPoolExecutor throws
        // IllegalArgumentException otherwise. Extra threads beyond core start only when the
        // bounded queue is full. For network (2 core, 100 queue, 4 max), threads 3 and 4 start
        // once 100 tasks are waiting, and further submissions go to RejectedTaskHandler.
        return new ThreadPoolExecutor(
                Math.max(1, coreSize),
                Math.max(Math.max(1, coreSize), maxSize),
                Math.max(0L, keepAliveSeconds),
                TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(Math.max(1, queueSize)),
                new NamedThreadFactory(name, clampPriority(priority)),
                new RejectedTaskHandler(name));
    }

    /**
     * Helper để tạo ThreadPoolExecutor với unbounded queue.
     * Tracking pool sử dụng queue này.
     */
    public final ThreadPoolExecutor newUnboundedPool(
            String name,
            int coreSize,
            int maxSize,
            long keepAliveSeconds,
            int priority) {
        // The queue is unbounded, so offers never fail and the pool never grows past its core
        // size. maxSize has no practical effect here.
        return new ThreadPoolExecutor(
                Math.max(1, coreSize),
                Math.max(Math.max(1, coreSize), maxSize),
                Math.max(0L, keepAliveSeconds),
                TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(),
                new NamedThreadFactory(name, clampPriority(priority)));
    }

    // ═══════════════════════════════════════════════════════════
    //  Reconfiguration thread pool theo config
    // ═══════════════════════════════════════════════════════════

    /**
     * Áp dụng cấu hình luồng đầy đủ từ ThreadConfig. Mỗi pool được cấu hình riêng với config
     * riêng biệt. Áp dụng giới hạn cứng: {@code corePoolSize ∈ [1, MAX_CORE_SIZE]},
     * {@code maxPoolSize = [core, MAX_POOL_SIZE]}, {@code queueSize ≤ MAX_QUEUE_LIMIT}, và {@code
     * keepAlive ≤ MAX_KEEP_ALIVE_SECONDS}.
     *
     * @param config ThreadConfig, hoặc null (không thay đổi gì)
     */
    public synchronized void applyConfig(ThreadConfig config) {
        // A null config changes nothing. Each configure step also skips its own null sub-config.
        if (config == null) return;

        // Core pool
        configureCore(config.getCoreConfig());

        // Mediation pool: điều phối SDK
        configureMediation(config.getMediationConfig());

        // Cấu hình network pool
        configureNetwork(config.getNetworkConfig());

        // Cấu hình IO pool
        configureIo(config.getIoConfig());

        // Cấu hình tracking pool
        configureTracking(config.getTrackingConfig());

        // Cấu hình scheduler pool
        configureScheduler(config.getSchedulerConfig());
    }

    public final void configureCore(PoolConfig pool) {
        applySchedulerConfig(corePool, pool, "core", CORE_THREAD_PRIORITY);
    }

    public final void configureMediation(PoolConfig pool) {
        applySchedulerConfig(mediationPool, pool, "mediation", MEDIATION_PRIORITY);
    }

    public final void configureNetwork(PoolConfig pool) {
        // A non-positive core size voids the whole network config, including the queue size.
        if (pool == null || pool.getCoreSize() <= 0) return;

        // Xử lý queue resize riêng cho ThreadPoolExecutor
        int newQueueSize = pool.getQueueSize() > 0 ? Math.min(MAX_QUEUE_LIMIT, pool.getQueueSize()) : 0;
        // A changed capacity means building a new pool. The return skips applyPoolConfig because
        // replacePool already used the same config values.
        if (newQueueSize > 0 && newQueueSize != getQueueCapacity(networkPool)) {
            ThreadPoolExecutor old = networkPool;
            // Thay thế pool để thay đổi queue size vì BlockingQueue không cho phép đổi capacity lúc runtime
            networkPool =
                    replacePool(
                            old,
                            "network",
                            pool,
                            NETWORK_MAX_SIZE,
                            NETWORK_KEEP_ALIVE_SECONDS,
                            newQueueSize,
                            NETWORK_PRIORITY);
            // Called after the field points at the replacement, so new submissions go to the new
            // pool. shutdown lets tasks already running on the old pool finish; its queue was
            // already drained.
            old.shutdown();
            return;
        }

        // Áp dụng các cấu hình khác (core size, max size, keepAlive, priority)
        applyPoolConfig(
                networkPool, pool, NETWORK_MAX_SIZE, NETWORK_KEEP_ALIVE_SECONDS, "network", NETWORK_PRIORITY);
    }

    public final void configureIo(PoolConfig pool) {
        if (pool == null || pool.getCoreSize() <= 0) return;

        int newQueueSize = pool.getQueueSize() > 0 ? Math.min(MAX_QUEUE_LIMIT, pool.getQueueSize()) : 0;
        // Same rule as for the network pool: a different queue capacity forces replacement.
        if (newQueueSize > 0 && newQueueSize != getQueueCapacity(ioPool)) {
            ThreadPoolExecutor old = ioPool;
            ioPool =
                    replacePool(
                            old,
                            "io",
                            pool,
                            IO_MAX_SIZE,
                            IO_KEEP_ALIVE_SECONDS,
                            newQueueSize,
                            IO_PRIORITY);
            old.shutdown();
            return;
        }

        applyPoolConfig(ioPool, pool, IO_MAX_SIZE, IO_KEEP_ALIVE_SECONDS, "io", IO_PRIORITY);
    }

    public final void configureTracking(PoolConfig pool) {
        // Only sizes and priority are applied here. Queue size and keep-alive in the config are
        // ignored for tracking.
        applyPoolSizes(trackingPool, pool, TRACKING_MAX_SIZE, "tracking", TRACKING_PRIORITY);
    }

    public final void configureScheduler(PoolConfig pool) {
        // For scheduled pools only core size and priority apply, because their maximum is fixed by
        // ScheduledThreadPoolExecutor.
        applySchedulerConfig(schedulerPool, pool, "scheduler", SCHEDULER_PRIORITY);
    }

    // ═══════════════════════════════════════════════════════════
    //  Helpers cấu hình pool
    // ═══════════════════════════════════════════════════════════

    /** Cấu hình đầy đủ tất cả các thông số (size, timeout, priority). */
    public final void applyPoolConfig(
            ThreadPoolExecutor pool,
            PoolConfig cfg,
            int defaultMax,
            long defaultKeepAlive,
            String name,
            int defaultPriority) {
        if (cfg == null || cfg.getCoreSize() <= 0) return;

        // Áp dụng hard limits cho core/max size
        int core = Math.min(MAX_CORE_SIZE, Math.max(1, cfg.getCoreSize()));
        int max =
                Math.max(
                        core,
                        cfg.getMaxSize() > 0 ? Math.min(MAX_POOL_SIZE, cfg.getMaxSize()) : Math.max(defaultMax, core));
        // A non-positive keep-alive uses the default, and values above 300 are capped. For
        // example, 1000 becomes 300.
        long keepAlive =
                cfg.getKeepAliveSeconds() > 0 ? Math.min(MAX_KEEP_ALIVE_SECONDS, cfg.getKeepAliveSeconds()) : defaultKeepAlive;

        // Sắp xếp thứ tự core/max để tránh IllegalArgumentException
        if (max >= pool.getMaximumPoolSize()) {
            pool.setMaximumPoolSize(max);
            pool.setCorePoolSize(core);
        } else {
            pool.setCorePoolSize(core);
            pool.setMaximumPoolSize(max);
        }
        pool.setKeepAliveTime(Math.max(0, keepAlive), TimeUnit.SECONDS);

        // Cập nhật thread priority — sử dụng priority từ config nếu có, nếu không sử dụng
        // mặc định của pool
        int newPriority = cfg.getPriority() > 0 ? cfg.getPriority() : defaultPriority;
        // The new factory affects only threads created from now on. Existing threads keep their
        // old name and priority.
        pool.setThreadFactory(new NamedThreadFactory(name, clampPriority(newPriority)));
    }

    /** Cấu hình cho các pool dạng kích thước (chỉ cập nhật kích thước và thread factory). */
    public final void applyPoolSizes(
            ThreadPoolExecutor pool,
            PoolConfig cfg,
            int defaultMax,
            String name,
            int defaultPriority) {
        if (cfg == null || cfg.getCoreSize() <= 0) return;

        int core = Math.min(MAX_CORE_SIZE, Math.max(1, cfg.getCoreSize()));
        int max =
                Math.max(
                        core,
                        cfg.getMaxSize() > 0 ? Math.min(MAX_POOL_SIZE, cfg.getMaxSize()) : Math.max(defaultMax, core));

        // Same ordering rule as applyPoolConfig, to avoid IllegalArgumentException.
        if (max >= pool.getMaximumPoolSize()) {
            pool.setMaximumPoolSize(max);
            pool.setCorePoolSize(core);
        } else {
            pool.setCorePoolSize(core);
            pool.setMaximumPoolSize(max);
        }

        int newPriority = cfg.getPriority() > 0 ? cfg.getPriority() : defaultPriority;
        pool.setThreadFactory(new NamedThreadFactory(name, clampPriority(newPriority)));
    }

    /** Cấu hình scheduled pool core size và thread factory (thread pool dạng lịch biểu). */
    public final void applySchedulerConfig(
            ScheduledThreadPoolExecutor pool,
            PoolConfig cfg,
            String name,
            int defaultPriority) {
        if (cfg == null || cfg.getCoreSize() <= 0) return;
        int core = Math.min(MAX_CORE_SIZE, Math.max(1, cfg.getCoreSize()));
        // For a ScheduledThreadPoolExecutor, the core size is the number of worker threads.
        pool.setCorePoolSize(core);

        int newPriority = cfg.getPriority() > 0 ? cfg.getPriority() : defaultPriority;
        pool.setThreadFactory(new NamedThreadFactory(name, clampPriority(newPriority)));
    }

    /**
     * Thay thế thread pool hiện tại bằng một pool mới với cấu hình đã cập nhật. Sử dụng khi cần
     * thay đổi kích thước queue (không thể thay đổi queue capacity lúc runtime đối với
     * ThreadPoolExecutor).
     */
    public final ThreadPoolExecutor replacePool(
            ThreadPoolExecutor old,
            String name,
            PoolConfig cfg,
            int defaultMax,
            long defaultKeepAlive,
            int queueSize,
            int defaultPriority) {
        // Callers check cfg for null and for a positive core size before calling, so cfg is not
        // re-checked here.
        int core = Math.min(MAX_CORE_SIZE, Math.max(1, cfg.getCoreSize()));
        int max = Math.max(core, cfg.getMaxSize() > 0 ? Math.min(MAX_POOL_SIZE, cfg.getMaxSize()) : defaultMax);
        long keepAlive =
                cfg.getKeepAliveSeconds() > 0 ? Math.min(MAX_KEEP_ALIVE_SECONDS, cfg.getKeepAliveSeconds()) : defaultKeepAlive;
        int priority = cfg.getPriority() > 0 ? cfg.getPriority() : defaultPriority;

        ThreadPoolExecutor replacement =
                newThreadPool(name, core, max, queueSize, keepAlive, priority);
        // Drain pending tasks from old to new to avoid silent loss
        ArrayList<Runnable> drained = new ArrayList<>();
        // Only tasks still queued move over; tasks already running stay on the old pool. While
        // none finish, the replacement accepts roughly max plus queueSize tasks. With max 4 and
        // queue 50, about 54 of 100 drained tasks fit, and the rest go to the replacement's
        // RejectedTaskHandler.
        old.getQueue().drainTo(drained);
        for (Runnable task : drained) {
            try {
                // Exceptions from execute are swallowed, so a task that fails here is not retried.
                replacement.execute(task);
            } catch (Throwable ignored) {
            }
        }
        return replacement;
    }

    /**
     * Giới hạn priority vào phạm vi hợp lệ của java.lang.Thread (MIN_PRIORITY=1 đến
     * MAX_PRIORITY=10). Fallback đến NORM_PRIORITY(5) nếu giá trị không hợp lệ.
     */
    public static int clampPriority(int priority) {
        // Out-of-range values fall back to the normal priority rather than to the nearest bound.
        // Both 0 and 11 become 5.
        if (priority < Thread.MIN_PRIORITY || priority > Thread.MAX_PRIORITY) {
            return Thread.NORM_PRIORITY;
        }
        return priority;
    }

    /**
     * Lấy tổng capacity của ThreadPool queue. Sử dụng remainingCapacity + currentSize để
     * tính tổng capacity (hoạt động cho cả bounded/unbounded queue).
     *
     * @param pool thread pool để kiểm tra queue capacity
     * @return queue capacity = pending tasks + remaining slots
     */
    public final int getQueueCapacity(ThreadPoolExecutor pool) {
        // The sum is meaningful for bounded queues: 30 queued plus 70 remaining gives 100. An
        // unbounded LinkedBlockingQueue reports Integer.MAX_VALUE remaining, so the int sum
        // overflows to a negative value once any task is queued.
        int remaining = pool.getQueue().remainingCapacity();
        return pool.getQueue().size() + remaining;
    }

    /**
     * Kiểm tra tên thread hiện tại để xem có bắt đầu bằng prefix nhất định không. Wrapper
     * tiện lợi tách khép pool checks khỏi tên thread thô.
     *
     * @param prefix prefix thread cần kiểm tra
     * @return đúng nếu tên thread hiện tại bắt đầu bằng prefix
     */
    public final boolean isThreadPrefixed(String prefix) {
        String name = Thread.currentThread().getName();
        return name.startsWith(prefix);
    }

    /** Hook xử lý lỗi; hiện không làm gì. */
    public final void onError(String message, Throwable error) {}

    /**
     * Shutdown các thread pools (trừ adapterPool) một cách nhẹ nhàng.
     */
    public void shutdownAll() {
        try {
            // If one shutdown throws, the pools after it in this list stay running. After
            // shutdown, execute* calls drop tasks silently and schedule* calls return null.
            corePool.shutdown();
            mediationPool.shutdown();
            networkPool.shutdown();
            ioPool.shutdown();
            trackingPool.shutdown();
            schedulerPool.shutdown();
        } catch (Throwable ignored) {
        }
    }

    public final void dumpStats() {
        try {
            // 1) Lấy root ThreadGroup
            ThreadGroup root = Thread.currentThread().getThreadGroup();
            // Walks up to the root group so activeCount estimates threads across the whole
            // process, not just the caller's group.
            while (root.getParent() != null) {
                root = root.getParent();
            }

            StringBuilder sb = new StringBuilder();

            // Header
            sb.append("Threads: ").append(root.activeCount()).append('\n');
            sb.append(
                            String.format(
                                    "%-12s %4s %4s %5s %6s %4s",
                                    "Pool", "Core", "Max", "Queue", "Active", "Pri"))
                    .append('\n');
            sb.append("-----------------------------------------------").append('\n');

            // Dòng cho từng pool (là ThreadPoolExecutor)
            appendPoolStats(sb, "core", corePool);
            // Scheduled pools are ThreadPoolExecutors too, so they share the same row format.
            appendPoolStats(sb, "mediation", mediationPool);
            appendPoolStats(sb, "network", networkPool);
            appendPoolStats(sb, "io", ioPool);
            appendPoolStats(sb, "tracking", trackingPool);
            appendPoolStats(sb, "scheduler", schedulerPool);

            Log.w(NAME_TAG, sb.toString());
        } catch (Throwable ignored) {
            // không để Throwable ném ra ngoài
        }
    }

    private static final String NAME_TAG = "velvatra_ThreadPool";

    /** Ghi một dòng thống kê cho một pool (là ThreadPoolExecutor). */
    public static void appendPoolStats(StringBuilder sb, String name, ThreadPoolExecutor pool) {
        int max = pool.getMaximumPoolSize();
        // A ScheduledThreadPoolExecutor reports Integer.MAX_VALUE as its maximum, which is printed
        // as INF.
        String maxStr = (max == Integer.MAX_VALUE) ? "INF" : String.valueOf(max);

        sb.append(
                        String.format(
                                "%-12s %4d %4s %5d %6d %4d",
                                name,
                                pool.getCorePoolSize(),
                                maxStr,
                                pool.getQueue().size(),
                                pool.getActiveCount(),
                                getFactoryPriority(pool)))
                .append('\n');
    }

    /**
     * Returns -1 when the pool is null, has no factory, or uses a factory other than
     * NamedThreadFactory.
     */
    public static int getFactoryPriority(ThreadPoolExecutor p) {
        if (p != null && p.getThreadFactory() != null) {
            if (p.getThreadFactory() instanceof NamedThreadFactory) {
                return ((NamedThreadFactory) p.getThreadFactory()).getPriority();
            }
        }
        return -1;
    }

    public void executeCore(Runnable task) {
        if (task != null) {
            try {
                // Rejected tasks are dropped without notice; the same applies to the other
                // execute* methods below.
                corePool.execute(task);
            } catch (Throwable ignored) {
            }
        }
    }

    public void executeMediation(Runnable task) {
        if (task != null) {
            try {
                mediationPool.execute(task);
            } catch (Throwable ignored) {
            }
        }
    }

    public void executeNetwork(Runnable task) {
        if (task != null) {
            try {
                networkPool.execute(task);
            } catch (Throwable ignored) {
            }
        }
    }

    public void executeIo(Runnable task) {
        if (task != null) {
            try {
                ioPool.execute(task);
            } catch (Throwable ignored) {
            }
        }
    }

    public void executeTracking(Runnable task) {
        if (task != null) {
            try {
                trackingPool.execute(task);
            } catch (Throwable ignored) {
            }
        }
    }

    /** Chạy inline nếu không ở main thread; nếu đang ở main thread thì đưa vào ioPool. */
    public void executeIoOrMain(Runnable task) {
        if (task == null) return;
        // Off the main thread the task runs inline on the caller's thread, and its exceptions
        // reach the caller. Only main-thread callers are moved to ioPool.
        if (!isMainThread()) {
            task.run();
        } else {
            try {
                ioPool.execute(task);
            } catch (Throwable ignored) {
            }
        }
    }

    public ScheduledFuture<?> scheduleAdapter(Runnable command, long delay) {
        // Unlike the other schedule methods, this has no null check and no catch. A null command
        // or a rejection throws to the caller.
        return adapterPool.schedule(command, delay, TimeUnit.MILLISECONDS);
    }
}
