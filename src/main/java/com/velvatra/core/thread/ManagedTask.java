package com.velvatra.core.thread;

/**
 * Lớp cơ sở cho tất cả các tác vụ được quản lý.
 *
 * <p>Cung cấp lifecycle callbacks thông qua {@link TaskListener} và mức ưu tiên của tác vụ.
 */
public abstract class ManagedTask implements Runnable {

    public static final int PRIORITY_LOW = 1;
    public static final int PRIORITY_MEDIUM = 2;
    public static final int PRIORITY_HIGH = 3;

    public TaskListener listener;
    public boolean enabled = true;
    public int priority = PRIORITY_LOW;

    /** Độ trễ của tác vụ. */
    public long delay = 0L;

    public String name = "velvatra_default_thread";

    public long getDelay() {
        return delay;
    }

    public void setDelay(long delay) {
        this.delay = delay;
    }

    public void setListener(TaskListener listener) {
        this.listener = listener;
    }

    /**
     * Hook mặc định rỗng; lớp con có thể override.
     *
     * @param event giá trị sự kiện
     */
    public void onEvent(String event) {}

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** Phương thức cần triển khai — logic chính của tác vụ. */
    public abstract void doWork();

    @Override
    public void run() {
        // The pool thread keeps this name after the task ends. Later tasks on that thread, and
        // thread-name prefix checks, see it until another task renames the thread.
        Thread.currentThread().setName(name);
        // The listener is read once into a local, so the null check and the call use the same
        // reference.
        TaskListener startListener = this.listener;
        if (startListener != null) startListener.onTaskStart(this);
        // If doWork throws, onTaskEnd is never called.
        doWork();
        // The listener is read again, so one set during doWork receives onTaskEnd without having
        // received onTaskStart.
        TaskListener endListener = this.listener;
        if (endListener != null) endListener.onTaskEnd(this);
    }
}
