/*
 * Runs a WorkManager job that uploads every file found in a directory to a server while showing a
 * foreground notification with the number of pending uploads. doWork checks the input data, builds
 * a PartFileUploader for the directory and URL, and starts a one-second Timer that refreshes the
 * notification count. It then calls the uploader's start repeatedly until a pass fails or no files
 * remain. The helper, uploader and timer are fields shared by the timer thread, onStopped and
 * StopAll. StopAll stops the uploader, cancels the notification and ends the timer; it runs in
 * doWork's finally block and again when the work is stopped.
 */
package com.cynotia.backgrounduploader.uploaders;

import android.app.Notification;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.ForegroundInfo;
import androidx.work.Worker;
import androidx.work.WorkerParameters;
import androidx.work.impl.utils.futures.SettableFuture;

import com.cynotia.backgrounduploader.uploaders.internal.NotificationHelper;
import com.cynotia.backgrounduploader.uploaders.internal.PartFileUploader;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.Timer;
import java.util.TimerTask;

public class UploadWorker extends Worker {
    /**
     * Created lazily by whichever of the two foreground-info methods or doWork runs first, so all
     * of them reuse one helper.
     */
    NotificationHelper NotificationHelper;
    PartFileUploader Uploader;
    Timer Timer;

    /**
     * Set only at the start of doWork to the first dash-separated group of the work id in
     * brackets; log lines written before that print "null".
     */
    String WorkerName;

    public UploadWorker(@NonNull Context ctx, @NonNull WorkerParameters params) {
        super(ctx, params);
    }

    @NonNull
    public ForegroundInfo getForegroundInfo() {
        Log.i("UploadWorker.getForegroundInfo", WorkerName + " START getForegroundInfo");
        // -1 marks a missing icon id, which doWork rejects as invalid input.
        int iconId = this.getInputData().getInt("iconId", -1);
        String appCode = this.getInputData().getString("appCode");
        String title = this.getInputData().getString("title");

        if (NotificationHelper == null) {
            NotificationHelper = new NotificationHelper(this.getApplicationContext(), appCode);
        }

        Notification notification = NotificationHelper.showOrUpdateNotification(
                this.getApplicationContext(),
                iconId,
                title,
                "");

        // The body text is empty here; once doWork is running, its timer fills in the pending
        // count.
        ForegroundInfo newForegroundInfo = new ForegroundInfo(
                NotificationHelper.NOTIFICATION_ID,
                notification
        );

        Log.i("UploadWorker.getForegroundInfo", WorkerName + " END getForegroundInfo");
        return newForegroundInfo;
    }

    @NonNull
    @Override
    public ListenableFuture<ForegroundInfo> getForegroundInfoAsync() {
        Log.i("UploadWorker.getForegroundInfoAsync", WorkerName + " START getForegroundInfoAsync");
        int iconId = this.getInputData().getInt("iconId", -1);
        String appCode = this.getInputData().getString("appCode");
        String title = this.getInputData().getString("title");

        if (NotificationHelper == null) {
            NotificationHelper = new NotificationHelper(this.getApplicationContext(), appCode);
        }

        // Carries the same notification as getForegroundInfo, returned as a future that is already
        // complete so the caller never waits.
        SettableFuture<ForegroundInfo> future = SettableFuture.create();

        Notification notification = NotificationHelper.showOrUpdateNotification(
                this.getApplicationContext(),
                iconId,
                title,
                "");

        ForegroundInfo newForegroundInfo = new ForegroundInfo(
                NotificationHelper.NOTIFICATION_ID,
                notification
        );

        future.set(newForegroundInfo);
        Log.i("UploadWorker.getForegroundInfoAsync", WorkerName + " END getForegroundInfoAsync");
        return future;
    }

