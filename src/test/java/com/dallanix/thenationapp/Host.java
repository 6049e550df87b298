package com.dallanix.thenationapp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import newssite.NewsSite;

/** Plays the phone's part for the tests and the start: the news site stand-in and the main looper. */
public final class Host {

    private Host() {
    }

    /** Starts the stand-in once, up and answering. */
    public static void serve() throws Exception {
        NewsSite.start();
        NewsSite.setDown(false);
    }

    /** Runs the main looper until the condition holds; fails after 20 seconds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }
}
