/*
 * Holds an immutable set of search options built through the nested Builder, whose setters each
 * store one value and return the same Builder for chaining. create copies every Builder field into
 * a new SearchProcessBuilder. Builder supplies defaults for threshold, interval, camera type and
 * search type, and the other fields stay null or false until set. FaceSearchManager.dispatchCheck
 * reads getCameraType from the finished object.
 */
package com.ai.face.faceSearch.search;

import android.content.Context;

import androidx.lifecycle.LifecycleOwner;

public class SearchProcessBuilder {
    public final String faceLibFolder;
    public final String licenceKey;
    public final LifecycleOwner owner;
    /**
     * Copied from Builder, which defaults it to 2000 when setSearchIntervalTime is never called.
     */
    public final long searchIntervalTime;

    /**
     * Boxed, so it is null unless setDetectionMask was called; this class has no getter for it, so
     * callers read the public field.
     */
    public final Boolean detectionMask;
    public final SearchProcessCallBack processCallBack;
    public final float threshold;
    public final Context context;
    public final SearchType searchType;
    public final CameraType cameraType;
    public final boolean isImageFlipped;
    public final boolean isMirror;
    public final boolean callBackAllMatch;
    public final boolean needNirLiveness;
    /**
     * Like detectionMask, this has no getter and is read through the public field.
     */
    public final boolean needRGBLiveness;

    public long getSearchIntervalTime() {
        return searchIntervalTime;
    }

    public boolean isNeedNirLiveness() {
        return needNirLiveness;
    }

    public SearchType getSearchType() {
        return searchType;
    }

    public CameraType getCameraType() {
        return cameraType;
    }

    /**
     * Returns the value stored by the deprecated setImageFlipped, or false if it was never called.
     */
    public boolean isImageFlippedValue() {
        return isImageFlipped;
    }

    public boolean isMirror() {
        return isMirror;
    }

    public boolean isCallBackAllMatch() {
        return callBackAllMatch;
    }

    public LifecycleOwner getLifecycleOwner() {
        return owner;
    }

    public String getLicenceKey() {
        return licenceKey;
    }

    public Context getContext() {
        return context;
    }

    public float getThreshold() {
        return threshold;
    }

    public String getFaceLibFolder() {
        return faceLibFolder;
    }

    public SearchProcessCallBack getProcessCallBack() {
        return processCallBack;
    }

    public enum SearchType {
        N_SEARCH_1,
        N_SEARCH_M
    }

    public enum CameraType {
        SYS_CAMERA,
        UVC_CAMERA
    }

    /**
     * Copies each Builder field one by one; a new final field must also be assigned here or the
     * class will not compile.
     */
    public SearchProcessBuilder(Builder builder) {
        this.context = builder.context;
        this.processCallBack = builder.processCallBack;
        this.threshold = builder.threshold;
        this.faceLibFolder = builder.faceLibFolder;
        this.licenceKey = builder.licenceKey;
        this.owner = builder.owner;
        this.searchIntervalTime = builder.searchIntervalTime;
        this.detectionMask = builder.detectionMask;
        this.searchType = builder.searchType;
        this.cameraType = builder.cameraType;
        this.isImageFlipped = builder.isImageFlipped;
        this.isMirror = builder.isMirror;
        this.needNirLiveness = builder.needNirLiveness;
        this.needRGBLiveness = builder.needRGBLiveness;
        this.callBackAllMatch = builder.callBackAllMatch;
    }

    public static class Builder {
        /**
         * Used when setThreshold is not called; the setter stores any float without a range check,
         * including negative values or NaN.
         */
        private float threshold = 0.85f;
        private final Context context;
        private String faceLibFolder;
        private String licenceKey;
        private SearchProcessCallBack processCallBack;
        private LifecycleOwner owner;
        /**
         * Null until setDetectionMask runs; that setter takes a primitive boolean, so once set it
         * can never return to null.
         */
        private Boolean detectionMask;
        private long searchIntervalTime = 2000;
        /**
         * The SYS_CAMERA default matters because dispatchCheck fails one package branch for any
         * other camera type.
         */
        private CameraType cameraType = CameraType.SYS_CAMERA;
        private SearchType searchType = SearchType.N_SEARCH_1;

        @Deprecated
        private boolean isImageFlipped;
        private boolean isMirror;
        private boolean needNirLiveness;
        private boolean needRGBLiveness;
        private boolean callBackAllMatch;

        /**
         * context is the only value fixed at construction, and it is not checked for null.
         */
        public Builder(Context context) {
            this.context = context;
        }

        public Builder setSearchIntervalTime(long searchIntervalTime) {
            this.searchIntervalTime = searchIntervalTime;
            return this;
        }

        public Builder setNeedRGBLiveness(boolean needRGBLiveness) {
            this.needRGBLiveness = needRGBLiveness;
            return this;
        }

        public Builder setNeedNirLiveness(boolean needNirLiveness) {
            this.needNirLiveness = needNirLiveness;
            return this;
        }

        public Builder setMirror(boolean mirror) {
            isMirror = mirror;
            return this;
        }

        public Builder setSearchType(SearchType searchType) {
            this.searchType = searchType;
            return this;
        }

        public Builder setCameraType(CameraType cameraType) {
            this.cameraType = cameraType;
            return this;
        }

        public Builder setCallBackAllMatch(boolean callBackAllMatch) {
            this.callBackAllMatch = callBackAllMatch;
            return this;
        }

        @Deprecated
        public Builder setImageFlipped(Boolean imageFlipped) {
            // The Boolean argument is auto-unboxed, so passing null throws a NullPointerException.
            isImageFlipped = imageFlipped;
            return this;
        }

        public Builder setLicenceKey(String licenceKey) {
            this.licenceKey = licenceKey;
            return this;
        }

        public Builder setDetectionMask(boolean detectionMask) {
            this.detectionMask = detectionMask;
            return this;
        }

        public Builder setLifecycleOwner(LifecycleOwner lifecycleOwner) {
            this.owner = lifecycleOwner;
            return this;
        }

        public Builder setProcessCallBack(SearchProcessCallBack processCallBack) {
            this.processCallBack = processCallBack;
            return this;
        }

        public Builder setFaceLibFolder(String faceLibFolder) {
            this.faceLibFolder = faceLibFolder;
            return this;
        }

        public Builder setThreshold(float threshold) {
            this.threshold = threshold;
            return this;
        }

        /**
         * Each call makes a separate snapshot, so setter calls made afterwards do not change
         * objects already created.
         */
        public SearchProcessBuilder create() {
            return new SearchProcessBuilder(this);
        }
    }
}
