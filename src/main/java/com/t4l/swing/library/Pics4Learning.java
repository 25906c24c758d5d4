/*
 * Sends one request for the sleep page on a background thread and records whether it answered with
 * HTTP 200, keeping the outcome in static fields that any caller can read. initialize starts the
 * request. isAvailable blocks, polling until the request has finished. isTested and getStatus
 * return the current values at once without waiting.
 */
package com.t4l.swing.library;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.job.Job;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * This class checks to see if Pics4Learning.com can currently be reached.
 */
public class Pics4Learning {

    public static int STATUS_OK = 0;
    public static int STATUS_ERROR = 1;
    public static int STATUS_EXPIRED = 0;
    public static int STATUS_UNCONNECTED = 2;
    public static int STATUS_UNKNOWN = 3;

    /**
     * Starts as STATUS_UNKNOWN. The probe sets STATUS_OK on a 200 reply, STATUS_UNCONNECTED on an
     * IOException and STATUS_UNKNOWN on any other Throwable.
     */
    private static int status = STATUS_UNKNOWN;

    /**
     * Starts a background test for pics4learning.com
     */
    public static void initialize(ApplicationFrame frame) {
        // Skips only when an earlier probe has already finished; a call made while one is still
        // running starts another thread.
        if (availabilityTested) {
            return;
        }
        Job test = new Job() {
            public int getPriority() {
                return 0;
            }

            public void run() {
                try {
                    URL url = new URL(PICS4LEARNING_SLEEP_URL);
                    URLConnection connection = url.openConnection();
                    connection.connect();
                    // For a connection that is not HTTP, neither availabilityResult nor status
                    // changes here, but availabilityTested is still set below.
                    if (connection instanceof HttpURLConnection) {
                        HttpURLConnection hc = (HttpURLConnection) connection;
                        // Received the sleep page.
                        if (hc.getResponseCode() != HttpURLConnection.HTTP_OK) {
                            // A non-200 code goes to the IOException handler, so status becomes
                            // STATUS_UNCONNECTED and availabilityResult stays false.
                            throw new IOException("Server Error:"
                                    + hc.getResponseCode());
                        }
                        hc.disconnect();
                        availabilityResult = true;
                        status = STATUS_OK;
                    }

                } catch (java.io.IOException e) {
                    ErrorManager.println(e);
                    status = STATUS_UNCONNECTED;
                } catch (Throwable e) {
                    ErrorManager.println(e);
                    status = STATUS_UNKNOWN;
                }
                // Set after every outcome, including failures; this is what lets callers waiting
                // in isAvailable return.
                availabilityTested = true;
            }
        };
        Thread t = new Thread(test);
        t.start();
    }

    static final String PICS4LEARNING_SLEEP_URL = "http://www.pics4learning.com/sleep.php";

    private static boolean availabilityTested = false;

    private static boolean availabilityResult = false;

    public static final long thresholdErrorWait = 2500;

    /**
     * Polls every 50 ms until the probe started by initialize has finished. Because the method is
     * synchronized, concurrent callers wait one after another.
     */
    public synchronized static boolean isAvailable() {
        while (availabilityTested == false) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.yield();
            }
        }
        return availabilityResult;
    }

    public static boolean isTested() {
        return availabilityTested;
    }

    public static int getStatus() {
        return status;
    }
}
