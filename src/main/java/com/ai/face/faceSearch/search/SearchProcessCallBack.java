package com.ai.face.faceSearch.search;

import android.graphics.Bitmap;

import com.ai.face.faceSearch.utils.FaceSearchResult;

import java.util.List;

/**
 * Search callbacks, all on the main thread; the app overrides what it needs.
 */
public abstract class SearchProcessCallBack {
    public void onProcessTips(int code) {
    }

    /**
     * The list holds one FaceSearchResult per face in the frame. A face with no match carries ""
     * and 0.
     */
    public void onFaceDetected(List<FaceSearchResult> result) {
    }

    public void onMostSimilar(String faceName, float score, Bitmap bitmap) {
    }

    public void onFaceMatched(List<FaceSearchResult> matchedResults, Bitmap bitmap) {
    }

    public void onLog(String log) {
    }
}
