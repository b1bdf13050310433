/*
 * Drives a map animation through a sequence of timed frames shared by a set of MapLayers. start()
 * moves a stopped controller to preparing, which fetches layers and their frame dates on a
 * background AsyncTask and then switches at once to playing. When the fetch returns on the main
 * thread, buildFrames turns the product dates into evenly spaced frame dates, and
 * startLayerLoading has every layer load those frames on a single-thread executor while reporting
 * progress. Playback is a single Runnable that re-posts itself through the main-thread Handler,
 * moves progress (0–100) forward and tells the listener. The state field, the task fields and the
 * frames list are shared between these steps.
 */
package com.bradanor.velocityweather.Map;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.bradanor.velocityweather.Core.Products.ProductInstance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

class AnimationController {
    /**
     * Asked for the current layer list on a background thread each time frames are loaded.
     */
    private final AnimationSource provider;
    /**
     * One shared instance, so handler.removeCallbacks(advanceRunnable) cancels every pending
     * advance at once.
     */
    private final Runnable advanceRunnable;
    long frameIntervalMs = 100;
    long loopDelayMs = 1000;
    /**
     * Replaced by the provider's result inside fetchFrames on a background thread, and read on the
     * main thread by playback and loading.
     */
    List<MapLayer> layers = new ArrayList<>();
    /**
     * Non-null while a layer-loading task is outstanding; whether it is null decides if
     * onAnimationLoadingStart fires.
     */
    AsyncTask layerPrepareTask;
    final AnimationControllerListener listener;
    // States: 0 = playing, 1 = paused, 2 = stopped, 3 = preparing
    int state = 2;
    /**
     * Non-null while the frame fetch runs; advanceFrame and startLayerLoading wait until
     * applyFrames clears it.
     */
    private AsyncTask frameLoadTask;
    /**
     * Oldest to newest after buildFrames has run.
     */
    private List<ProductInstance> frames = new ArrayList<>();
    /**
     * Position within frames on a 0–100 scale, not a frame index.
     */
    private int progress = 0;
    /**
     * Set by buildFrames to the position of the frame date nearest the current time.
     */
    private int initialProgress = 0;
    /**
     * A Handler built with no Looper binds to the constructing thread's Looper, so the controller
     * must be created on a thread that has one.
     */
    private Handler handler = new Handler();
    /**
     * A single worker runs layer-loading tasks one at a time; startLayerLoading drops those still
     * queued.
     */
    private ThreadPoolExecutor loadExecutor = (ThreadPoolExecutor) Executors.newFixedThreadPool(1);


    AnimationController(@NonNull AnimationSource provider,
                        @Nullable AnimationControllerListener listener) {
        this.provider = provider;
        this.listener = listener;
        this.advanceRunnable = new Runnable() {
            @Override
            public void run() {
                advanceFrame();
            }
        };
    }

    @IntRange(from = 0)
    final int getFrameIndex() {
        // Maps progress onto an index. With 5 frames, progress 50 gives round(0.5 × 4) = 2. With
        // no frames the result is 0, and frames.get then throws IndexOutOfBoundsException.
        return Math.round((float) progress / 100 * (frames.size() - 1));
    }

    void showInitialFrame() {
        // Pausing first cancels pending advances, so playback cannot replace the frame shown here.
        pause();

        progress = initialProgress;
        ProductInstance frame = frames.get(getFrameIndex());
        showFrame(frame);
    }

    void seekToProgress(@IntRange(from = 0, to = 100) int progress) {
        pause();

        this.progress = progress;
        // The index comes from the progress just set, not from the earlier position.
        final int currentFrame = getFrameIndex();
        try {
            ProductInstance frame = frames.get(currentFrame);
            showFrame(frame);
        } catch (IndexOutOfBoundsException e) {
            Log.e("AnimationController", e.getMessage());
        }
    }

    void start() {
        // Stopped -> preparing, otherwise -> playing
        setState(state == 2 ? 3 : 0);
    }

    void stop() {
        // Stopping an already stopped controller fires no listener callbacks.
        if (state != 2) {
            setState(2);
        }
    }

    void pause() {
        // Only a playing animation pauses; the stopped and preparing states are left alone.
        if (state == 0) {
            setState(1);
        }
    }

    /**
     * Reloads frames without changing state, and does nothing when stopped.
     */
    void prepare() {
        if (state != 2) {
            listener.onAnimationPrepare(this);

            cancelAdvance();

            loadFrames();

            // cancelAdvance removed the pending advance, so playback has to be posted again here.
            if (state == 0) {
                scheduleAdvance();
            }
        }
    }

    int getState() {
        return state;
    }

