package com.garrador.utils;

/**
 * Holds the worker that feeds the camera; onPause stops it.
 */
public class CameraHolder {
    public Worker worker;

    public static class Worker extends Thread {
        public volatile boolean running = true;
    }
}
