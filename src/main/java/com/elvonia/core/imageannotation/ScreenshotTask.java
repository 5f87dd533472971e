/*
 * Runnable that calls takeScreenshot on the given activity and prints any exception instead of
 * letting it reach the thread running it.
 */
package com.elvonia.core.imageannotation;

class ScreenshotTask implements Runnable {
    final ImageViewActivity activity;

    ScreenshotTask(ImageViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {

        try {
            activity.takeScreenshot();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
