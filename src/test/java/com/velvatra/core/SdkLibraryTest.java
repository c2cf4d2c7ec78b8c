/*
 * Robolectric tests for the core runtime: thread pools and their configuration, timers, managed
 * tasks, the HTTP download into the resource cache, and record ids. Each test starts from
 * TestSupport.resetSdk. Tests that shut pools down build their own ThreadManager so the shared
 * instance stays usable.
 */
package com.velvatra.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static testutil.TestSupport.await;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.velvatra.core.cache.CacheEntry;
import com.velvatra.core.cache.ResourceCache;
import com.velvatra.core.config.PoolConfig;
import com.velvatra.core.config.ThreadConfig;
import com.velvatra.core.internal.SdkCore;
import com.velvatra.core.net.HttpRequest;
import com.velvatra.core.record.TimedRecord;
import com.velvatra.core.thread.ManagedTask;
import com.velvatra.core.thread.TaskListener;
import com.velvatra.core.thread.ThreadManager;
import com.velvatra.core.timer.PausableTimer;
import com.velvatra.core.timer.TimeoutHandler;
import com.velvatra.core.timer.TimeoutHandlerImpl;
import com.velvatra.core.timer.TimerCallback;
import com.velvatra.core.util.HashUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

import testutil.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class SdkLibraryTest {

    private final ThreadManager threads = ThreadManager.getInstance();
    /**
     * Maps each recorded key to the name of the thread that ran it; it is concurrent because pools
     * write to it from many threads.
     */
    private final ConcurrentHashMap<String, String> ran = new ConcurrentHashMap<>();

    @Before
    public void setUp() {
        TestSupport.resetSdk();
    }

    private Runnable record(String key) {
        return () -> ran.put(key, Thread.currentThread().getName());
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void tasksRunOnTheirNamedPools() {
        // A private manager is used because shutdownAll at the end would otherwise stop the shared
        // pools for later tests.
        ThreadManager tm = new ThreadManager();
        tm.executeNetwork(record("network"));
        tm.executeIo(record("io"));
        tm.executeTracking(record("tracking"));
        tm.scheduleMediation(record("mediation"), 0);
        tm.postMain(record("main"));
        await(() -> ran.size() == 5);
        for (String pool : new String[]{"network", "io", "tracking", "mediation"}) {
            // Pool threads come from NamedThreadFactory, so their names start with velvatra-
            // followed by the pool name. postMain must run on the main looper's thread.
            assertTrue(ran.get(pool), ran.get(pool).startsWith("velvatra-" + pool + "-"));
        }
        assertEquals(Looper.getMainLooper().getThread().getName(), ran.get("main"));
        tm.shutdownAll();
    }

    @Test
    public void runTaskIsInlineOnTheAdapterThreadUnlessSerial() {
        List<String> order = new ArrayList<>();
        threads.runAdapter(() -> {
            // Called from the adapter thread with false, runTask runs inline at once, while
            // runAdapter queues behind the running task, giving the order inline, outer, queued.
            threads.runTask(() -> order.add("inline"), false);
            threads.runAdapter(() -> order.add("queued"));
            order.add("outer");
        });
        await(() -> order.size() == 3);
        assertEquals(List.of("inline", "outer", "queued"), order);

        // From the test thread, the same call hands the task to an adapter pool thread.
        threads.runTask(record("caller"), false);
        await(() -> ran.containsKey("caller"));
        assertTrue(ran.get("caller").startsWith("velvatra-adapter-"));
    }

    @Test
    public void applyConfigClampsAndReplacesQueues() throws Exception {
        ThreadManager tm = new ThreadManager();
        CountDownLatch release = new CountDownLatch(1);
        AtomicInteger done = new AtomicInteger();
        // Five tasks block on the latch. Three of them waiting in the queue means two network
        // threads are busy.
        for (int i = 0; i < 5; i++) {
            tm.executeNetwork(() -> {
                try {
                    release.await();
                } catch (InterruptedException ignored) {
                }
                done.incrementAndGet();
            });
        }
        ThreadPoolExecutor oldNetwork = tm.networkPool;
        assertEquals(3, oldNetwork.getQueue().size());

        // The oversized network values come out as core 10, max 20, keep-alive 300 s, queue 10 and
        // priority 7, in a new pool object. The tracking pool only gets core 3.
        tm.applyConfig(new ThreadConfig(null, null,
                new PoolConfig(50, 100, 10, 1000, 7), null,
                new PoolConfig(3, 0, 0, 0, 0), null));
        assertNotSame(oldNetwork, tm.networkPool);
        assertEquals(10, tm.getQueueCapacity(tm.networkPool));
        assertEquals(10, tm.networkPool.getCorePoolSize());
        assertEquals(20, tm.networkPool.getMaximumPoolSize());
        assertEquals(300, tm.networkPool.getKeepAliveTime(java.util.concurrent.TimeUnit.SECONDS));
        assertEquals(7, ThreadManager.getFactoryPriority(tm.networkPool));
        assertEquals(3, tm.trackingPool.getCorePoolSize());

        // Here max 2 is raised to the core size 4, and the -1 keep-alive falls back to 60 s.
        tm.applyConfig(new ThreadConfig(null, null, null, new PoolConfig(4, 2, 0, -1, 0), null, null));
        assertEquals(4, tm.ioPool.getCorePoolSize());
        assertEquals(4, tm.ioPool.getMaximumPoolSize());
        assertEquals(60, tm.ioPool.getKeepAliveTime(java.util.concurrent.TimeUnit.SECONDS));

        // All five tasks still finish after their pool was replaced.
        release.countDown();
        await(() -> done.get() == 5);
        tm.shutdownAll();
    }

    @Test
    public void schedulingRefusals() {
        // A zero period is refused with null. After shutdownAll, every schedule call returns null
        // instead of throwing.
        assertNull(threads.scheduleRepeating(record("never"), 0, 0));
        ThreadManager tm = new ThreadManager();
        tm.shutdownAll();
        assertNull(tm.scheduleScheduler(record("late"), 0));
        assertNull(tm.scheduleMediation(record("late"), 0));
        assertNull(tm.scheduleRepeating(record("late"), 0, 10));
    }

    @Test
    public void dumpStatsLogsEachPool() {
        threads.dumpStats();
        // dumpStats writes one entry under velvatra_ThreadPool, with one line per pool that starts
        // with the pool's name.
        String dump = TestSupport.logs("velvatra_ThreadPool").get(0);
        for (String pool : new String[]{"core", "mediation", "network", "io", "tracking", "scheduler"}) {
            assertTrue(dump, dump.contains("\n" + pool + " "));
        }
    }

    @Test
    public void timeoutHandlerPostsRestartsRemovesAndSends() {
        TimeoutHandler handler = TimeoutHandlerImpl.getInstance();
        AtomicInteger runs = new AtomicInteger();
        TimerCallback once = runs::incrementAndGet;
        // Posting the same callback again at 100 ms restarts its 150 ms delay. Nothing has run at
        // 200 ms, it runs once near 250 ms, and it never runs again.
        handler.postTimeOut(once, 150, false);
        sleep(100);
        handler.postTimeOut(once, 150, false);
        sleep(100);
        assertEquals(0, runs.get());
        await(() -> runs.get() == 1);
        sleep(200);
        assertEquals(1, runs.get());

        TimerCallback removed = runs::incrementAndGet;
        handler.postTimeOut(removed, 50, false);
        // Removed before its 50 ms delay elapses, the callback never runs.
        handler.removeTimeOut(removed);
        sleep(150);
        assertEquals(1, runs.get());

        // sendTimeOut runs its callback on the main looper thread.
        handler.sendTimeOut(() -> ran.put("sent", Thread.currentThread().getName()), 10);
        await(() -> ran.containsKey("sent"));
        assertEquals(Looper.getMainLooper().getThread().getName(), ran.get("sent"));
    }

    @Test
    public void pausableTimerPausesResumesAndStops() {
        PausableTimer timer = new PausableTimer(300, record("once"), false);
        timer.resume();
        sleep(100);
        // remainingMillis follows the shadowed clock. The exact 200 shows that only the 100 ms
        // advance counted, not the real sleep, so 300 − 100 = 200.
        ShadowSystemClock.advanceBy(Duration.ofMillis(100));
        timer.pause();
        assertEquals(200, timer.remainingMillis);
        sleep(400);
        assertFalse(ran.containsKey("once"));
        timer.resume();
        await(() -> ran.containsKey("once"));
        // With false, the one-shot timer fires on a scheduler thread after resuming. The
        // two-argument timer below fires on the main thread.
        assertTrue(ran.get("once").startsWith("velvatra-scheduler-"));

        PausableTimer repeating = new PausableTimer(10, record("repeating"));
        repeating.resume();
        await(() -> ran.containsKey("repeating"));
        assertEquals(Looper.getMainLooper().getThread().getName(), ran.get("repeating"));

        PausableTimer stopped = new PausableTimer(50, record("stopped"), false);
        stopped.resume();
        // After stop, resume no longer schedules anything.
        stopped.stop();
        stopped.resume();
        sleep(150);
        assertFalse(ran.containsKey("stopped"));
    }

    @Test
    public void managedTaskReportsAroundItsWork() {
        List<String> steps = new ArrayList<>();
        ManagedTask task = new ManagedTask() {
            @Override
            public void doWork() {
                steps.add("work on " + Thread.currentThread().getName());
            }
        };
        // The name given to the task is the thread's name while doWork runs, between the start and
        // end callbacks.
        task.setName("velvatra-test-task");
        task.setListener(new TaskListener() {
            public void onTaskStart(ManagedTask t) { steps.add("start"); }
            public void onTaskEnd(ManagedTask t) { steps.add("end"); }
        });
        threads.executeCore(task);
        await(() -> steps.size() == 3);
        assertEquals(List.of("start", "work on velvatra-test-task", "end"), steps);
    }

    @Test
    public void httpRequestSavesTheBodyOrReportsErrors() throws Exception {
        // HttpRequest needs an initialized SdkCore. The three URLs cover a 200 response, a 404 and
        // a refused connection on port 1.
        SdkCore.getInstance().init(RuntimeEnvironment.getApplication(), "app", "key");
        HttpServer server = TestSupport.serve("payload".getBytes(StandardCharsets.UTF_8));
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        ConcurrentHashMap<String, String> results = new ConcurrentHashMap<>();
        try {
            for (String url : new String[]{base + "/file", base + "/missing", "http://127.0.0.1:1/file"}) {
                HttpRequest request = new HttpRequest(new CacheEntry(url, "img"));
                request.setListener(new HttpRequest.HttpListener() {
                    public void onComplete(CacheEntry r) { results.put(r.url, "complete"); }
                    public void onError(CacheEntry r, String msg) { results.put(r.url, "error " + msg); }
                });
                request.start();
            }
            await(() -> results.size() == 3);
        } finally {
            server.stop(0);
        }
        assertEquals("complete", results.get(base + "/file"));
        // A downloaded body is stored under type img and named by the MD5 of its URL.
        File saved = ResourceCache.getInstance(RuntimeEnvironment.getApplication()).getFile("img", HashUtil.hash(base + "/file"));
        assertEquals("payload", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        assertEquals("error HTTP 404", results.get(base + "/missing"));
        assertTrue(results.get("http://127.0.0.1:1/file").startsWith("error java.net.ConnectException"));
    }

    @Test
    public void timedRecordContent() throws Exception {
        TimedRecord record = new TimedRecord();
        // A record's id is the hash of its createTime as a decimal string, and toJsonObject
        // answers null for content that is not JSON.
        assertEquals(HashUtil.hash(String.valueOf(record.createTime)), record.id);
        record.content = "{\"a\":1}";
        assertNotNull(record.toJsonObject());
        assertEquals(1, record.toJsonObject().getInt("a"));
        record.content = "not json";
        assertNull(record.toJsonObject());

        Set<String> ids = new HashSet<>();
        // A hundred records built back to back all get different ids, so createTime must differ
        // between them.
        for (int i = 0; i < 100; i++) ids.add(new TimedRecord().id);
        assertEquals(100, ids.size());
    }
}
