/*
 * Uploads every file in one directory to an HTTP endpoint as multipart POST requests and deletes
 * each file after a 200 response. start lists and sorts the directory, deals the paths round-robin
 * to two threads of a fresh pool, and returns true only if every thread's uploads succeeded. The
 * isStopped flag, set by Stop from another thread, is checked before each file so a pass can end
 * early. getPendingUploadCount reads the directory separately and groups files that share a name
 * before ".part".
 */
package com.cynotia.backgrounduploader.uploaders.internal;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PartFileUploader {
    /**
     * Chosen once in the constructor: the Android log for real runs, console output when
     * isForTesting is true.
     */
    Logger logger;
    /**
     * Never reset once Stop sets it, so later passes stop before uploading any file.
     */
    boolean isStopped;
    String directory;
    /**
     * Each file's name is appended directly to this base, so it must already end with any
     * separator the server expects.
     */
    String url;

    /**
     * Only written to the log at the start of each pass.
     */
    private static final String DLL_VERSION = "V5";

    public PartFileUploader(boolean isForTesting, String directory, String url) {
        logger = isForTesting
            ? new TestLogger()
            : new AndroidLogger();

        this.directory = directory;
        this.url = url;
    }

    public boolean start() {
        logger.i("UploadWorker_VersionCheck", "Starting DLL version: " + DLL_VERSION);

        List<String> allPartFilePaths = this.getNextUploadFilePaths();

        // A missing, unreadable or empty directory counts as success, which lets the worker
        // finish.
        if (allPartFilePaths == null || allPartFilePaths.isEmpty()) {
            logger.i("UploadWorker.start", "No part files in directory, exiting");
            return true;
        }

        // Paths are dealt round-robin, e.g. five sorted paths put indices 0, 2 and 4 on the first
        // thread and 1 and 3 on the second; each thread uploads its list one file at a time.
        int THREAD_COUNT = 2;
        List<List<String>> partitions = new ArrayList<>(THREAD_COUNT);
        for (int i = 0; i < THREAD_COUNT; i++) {
            partitions.add(new ArrayList<>());
        }

        for (int i = 0; i < allPartFilePaths.size(); i++) {
            partitions.get(i % THREAD_COUNT).add(allPartFilePaths.get(i));
        }

        ExecutorService executorService = Executors.newFixedThreadPool(THREAD_COUNT);
        List<CompletableFuture<Boolean>> futures = new ArrayList<>();

        for (int i = 0; i < THREAD_COUNT; i++) {
            final int partitionIndex = i;
            CompletableFuture<Boolean> future = CompletableFuture.supplyAsync(() -> {
                return uploadParts(partitions.get(partitionIndex));
            }, executorService);

            futures.add(future);
        }

        // allOf completes only when both partitions finish; join rethrows any failure wrapped in
        // an exception, which the catch turns into false.
        CompletableFuture<Void> allDone = CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]));

        try {
            allDone.join();

            // Both futures are done by this point, so join just reads each result; one false makes
            // the whole pass false.
            boolean allAreOk = futures.stream().allMatch(CompletableFuture::join);

            executorService.shutdown();

            return allAreOk;
        } catch (Exception ex) {
            logger.e("UploadWorker.start", "Exception during upload execution", ex);
            return false;
        }
    }

    /**
     * A failing file is logged and skipped so the rest of the list is still tried, but the list
     * then reports false. The stop flag is checked before each file, so a file already being sent
     * finishes first.
     */
    private boolean uploadParts(List<String> partFilePaths) {
        boolean allAreOk = true;

        for(String partFilePath : partFilePaths)
        {
            try {
                if(isStopped) {
                    logger.i("UploadWorker.UploadParts", "isStopped == true, stopping uploads");
                    return false;
                }

                logger.i("UploadWorker.UploadParts", "STARTING Part " + new File(partFilePath).getName());

                uploadPart(partFilePath, url);
            }
            catch(Exception e) {
                logger.e("UploadWorker.UploadPart", "part file " + new File(partFilePath).getName() + " failed with exception:", e);
                allAreOk = false;
            }
        }
        return allAreOk;
    }

    private void uploadPart(String partFilePath, String url) throws Exception {
        File partFile = new File(partFilePath);

        // A path that no longer exists is skipped as if it had been uploaded.
        if(!partFile.exists())        {
            return;
        }

        String fullUrl = url + partFile.getName();
        // The current time in milliseconds, written in hex, is the multipart boundary that frames
        // the file in the body.
        String boundary = Long.toHexString(System.currentTimeMillis());

        java.net.URL urlObj = new java.net.URL(fullUrl);
        HttpURLConnection connection = (HttpURLConnection) urlObj.openConnection();

        // Connect and read each give up after 60 seconds; a timeout throws, and uploadParts counts
        // it as a failed file.
        connection.setConnectTimeout(60000);
        connection.setReadTimeout(60000);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

        // The writer and the raw stream share the connection's output, so each text section is
        // flushed before raw bytes follow, keeping the parts in order.
        try (OutputStream outputStream = connection.getOutputStream();
             PrintWriter writer = new PrintWriter(new OutputStreamWriter(outputStream, "UTF-8"), true);
             FileInputStream fileInputStream = new FileInputStream(partFile)) {

            writer.append("--").append(boundary).append("\r\n");
            writer.append("Content-Disposition: form-data; name=\"binaryFile\"; filename=\"")
                    .append(partFile.getName()).append("\"").append("\r\n");
            writer.append("Content-Type: application/octet-stream").append("\r\n");
            writer.append("\r\n").flush();

            byte[] buffer = new byte[32 * 1024];
            int bytesRead;
            // Copies the file in 32 KiB chunks straight to the connection, bypassing the writer so
            // the bytes are not re-encoded.
            while ((bytesRead = fileInputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, bytesRead);
            }
            outputStream.flush();

            // A CRLF ends the file data, then the boundary with a trailing "--" closes the body.
            writer.append("\r\n").flush();
            writer.append("--").append(boundary).append("--").append("\r\n").flush();
        }

        int statusCode = connection.getResponseCode();
        connection.disconnect();

        // Only 200 counts as success; any other code throws, so the pass is marked failed and the
        // file stays for a later pass.
        if(statusCode != 200)
        {
            logger.e("UploadWorker.UploadPart", "Upload failed with code " + statusCode);
            throw new Exception("HTTP Request failed with response code: " + statusCode);
        }

        // Deleting the file only after a confirmed upload is what removes it from later listings
        // and from the pending count.
        partFile.delete();
        logger.i("UploadWorker.UploadPart", "Uploaded successfully");
    }

    public void Stop() {
        this.isStopped = true;
    }

    private List<String> getNextUploadFilePaths() {
        File[] partFiles = new File(this.directory).listFiles();

        if(partFiles == null || partFiles.length == 0) {
            return null;
        }

        List<String> partFilePaths = new ArrayList<>();

        for(File partFile : partFiles) {
            partFilePaths.add(partFile.getAbsolutePath());
        }

        Collections.sort(partFilePaths);

        return partFilePaths;
    }

    /**
     * Cuts each name at its last ".part" and counts distinct prefixes, e.g. video.part1,
     * video.part2 and photo.jpg give 2. A name that begins with ".part" keeps its full name,
     * because the cut needs an index above 0.
     */
    public int getPendingUploadCount() {
        List<String> uniqueFileIDs = new ArrayList<>();

        File[] directoryFiles = new File(this.directory).listFiles();

        if(directoryFiles == null || directoryFiles.length <= 0) {
            return 0;
        }

        for(File file : directoryFiles) {
            String name = file.getName();

            int lastDotIndex = name.lastIndexOf(".part");

            if(lastDotIndex > 0) {
                name = name.substring(0, lastDotIndex);
            }

            if(!uniqueFileIDs.contains(name))
            {
                uniqueFileIDs.add(name);
            }
        }

        return uniqueFileIDs.size();
    }

    class AndroidLogger implements Logger {
        @Override
        public void e(String tag, String message) {
            Log.e(tag, message);
        }

        @Override
        public void e(String tag, String message, Throwable throwable) {
            Log.e(tag, message, throwable);
        }

        @Override
        public void i(String tag, String message) {
            Log.i(tag, message);
        }
    }

    /**
     * Sends errors and stack traces to standard error and info lines to standard output, for runs
     * off a device.
     */
    class TestLogger implements Logger {
        @Override
        public void e(String tag, String message) {
            System.err.println(tag + ": " + message);
        }

        @Override
        public void e(String tag, String message, Throwable throwable) {
            System.err.println(tag + ": " + message);
            throwable.printStackTrace(System.err);
        }

        @Override
        public void i(String tag, String message) {
            System.out.println(tag + ": " + message);
        }
    }
}
