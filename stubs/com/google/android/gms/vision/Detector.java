package com.google.android.gms.vision;

import android.util.SparseArray;

/**
 * Stand-in for Google Mobile Vision's Detector: finds items in camera frames and hands each
 * frame's findings to its processor.
 */
public abstract class Detector<T> {
    private Processor<T> processor;

    /** The items found in one frame (NV21 bytes of the given size). */
    protected abstract SparseArray<T> detect(byte[] nv21, int width, int height);

    public void setProcessor(Processor<T> processor) {
        this.processor = processor;
    }

    /** Called by CameraSource for each preview frame. */
    void receiveFrame(byte[] nv21, int width, int height) {
        Processor<T> p = processor;
        if (p != null) {
            p.receiveDetections(new Detections<>(detect(nv21, width, height)));
        }
    }

    public void release() {
        Processor<T> p = processor;
        processor = null;
        if (p != null) {
            p.release();
        }
    }

    public interface Processor<T> {
        void release();

        void receiveDetections(Detections<T> detections);
    }

    public static class Detections<T> {
        private final SparseArray<T> items;

        Detections(SparseArray<T> items) {
            this.items = items;
        }

        public SparseArray<T> getDetectedItems() {
            return items;
        }
    }
}
