package com.lanrorex.antispy.utility.scanner;

import java.util.concurrent.atomic.AtomicBoolean;

import needle.Needle;
import needle.UiRelatedProgressTask;

/**
 * A progress task that tells its owner on the UI thread when it is canceled: needle never runs
 * thenDoUiRelatedWork for a canceled task.
 */
public abstract class UiRelatedCancelableProgressTask<Result, Progress> extends UiRelatedProgressTask<Result, Progress> {
    private final AtomicBoolean canceled = new AtomicBoolean(false);

    public abstract void forceUpdate();

    public abstract void onCancel();

    /**
     * Cancels once; onCancel is posted to the UI thread.
     */
    @Override
    public void cancel() {
        if (canceled.getAndSet(true)) return;
        super.cancel();
        Needle.onMainThread().execute(this::onCancel);
    }
}
