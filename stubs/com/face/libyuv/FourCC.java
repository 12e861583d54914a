// Stand-in for libyuv's FourCC codes (the libyuv binding is not served here).
package com.face.libyuv;

public final class FourCC {
    /** libyuv's 'ABGR': bytes in memory R, G, B, A. */
    public static final int FOURCC_ABGR = 0x52474241;

    private FourCC() {
    }
}
