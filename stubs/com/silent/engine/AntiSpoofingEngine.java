// Stand-in for the silent anti-spoofing engine (its native model is not served here). detectLive
// reads the luma plane (the first width*height bytes) inside the box and scores the spread of it:
// score = min(1, standard deviation of luma / 32). A flat patch scores 0; a face with dark eyes and
// mouth on skin scores above 0.9.
package com.silent.engine;

import android.content.res.AssetManager;

public class AntiSpoofingEngine {
    private boolean ready;

    public AntiSpoofingEngine(AssetManager assets) {
    }

    public boolean init() {
        ready = true;
        return true;
    }

    public float detectLive(byte[] i420, int width, int height, int orientation, FaceBox box) {
        if (!ready) throw new IllegalStateException("engine not initialised");
        int left = Math.max(0, box.left), top = Math.max(0, box.top);
        int right = Math.min(width, box.right), bottom = Math.min(height, box.bottom);
        long count = 0;
        double sum = 0, squares = 0;
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                int luma = i420[y * width + x] & 0xFF;
                sum += luma;
                squares += (double) luma * luma;
                count++;
            }
        }
        if (count == 0) return 0f;
        double mean = sum / count;
        double deviation = Math.sqrt(Math.max(0, squares / count - mean * mean));
        return (float) Math.min(1.0, deviation / 32.0);
    }

    public void destroy() {
        ready = false;
    }
}
