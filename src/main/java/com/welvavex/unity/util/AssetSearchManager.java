/*
 * Runs map asset searches one at a time on a single background thread, keeping at most the newest
 * request waiting. queueSearch cancels and drops any waiting searches, enqueues the new one and
 * wakes the runner. The runner takes each search off the shared queue, runs its task synchronously
 * and passes the result to the callback on the runner thread.
 */
package com.welvavex.unity.util;

import com.welvavex.common.util.LogUtils;
import com.welvavex.unity.map.BaseMapAssetSearchAsyncTask;
import com.welvavex.unity.map.MapQueryTaskResult;

import java.util.LinkedList;
import java.util.Queue;

public class AssetSearchManager {



    /**
     * Pairs a task with its callback and a cancelled flag; the fluent setters let queueSearch
     * build one in a single expression.
     */
    public class AssetSearch {
        private AssetSearchCallback callback;
        private boolean cancelled;
        private BaseMapAssetSearchAsyncTask assetSearchAsyncTask;

        public AssetSearchCallback getAssetSearchCallback() {
            return callback;
        }

        public AssetSearch setAssetSearchCallback(AssetSearchCallback assetSearchCallback) {
            this.callback = assetSearchCallback;
            return this;
        }

        public BaseMapAssetSearchAsyncTask getAssetSearchAsyncTask() {
            return assetSearchAsyncTask;
        }

        public AssetSearch setAssetSearchAsyncTask(BaseMapAssetSearchAsyncTask assetSearchAsyncTask) {
            this.assetSearchAsyncTask = assetSearchAsyncTask;
            return this;

        }

        public boolean isCancelled() {
            return cancelled;
        }

        public AssetSearch setCancelled(boolean cancelled) {
            this.cancelled = cancelled;
            return this;
        }

    }

    public interface AssetSearchCallback {
        public void onSearchResult(MapQueryTaskResult result);
    }

    /**
     * Shared by callers and the runner thread; every access goes through a synchronized block on
     * this object, which is also the wait/notify monitor.
     */
    private final Queue<AssetSearch> queue = new LinkedList<AssetSearch>();

    private final Thread runner = new Thread() {

        @Override
        public void run() {
            searchLoop();
        }

    };

    /**
     * Private because the single instance is created in the static field at the end, so the runner
     * thread starts when the class is first initialized.
     */
    private AssetSearchManager() {
        runner.start();
    }

    public static AssetSearchManager getInstance() {
        return instance;
    }



    /**
     * Only searches still in the queue are marked cancelled; one the runner has already polled is
     * not, so its callback can still fire after a newer search is queued.
     */
    public void queueSearch(BaseMapAssetSearchAsyncTask assetSearchAsyncTask, AssetSearchCallback assetSearchCallback) {
        synchronized (queue) {
            for (AssetSearch as : queue) {
                as.setCancelled(true);
            }
            queue.clear();
            queue.add(new AssetSearch().setAssetSearchAsyncTask(assetSearchAsyncTask).setAssetSearchCallback(assetSearchCallback));
            queue.notify();
        }
    }

    private void searchLoop() {
        while (true) {
            AssetSearch search;
            synchronized (queue) {
                // Loops because wait can return while the queue is still empty; an interrupt is
                // ignored and waiting resumes.
                while ((search = queue.poll()) == null) {
                    try {
                        queue.wait();
                    } catch (InterruptedException ie) {
                        // ignore it
                    }
                }
            }
            LogUtils.w("Asset Search starting: " + search.getAssetSearchAsyncTask().getSearchText());
            if (!search.cancelled) {
                search(search);
            }
        }
    }

    private void search(AssetSearch search) {
        // Blocks the runner until the task finishes; searches queued meanwhile wait and can be
        // replaced by newer ones.
        MapQueryTaskResult result = (MapQueryTaskResult)search.getAssetSearchAsyncTask().runSynchronously();
        if (!search.cancelled) {
            search.callback.onSearchResult(result);
        }
    }

    private static final AssetSearchManager instance = new AssetSearchManager();
}