    @NonNull
    @Override
    public Result doWork() {
        Result result;

        try {
            this.WorkerName = "[" + this.getId().toString().split("-")[0] + "]";
            Log.i("UploadWorker.DoWork", WorkerName + "!! Job Starting a !!");
            // Read the input data
            String uploadsDir = this.getInputData().getString("uploadsDir");
            String url = this.getInputData().getString("url");

            int iconId = this.getInputData().getInt("iconId", -1);
            String appCode = this.getInputData().getString("appCode");
            String title = this.getInputData().getString("title");
            String body = this.getInputData().getString("body");
            String bodySingular = this.getInputData().getString("bodySingular");

            // Every key is required: a missing value, or iconId left at its -1 default, fails the
            // work at once without retry, and the finally block still runs StopAll.
            if (uploadsDir == null
                    || url == null
                    || iconId == -1
                    || appCode == null
                    || title == null
                    || body == null
                    || bodySingular == null
            ) {
                Log.e("UploadWorker.DoWork", WorkerName + "Job failure - worker input arguments not valid!");
                result = Result.failure();
            } else {
                if (NotificationHelper == null) {
                    NotificationHelper = new NotificationHelper(this.getApplicationContext(), appCode);
                }

                // A new uploader is built for each run; false selects the Android logger.
                Uploader = new PartFileUploader(false, uploadsDir, url);

                Timer = new Timer();

                // Starts immediately and repeats every 1000 ms on the timer's own thread until
                // StopAll cancels it. Once WorkManager has marked the work stopped, the task calls
                // StopAll itself, which also sets the uploader's stop flag so the running pass
                // ends early.
                Timer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        if (isStopped()) {
                            StopAll();
                        } else {
                            // Counts distinct file groups still in the directory, so the figure
                            // falls as uploaded files are deleted.
                            int pendingUploadCount = Uploader.getPendingUploadCount();

                            // A count above 1 uses the plural body text, and 0 or 1 uses the
                            // singular, e.g. 3 gives "3 " followed by body.
                            NotificationHelper.showOrUpdateNotification(
                                    UploadWorker.this.getApplicationContext(),
                                    iconId,
                                    title,
                                    pendingUploadCount > 1
                                            ? pendingUploadCount + " " + body
                                            : pendingUploadCount + " " + bodySingular);
                        }
                    }
                }, 0, 1000);

                // Repeats passes while each one succeeds but files are still left in the
                // directory, such as files added during the previous pass.
                while (true) {
                    boolean completedAllParts = Uploader.start();

                    // A failed pass returns retry so WorkManager reschedules the job; a successful
                    // pass that leaves the directory empty returns success.
                    if (!completedAllParts || Uploader.getPendingUploadCount() <= 0) {
                        result = completedAllParts
                                ? Result.success()
                                : Result.retry();
                        break;
                    }
                }
            }

        } catch (Exception e) {
            Log.e("UploadWorker.DoWork", WorkerName + "Job failed with Exception", e);
            result = Result.failure();
        } finally {
            // Runs on every path, including invalid input and exceptions, so the timer is
            // cancelled and the notification removed before doWork returns.
            Log.i("UploadWorker.DoWork", WorkerName + "START - Finally block");
            StopAll();
            Log.i("UploadWorker.DoWork", WorkerName + "END - Finally block");
        }

        return result;
    }


    /**
     * Each step is null-checked because this can run from onStopped or the timer task before
     * doWork has created the uploader or timer. It may also run more than once per job. cancel
     * stops further timer runs, and purge clears the cancelled task from the timer's queue.
     */
    void StopAll() {
        Log.i("UploadWorker.StopAll", WorkerName + "START - StopAll");

        if (Uploader != null) {
            Uploader.Stop();
        }

        if (NotificationHelper != null) {
            NotificationHelper.cancelNotification(this.getApplicationContext());
        }

        if (Timer != null) {
            Timer.cancel();
            Timer.purge();
        }
        Log.i("UploadWorker.StopAll", WorkerName + "END - StopAll");
    }

    @Override
    public void onStopped() {
        // WorkManager calls this when the work is stopped; StopAll flags the uploader so its
        // threads stop before their next file.
        Log.i("UploadWorker.OnStopped", WorkerName + "START - onStopped");
        StopAll();
        super.onStopped();
        Log.i("UploadWorker.OnStopped", WorkerName + "END - onStopped");
    }
}
