/*
 * Holds one shared face-search engine that hands camera frames or bitmaps to a search processor
 * chosen from a builder's settings. initSearchParams must run first: it stores the builder, checks
 * its values with toasts that never halt setup, then builds the processor on a background
 * coroutine and checks the licence key. Until that processor is assigned, each run method posts
 * onProcessTips(0) on the main thread and returns. stopSearchProcess resets and clears both
 * fields, so searching again needs another initSearchParams call.
 */
package com.ai.face.faceSearch.search

import android.app.Activity
import android.app.Application
import android.graphics.Bitmap
import android.util.Log
import android.widget.Toast
import androidx.camera.core.ImageProxy
import app.camera.face.BaseSearchProcessor
import app.camera.face.FaceSearchProcessor
import app.camera.face.FaceSearchProcessor2
import com.ai.face.lib.R
import com.ndk.face.FaceAIModelInterface
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class FaceSearchEngine private constructor() {

    private var searchProcessBuilder: SearchProcessBuilder? = null
    /**
     * Set asynchronously by initSearchParams and cleared by stopSearchProcess; while null, every
     * run method reports tip 0 instead of processing.
     */
    private var faceSearchProcess: BaseSearchProcessor? = null

    companion object {
        @Volatile
        private var instance: FaceSearchEngine? = null

        /**
         * The volatile field lets later calls skip the lock, and the second null check inside the
         * lock keeps two racing threads from each creating an instance.
         */
        fun getInstance(): FaceSearchEngine {
            if (instance == null) {
                synchronized(FaceSearchEngine::class.java) {
                    if (instance == null) {
                        instance = FaceSearchEngine()
                    }
                }
            }
            return instance!!
        }
    }

    fun runSearchWithImageProxy(imageProxy: ImageProxy, margin: Int) {
        runSearch(imageProxy, margin)
    }

    @Deprecated("use runSearchWithImageProxy")
    fun runSearch(imageProxy: ImageProxy, margin: Int) {
        if (faceSearchProcess == null) {
            // If the builder is also null, the safe calls skip the callback and nothing is
            // reported.
            MainScope().launch { searchProcessBuilder?.processCallBack?.onProcessTips(0) }
            return
        }
        faceSearchProcess?.processImage(imageProxy, margin)
    }

    fun runSearchWithBitmap(rgbBitmap: Bitmap) {
        if (faceSearchProcess == null) {
            MainScope().launch { searchProcessBuilder?.processCallBack?.onProcessTips(0) }
            return
        }
        // The RGB-only path passes null as the second bitmap, where runSearchWithIR passes the IR
        // bitmap.
        faceSearchProcess?.processBitmap(rgbBitmap, null)
    }

    fun runSearchWithIR(irBitmap: Bitmap, rgbBitmap: Bitmap) {
        if (faceSearchProcess == null) {
            MainScope().launch { searchProcessBuilder?.processCallBack?.onProcessTips(0) }
            return
        }
        faceSearchProcess?.processBitmap(rgbBitmap, irBitmap)
    }

    fun stopSearchProcess() {
        // The processor is reset before its reference is dropped, and the builder is cleared too,
        // so a later tip has no callback to reach.
        faceSearchProcess?.reset()
        faceSearchProcess = null
        searchProcessBuilder = null
    }

    fun initSearchParams(searchProcessBuilder: SearchProcessBuilder) {
        this.searchProcessBuilder = searchProcessBuilder

        // Only a null context throws; a wrong context type, a threshold such as 0.80 outside 0.85
        // to 0.95, or an interval such as 1000 ms outside 1500 to 3000 ms only shows a toast.
        val context = searchProcessBuilder.context ?: throw Exception("Context is null")
        if (context !is Activity && context !is Application) {
            Toast.makeText(context, R.string.context_type_error, Toast.LENGTH_SHORT).show()
            Log.e("FaceAISDK", "Context Type should be Activity Context")
        }

        if (searchProcessBuilder.threshold > 0.95f || searchProcessBuilder.threshold < 0.85f) {
            Toast.makeText(context, R.string.search_threshold_scope_tips, Toast.LENGTH_SHORT).show()
        }

        if (searchProcessBuilder.searchIntervalTime > 3000L || searchProcessBuilder.searchIntervalTime < 1500L) {
            Toast.makeText(context, R.string.search_interval_time_scope_tips, Toast.LENGTH_SHORT).show()
        }

        if (searchProcessBuilder.faceLibFolder.isNullOrEmpty()) {
            Toast.makeText(context, R.string.search_path_error_tips, Toast.LENGTH_SHORT).show()
        } else {
            var fileDirectory = File(searchProcessBuilder.faceLibFolder)
            //目录不存在则创建人脸比对中后台 保存人脸库数据的目录  路径请自定义。
            if (!fileDirectory.exists() && !fileDirectory.mkdirs()) {
                Toast.makeText(context, R.string.search_path_error_tips, Toast.LENGTH_SHORT).show()
            }
        }

        // The processor is built off the calling thread, so run calls made right after this method
        // returns may still find it null and report tip 0.
        CoroutineScope(Dispatchers.Default).launch {
            faceSearchProcess =
                when (searchProcessBuilder.searchType) {
                    // Only N_SEARCH_M selects FaceSearchProcessor2; every other search type falls
                    // back to FaceSearchProcessor.
                    SearchProcessBuilder.SearchType.N_SEARCH_M -> FaceSearchProcessor2(searchProcessBuilder)
                    else -> FaceSearchProcessor(searchProcessBuilder)
                }
        }

        //检查AI激活码有效性
        FaceAIModelInterface.checkLicense(searchProcessBuilder.licenceKey)
    }
}
