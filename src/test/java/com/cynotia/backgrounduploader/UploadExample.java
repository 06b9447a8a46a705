/*
 * Runs UploadWorker once, end to end, against an upload URL and directory given as system
 * properties. WorkManager is set up for tests with a synchronous executor, so enqueueing runs the
 * worker before returning. It then prints the final work state and the files still in the
 * directory, and asserts nothing.
 */
package com.cynotia.backgrounduploader;

import android.content.Context;

import androidx.work.Configuration;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.cynotia.backgrounduploader.uploaders.UploadWorker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;

/**
 * Does the app's part: enqueues UploadWorker for the files of uploads.dir, to be sent to upload.url.
 * Run: mvn -B test -Dtest=UploadExample -Duploads.dir=DIR -Dupload.url=URL
 */
@RunWith(RobolectricTestRunner.class)
public class UploadExample {
    /**
     * Builds the worker's input. UploadWorkerTest reuses it, finds the notification by these icon,
     * channel and title values, and expects "N files left" or "1 file left" built from the two
     * body strings.
     */
    static Data input(String uploadsDir, String url) {
        return new Data.Builder()
                .putString("uploadsDir", uploadsDir)
                .putString("url", url)
                .putInt("iconId", android.R.drawable.stat_sys_upload)
                .putString("appCode", "uploads")
                .putString("title", "Uploading")
                .putString("body", "files left")
                .putString("bodySingular", "file left")
                .build();
    }

    @Test
    public void upload() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        WorkManagerTestInitHelper.initializeTestWorkManager(context,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        WorkManager workManager = WorkManager.getInstance(context);
        String uploadsDir = System.getProperty("uploads.dir");

        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(UploadWorker.class)
                .setInputData(input(uploadsDir, System.getProperty("upload.url")))
                .build();
        // Waiting on the enqueue result returns only after the synchronous executor has run the
        // worker, so the state read next is that run's outcome.
        workManager.enqueue(request).getResult().get();

        System.out.println("UploadWorker: " + workManager.getWorkInfoById(request.getId()).get().getState());
        // File.list returns null for a missing directory, which Arrays.toString prints as null.
        System.out.println("Left in " + uploadsDir + ": " + Arrays.toString(new File(uploadsDir).list()));
        WorkManagerTestInitHelper.closeWorkDatabase();
    }
}
