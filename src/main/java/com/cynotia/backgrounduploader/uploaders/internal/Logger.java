/*
 * Declares three logging methods, each taking a tag and a message; one also takes a Throwable.
 */
package com.cynotia.backgrounduploader.uploaders.internal;

public interface Logger {
    void e(String tag, String message);

    void e(String tag, String message, Throwable throwable);

    void i(String tag, String message);
}
