// Stand-in for the silent anti-spoofing engine's face box (the engine is not served here).
package com.silent.engine;

public class FaceBox {
    public final int left;
    public final int top;
    public final int right;
    public final int bottom;
    public final float confidence;

    public FaceBox(int left, int top, int right, int bottom, float confidence) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.confidence = confidence;
    }
}
