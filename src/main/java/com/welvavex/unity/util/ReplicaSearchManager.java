/*
 * Runs replica text searches one at a time on a single background thread that is started when the
 * class loads. Callers hand text and a callback to queueSearch, which empties the shared queue,
 * flags the removed searches as cancelled, adds the new search and wakes the worker. The worker
 * waits on the same queue monitor, takes one search at a time, runs it through Replica.findAny and
 * calls its callback unless the search has been flagged cancelled.
 */
package com.welvavex.unity.util;

import com.welvavex.common.util.LogUtils;
import com.welvavex.unity.data.FeatureListItem;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * This class receives requests to search Replica files using the desired search string. However, it only ever
 * allows one request to be executing, so newer searches simply replace older ones.
 */
public class ReplicaSearchManager {

    public class ReplicaSearch {
        private String text;
        private ReplicaSearchCallback callback;
        /**
         * Read by the worker after findAny returns; when set, the result is thrown away and the
         * callback is skipped.
         */
        private boolean cancelled;

        public String getText() {
            return text;
        }

        public ReplicaSearch setText(String text) {
            this.text = text;
            return this;
        }

        public ReplicaSearchCallback getCallback() {
            return callback;
        }

        public ReplicaSearch setCallback(ReplicaSearchCallback callback) {
            this.callback = callback;
            return this;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public ReplicaSearch setCancelled(boolean cancelled) {
            this.cancelled = cancelled;
            return this;
        }
    }

    /**
     * Holds the pending searches and also serves as the lock and wait/notify monitor that the
     * caller and the worker share.
     */
    private final Queue<ReplicaSearch> queue = new LinkedList<ReplicaSearch>();

    public interface ReplicaSearchCallback {
        void onSearchResult(List<FeatureListItem> featureList);
    }

    private final Thread runner = new Thread() {
        @Override
        public void run() {
            searchLoop();
        }
    };

    private ReplicaSearchManager() {
        // The worker thread is started once here, when the singleton below is made.
        runner.start();
    }

    private static final ReplicaSearchManager instance = new ReplicaSearchManager();

    public static ReplicaSearchManager getInstance() {
        return instance;
    }

    public void queueSearch(String text, ReplicaSearchCallback callback) {

        synchronized (queue) {

            // Cancel existing queue items
            for (ReplicaSearch replicaSearch : queue) {
                // Only searches still waiting in the queue are flagged; one the worker has already
                // taken is not in the queue and is left unchanged.
                replicaSearch.setCancelled(true);
            }

            // Clear the queue
            queue.clear();

            // Add the new search
            queue.add(new ReplicaSearch().setText(text).setCallback(callback));

            // Notify the queue
            queue.notify();

        }

    }

    private void searchLoop() {

        while (true) {

            ReplicaSearch item;

            synchronized (queue) {
                // Waiting inside a loop handles spurious wake-ups; an interrupt is caught and
                // ignored, and the loop goes back to waiting.
                while ((item = queue.poll()) == null) {
                    try {
                        queue.wait();
                    } catch (InterruptedException e) {
                    }
                }
            }

            LogUtils.w("Replica Search starting: " + item.text);

            // Runs outside the lock, so new searches can be queued while this one runs.
            search(item);
        }
    }

    private void search(ReplicaSearch item) {

        // Utilise the Replica Functionality to perform the search
        List<FeatureListItem> result = Replica.findAny(item);

        if (!item.cancelled) {
            // The callback runs on the worker thread, not on the thread that queued the search.
            item.callback.onSearchResult(result);
        }
    }

}
