/*
 * Runs refresh tasks one at a time in submission order, and drops a new task whose non-empty key
 * matches the running task or one already waiting. Each TaskRunner is given a completion callback,
 * and calling it starts the next queued task; a runner that never calls it blocks every task
 * behind it. The queue and the running and current-task fields are guarded by locking on the
 * queue. The busy indicator is always updated through the main Handler and shows a "(count) label"
 * prefix merged with text from the DetailProvider.
 */
package com.miretor.navidrome;

import android.os.Handler;

import java.util.ArrayDeque;

final class RefreshTaskCoordinator {
    private final Handler main;
    private final BusyConsumer busyConsumer;
    private final DetailProvider detailProvider;
    private final ArrayDeque<RefreshTask> queue = new ArrayDeque<>();
    private boolean running;
    private String currentKey = "";
    private String currentLabel = "";

    RefreshTaskCoordinator(Handler main, BusyConsumer busyConsumer, DetailProvider detailProvider) {
        this.main = main;
        this.busyConsumer = busyConsumer;
        this.detailProvider = detailProvider;
    }

    /**
     * A null or blank key turns off deduplication for that task, and an empty label becomes
     * "Loading". Only the caller that changes running from false to true starts the chain, so
     * enqueuing from several threads at once never starts two tasks.
     */
    void enqueueRefreshTask(String key, String label, TaskRunner task) {
        if (task == null) return;
        String normalizedKey = key == null ? "" : key.trim();
        String displayLabel = label == null || label.isEmpty() ? "Loading" : label;
        boolean shouldStart;
        synchronized (queue) {
            if (!normalizedKey.isEmpty()) {
                if (normalizedKey.equals(currentKey)) {
                    AppLog.d("PangUI", "refreshTask dedupe running key=" + normalizedKey);
                    return;
                }
                for (RefreshTask queued : queue) {
                    if (normalizedKey.equals(queued.key)) {
                        AppLog.d("PangUI", "refreshTask dedupe queued key=" + normalizedKey);
                        return;
                    }
                }
            }
            queue.addLast(new RefreshTask(normalizedKey, displayLabel, task));
            shouldStart = !running;
            if (shouldStart) running = true;
        }
        updateIndicator();
        if (shouldStart) {
            runNext();
        }
    }

    String refreshTaskAwareText(String text) {
        return displayText(text);
    }

    void refreshIndicator() {
        updateIndicator();
    }

    String refreshTaskStatusText() {
        return statusText();
    }

    private void runNext() {
        RefreshTask task;
        synchronized (queue) {
            task = queue.pollFirst();
            if (task == null) {
                running = false;
                currentKey = "";
                currentLabel = "";
                updateIndicator();
                return;
            }
            currentKey = task.key == null ? "" : task.key;
            currentLabel = task.label;
        }
        updateIndicator();
        // The runner is called outside the lock; completeTask is its done callback.
        task.runner.run(this::completeTask);
    }

    private void completeTask() {
        synchronized (queue) {
            // Once the queue has drained and running is false, a late or repeated done call does
            // nothing.
            if (!running) return;
        }
        runNext();
    }

    private void updateIndicator() {
        main.post(() -> {
            String detail = displayText(detailProvider == null ? "" : detailProvider.get());
            if (detail.isEmpty()) {
                busyConsumer.setBusy(false, "");
            } else {
                busyConsumer.setBusy(true, detail);
            }
        });
    }

    private String statusText() {
        synchronized (queue) {
            // The count includes the running task. Example: two queued tasks while "Albums" runs
            // gives "(3) Albums".
            int pending = queue.size() + (running && !currentLabel.isEmpty() ? 1 : 0);
            if (pending <= 0 || currentLabel.isEmpty()) return "";
            return "(" + pending + ") " + currentLabel;
        }
    }

    /**
     * Merges the base text into the status prefix. With prefix "(3) Albums" and label "Albums":
     * base "Albums: 4/10" gives "(3) Albums: 4/10"; base "4/10" gives "(3) Albums · 4/10"; any
     * other base gives "(3) Albums: base". With no prefix, the base text is returned as it is,
     * with null turned into an empty string.
     */
    private String displayText(String baseText) {
        String prefix = statusText();
        if (prefix.isEmpty()) {
            return baseText == null ? "" : baseText;
        }
        String base = baseText == null ? "" : baseText.trim();
        if (base.isEmpty() || base.equals(prefix)) {
            return prefix;
        }
        String label;
        synchronized (queue) {
            label = currentLabel == null ? "" : currentLabel.trim();
        }
        if (!label.isEmpty() && base.startsWith(label)) {
            String detail = base.substring(label.length()).trim();
            if (detail.startsWith(":")) detail = detail.substring(1).trim();
            return detail.isEmpty() ? prefix : prefix + ": " + detail;
        }
        if (base.matches("\\d+/\\d+")) {
            return prefix + " · " + base;
        }
        return prefix + ": " + base;
    }

    private static final class RefreshTask {
        final String key;
        final String label;
        final TaskRunner runner;

        RefreshTask(String key, String label, TaskRunner runner) {
            this.key = key;
            this.label = label;
            this.runner = runner;
        }
    }

    interface TaskRunner {
        void run(Runnable done);
    }

    interface BusyConsumer {
        void setBusy(boolean visible, String text);
    }

    interface DetailProvider {
        String get();
    }
}