    private void setState(int newState) {
        // Setting the current state again returns early, so no listener fires twice.
        if (newState == state) {
            return;
        }

        state = newState;
        switch (state) {
            case 3: // preparing
                listener.onAnimationPrepare(this);

                // This only starts the asynchronous fetch, so playing begins before any frames
                // exist; advanceFrame keeps re-posting itself until they arrive.
                loadFrames();

                // Immediately set state to PLAYING
                setState(0);
                break;
            case 0: // playing
                scheduleAdvance();

                listener.onAnimationStart(this);
                break;
            case 1: // paused
                cancelAdvance();

                listener.onAnimationPause(this);
                break;
            case 2: // stopped
                cancelAdvance();

                // Progress and frames are cleared so that a later start() rebuilds them from
                // scratch.
                progress = 0;
                frames.clear();
                for (MapLayer layer : layers) {
                    if (layer.isActive())
                        layer.reset();
                }

                // Reports position 0 stamped with the current time before announcing the stop.
                listener.onAnimationProgressChanged(this, new Date(), 0);
                listener.onAnimationStop(this);
                break;
        }
    }

    private void advanceFrame() {
        // While there is nothing to show, or a fetch is still running, the runnable re-posts
        // itself with no delay and checks again on the next handler turn.
        if (frames == null || frames.isEmpty() || layers == null || layers.isEmpty() || frameLoadTask != null) {
            handler.post(advanceRunnable);
            return;
        }

        int i = getFrameIndex();
        ProductInstance frame = frames.get(i);

        boolean showedAllLayers = true;
        for (MapLayer layer : layers) {
            // update() runs on every layer, including those that do not yet hold the frame.
            layer.update();

            // Other layers still show this frame, but the index does not advance, so the same
            // frame is tried again after frameIntervalMs.
            if (!layer.hasFrame(frame)) {
                showedAllLayers = false;
                continue;
            }

            layer.showFrame(frame);
        }

        if (showedAllLayers) {
            i++;

            // The listener receives progress as it was before this step.
            listener.onAnimationProgressChanged(this, frame.date, progress);
        }

        // After the last frame, progress wraps to 0 and the next pass waits loopDelayMs instead of
        // frameIntervalMs.
        if (i > frames.size() - 1) {
            progress = 0;
            handler.postDelayed(advanceRunnable, loopDelayMs);
        } else {
            // With 5 frames, moving to i = 3 gives round(300 / 4) = 75, and getFrameIndex maps 75
            // back to round(0.75 × 4) = 3.
            progress = Math.round((float) i * 100 / (frames.size() - 1));
            handler.postDelayed(advanceRunnable, frameIntervalMs);
        }
    }

    private void scheduleAdvance() {
        handler.post(advanceRunnable);
    }

    private void cancelAdvance() {
        handler.removeCallbacks(advanceRunnable);
    }

    /**
     * Unlike advanceFrame, this neither checks hasFrame nor calls update.
     */
    private void showFrame(ProductInstance frame) {
        for (MapLayer layer : layers) {
            layer.showFrame(frame);
        }

        listener.onAnimationProgressChanged(this, frame.date, progress);
    }

