/*
 * Sleeps for fractional seconds, so 1.5 gives 1500 ms; an interrupt ends the sleep early and
 * leaves the thread flagged.
 */
package com.milania.util;

public class Utils {

    public static void sleep(double seconds) {
        try {
            Thread.sleep((long) (seconds * 1000));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