    private void loadFrames() {
        frames.clear();

        if (frameLoadTask != null) {
            frameLoadTask.cancel(true);
        }
        // A frame load still running would finish against the cleared list.
        if (layerPrepareTask != null) {
            layerPrepareTask.cancel(true);
        }

        // The fetch runs on the shared AsyncTask pool; onPostExecute hands the result to
        // applyFrames on the main thread.
        frameLoadTask = new AsyncTask<Object, Integer, List<ProductInstance>>() {

            @Override
            protected List<ProductInstance> doInBackground(Object... params) {
                return fetchFrames(params);
            }

            @Override
            protected void onPostExecute(List<ProductInstance> productInstances) {
                applyFrames(productInstances);
            }

            protected List<ProductInstance> fetchFrames(Object... params) {
                // Request animation data from source
                layers = provider.getAnimations(AnimationController.this);
                // The count equals the number of layers, so await returns only after every layer's
                // callback has run.
                final CountDownLatch latch = new CountDownLatch(layers.size());
                final List<ProductInstance> allFrames = new ArrayList<>();

                for (final MapLayer layer : layers) {
                    layer.load(new MapLayer.LoadCallback() {
                        @Override
                        public void onLoaded(MapLayer layer, List<ProductInstance> frames, Throwable exception) {

                            // Frames from inactive layers, or from loads that returned none, are
                            // left out; the exception argument is not read.
                            if (frames != null && layer.isActive()) {
                                allFrames.addAll(frames);
                            }

                            latch.countDown();
                        }
                    });
                }

                try {
                    latch.await();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // A cancelled fetch returns null rather than the partial list.
                return !isCancelled() ? allFrames : null;
            }

            protected void applyFrames(List<ProductInstance> products) {
                super.onPostExecute(products);

                // Clearing this first lets advanceFrame and startLayerLoading go ahead.
                frameLoadTask = null;

                // If we're stopped or got no products, stop and return
                if (state == 2 || products == null || products.size() <= 0) {
                    stop();
                    return;
                }

                // Used as the spacing of frames, in minutes.
                float maxFrameInterval = getMaxLayerScale();

                buildFrames(products, maxFrameInterval);

                // Final check for empty frames
                if (frames.isEmpty()) {
                    return;
                }

                startLayerLoading(frames);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private float getMaxLayerScale() {
        // Starting at 1 keeps the interval above zero, because roundToInterval and floorToInterval
        // take a remainder by it.
        float max = 1;

        for (MapLayer layer : layers) {
            // Static layers do not affect frame spacing.
            if (layer instanceof StaticLayer) {
                continue;
            }

            if (layer.isActive() && layer.getMaxScale() > max) {
                max = layer.getMaxScale();
            }
        }

        return max;
    }

    private void buildFrames(List<ProductInstance> products, float maxScale) {
        // Find animation range
        List<ProductInstance> results = new ArrayList<>();

        // Sort by oldest -> newest
        Collections.sort(products, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareByDate((ProductInstance) o1, (ProductInstance) o2);
            }

            public int compareByDate(ProductInstance a, ProductInstance b) {
                return a.date.compareTo(b.date);
            }
        });

        final Date oldest = products.get(0).date;
        final Date latest = products.get(products.size() - 1).date;
        // The cast truncates, so a scale of 7.5 puts the boundaries on 7 minutes while the loop
        // below still steps by 7.5.
        final int interval = (int) maxScale; // interval in minutes

        // Example with a 10-minute interval: 12:03 rounds to a start of 12:00 and 12:47 floors to
        // an end of 12:40. Both are measured on epoch milliseconds.
        final Date start = roundToInterval(oldest, interval);
        final Date end = floorToInterval(latest, interval);
        final Date now = new Date();
        long minDelta = Long.MAX_VALUE;
        int initialProgressIndicator = 0;
        int i = 0;

        // Iterate newest -> oldest and insert interval dates as is appropriate
        while (true) {
            // Continuing the example, the steps give 12:40, 12:30, 12:20, 12:10 and 12:00; the
            // next step, 11:50, is earlier than start and ends the loop.
            long offsetMillis = (long) ((float) i * maxScale * 60 * 1000);
            Date date = new Date(end.getTime() - offsetMillis);
            if (date.compareTo(start) < 0) {
                break;
            }

            // Records the newest-first index of the date closest to now.
            long delta = Math.abs(date.getTime() - now.getTime());
            if (delta < minDelta) {
                minDelta = delta;
                initialProgressIndicator = i;
            }

            results.add(new ProductInstance(date, date));
            i++;
        }

        // Add a single frame from the non-modulo'ed end date to the latest product if needed
        if (Math.abs(latest.getTime() - end.getTime()) > 60000) {
            // Pick oldest or latest depending on whether now is before the data
            long deltaToToday = oldest.getTime() - now.getTime();

            if (deltaToToday > 0) {
                // Now is before the data; add the oldest product, which becomes the first frame
                results.add(new ProductInstance(oldest, oldest));
            } else {
                // Otherwise add the latest product, which becomes the last frame
                results.add(0, new ProductInstance(latest, latest));
            }
        }

        // Turns the newest-first index into a 0–100 position counted from the oldest end. Index 1
        // of 5 results gives 100 − 100 / 4 = 75.
        initialProgress = (int) (100.0F - initialProgressIndicator * 100.0F / (results.size() - 1));

        // The results were built newest first; reversing them gives the oldest-first order that
        // playback expects.
        Collections.reverse(results);
        frames = results;
    }

    private Date roundToInterval(Date date, int intervalMinutes) {
        // For 10 minutes the quantum is 600000 ms. A remainder of 420000 is at least half of it,
        // so delta becomes −180000 and the time moves forward to the next boundary.
        final long quantum = intervalMinutes * 60 * 1000;
        long truncated = date.getTime();

        // Discard the delta to the closest interval date
        long delta = truncated % quantum;
        if (delta >= quantum / 2) {
            delta = (truncated % quantum) - quantum;
        }
        truncated -= delta;

        return new Date(truncated);
    }

    private Date floorToInterval(Date date, int intervalMinutes) {
        // Floor to the start of the interval
        long truncated = date.getTime();

        long deltaMillis = intervalMinutes * 60 * 1000;
        // Removes the remainder, so 12:47 with a 10-minute interval becomes 12:40.
        truncated -= truncated % deltaMillis;

        return new Date(truncated);
    }

    private void startLayerLoading(final List<ProductInstance> frames) {
        // Skips loading while frames are still being fetched or when there is nothing to load.
        if (frameLoadTask != null || frames == null || frames.isEmpty()) {
            return;
        }

        // Drops layer-loading tasks that are queued but not yet started; a running task is
        // cancelled just below.
        loadExecutor.getQueue().clear();

        // Cancel current prepare task and start a new one
        if (layerPrepareTask != null) {
            layerPrepareTask.cancel(true);
        } else {
            Log.d("prepareForAnimation", "Animation Loading Started");
            // Fire the 'first' loading event
            listener.onAnimationLoadingStart(this);
        }

        layerPrepareTask = new AsyncTask<Object, Integer, Void>() {
            // completedCount counts progress callbacks; totalCount adds up the values that
            // loadFrames returns.
            AtomicInteger completedCount = new AtomicInteger(0);
            AtomicInteger totalCount = new AtomicInteger(0);

            @Override
            protected Void doInBackground(Object... params) {
                return loadLayers(params);
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                finishLoading(aVoid);
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                reportProgress(values);
            }

            protected void finishLoading(Void aVoid) {
                super.onPostExecute(aVoid);

                // Clearing this lets the next startLayerLoading fire onAnimationLoadingStart
                // again.
                layerPrepareTask = null;

                Log.d("prepareForAnimation", "Animation Loading Finished");
                listener.onAnimationLoadingFinish(AnimationController.this);

                // If paused, show the current frame now that loading has finished
                if (state == 1) {
                    ProductInstance frame = frames.get(getFrameIndex());
                    showFrame(frame);
                }
            }

            protected Void loadLayers(Object... params) {
                // One release, made by whichever side first sees every layer posted and every
                // reported frame completed.
                final CountDownLatch latch = new CountDownLatch(1);
                // Counts the posted main-thread runnables that have not yet run.
                final AtomicInteger pendingLayers = new AtomicInteger(layers.size());

                // Start loading frames for all layers
                for (final MapLayer layer : layers) {
                    // A cancelled task releases the latch so that await below returns.
                    if (isCancelled()) {
                        latch.countDown();
                        continue;
                    }

                    // loadFrames is called on the main thread. Until every posted call has run,
                    // totalCount may be partial, so completion is only checked once all are added.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            totalCount.addAndGet(layer.loadFrames(frames, new MapLayer.ProgressCallback() {
                                @Override
                                public void onLayerProgress(MapLayer layer, int completedFrames, int totalFrames) {
                                    if (!isCancelled()) {
                                        // Report progress
                                        publishProgress(completedCount.incrementAndGet(), totalCount.get());

                                        // Release at the end of processing
                                        if (pendingLayers.get() == 0 && completedCount.get() >= totalCount.get()) {
                                            latch.countDown();
                                        }
                                    } else {
                                        latch.countDown();
                                    }
                                }
                            }));
                            // Re-checks after this layer's call returns, which covers layers whose
                            // callbacks had all run already, or that returned 0, before
                            // pendingLayers reached zero.
                            if (pendingLayers.decrementAndGet() == 0 && completedCount.get() >= totalCount.get()) {
                                latch.countDown();
                            }
                        }
                    });
                }

                try {
                    // Blocks the single loadExecutor thread, so a queued loading task cannot start
                    // until this one returns.
                    latch.await();
                } catch (InterruptedException e) {
                }

                return null;
            }

            protected void reportProgress(Integer... values) {
                super.onProgressUpdate(values);
                Log.d("prepareForAnimation", "Animation Loading Progress " + values[0] + "/" + values[1]);
                // Passes on the completed and total counts from publishProgress.
                listener.onAnimationLoadingProgressChanged(AnimationController.this, values[0], values[1]);
            }
        }.executeOnExecutor(loadExecutor);
    }


    public interface AnimationControllerListener {
        void onAnimationPrepare(AnimationController controller);

        void onAnimationStart(AnimationController controller);

        void onAnimationPause(AnimationController controller);

        void onAnimationStop(AnimationController controller);

        /**
         * Position is the 0–100 progress value; on stop the date is the current time and the
         * position is 0.
         */
        void onAnimationProgressChanged(AnimationController controller, Date frameDate, int position);

        void onAnimationLoadingStart(AnimationController controller);

        /**
         * Values come from completedCount and the running totalCount, so the total can still grow
         * while layers are being posted.
         */
        void onAnimationLoadingProgressChanged(AnimationController controller, int frameCount, int totalCount);

        void onAnimationLoadingFinish(AnimationController controller);
    }
}
