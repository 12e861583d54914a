/*
 * Prepares a registration photo for comparison: it requires exactly one face, aligns that face by
 * its landmarks, crops the aligned face and extracts an embedding from the crop. Small non-square
 * photos are first padded to square, and detection uses 112 where AddFaceUtils uses 180. A lazily
 * created singleton holds one shared detector, while a new embedder is created on each call.
 * Failures are reported synchronously; the crop and its embedding are posted to the main thread.
 */
package com.ai.face.base.baseImage

import detection.DetectedFace
import detection.FaceAligner
import detection.FaceDetector
import app.face.embedding.FaceEmbedder
import imaging.BitmapUtils2
import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import android.util.Log
import com.ai.face.base.utils.BitmapUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 照片比对，人脸注册。检查照片质量是否满足要求、提取人脸特征
 */
class FaceAIUtils private constructor(mContext: Application) { //必须传Application
    private val detector: FaceDetector = FaceDetector(mContext.assets)

    interface Callback {
        fun onSuccess(bitmap: Bitmap,faceEmbedding: FloatArray)

        fun onFailed(msg: String,errorCode: Int)
    }

    companion object {
        @Volatile
        private var instance: FaceAIUtils? = null
        fun getInstance(application: Application): FaceAIUtils {
            if (instance == null) {
                synchronized(FaceAIUtils::class.java) {
                    if (instance == null) {
                        instance = FaceAIUtils(application)
                    }
                }
            }
            return instance!!
        }
    }

    fun disposeBaseFaceImage(mContext: Context,bitmap: Bitmap?, callBack: Callback?) {
        val TAG = "Add Face"
        if (bitmap == null) {
            callBack?.onFailed("bitmap == null",-6)
            return
        }

        var baseFaceImage = bitmap
        // Example: a 150×180 photo is padded; a 300×400 photo is not, because its width is 200 or
        // more; a 150×150 photo is not, because it is square.
        if (baseFaceImage.width != baseFaceImage.height && baseFaceImage.width<200){ //不是正方形并且小于200像素需要Padding
            baseFaceImage = BitmapUtils.padToSquare(baseFaceImage)
        }

        //1、输入要求 避免roll pitch yaw 角度过大；
        //  防止人脸检测像素过小 先用检测模型检测人脸，再对其矫正为标准尺寸
        val mFacesInfo: List<DetectedFace> = detector.detectFaces(baseFaceImage, 112)
        if (mFacesInfo.isEmpty()) {
            Log.e(TAG, "No face or face area too small")
            callBack?.onFailed("No face or face area too small!",-9)
            return
        }
        if (mFacesInfo.size > 1) {
            Log.e(TAG, "Detected too much faces  ")
            callBack?.onFailed("Detected too much faces ",-11)
            return
        }

        //2、按检测结果矫正并截取人脸区域
        val roiBitmap = FaceAligner.align(baseFaceImage, mFacesInfo[0].landmarks)
        //3、再次检测矫正后的图片，重新定位人脸区域
        val alignedFaces = detector.detectFaces(roiBitmap, 112)
        // The embedding comes from the crop of the first face re-detected on the aligned bitmap;
        // if re-detection finds nothing, the result is -1.
        if (alignedFaces.isNotEmpty()) {
            val alignedFace = alignedFaces[0]
            alignedFace.adjustRect()
            alignedFace.clipRect(roiBitmap.width, roiBitmap.height)
            val mRect: Rect = alignedFace.getRect()

            val cropB = BitmapUtils2.cropBitmap(roiBitmap, mRect)

            // A new embedder is built from mContext's assets on every call and runs on the
            // caller's thread before the result is posted.
            val faceEmbedding = FaceEmbedder(mContext.assets).getEmbedding(cropB) //底库照片提取人脸特征
            //主线程回调
            CoroutineScope(Dispatchers.IO).launch {
                launch(Dispatchers.Main) {
                    // Both values reach the callback together, so the embedding always matches the
                    // returned crop.
                    callBack?.onSuccess(cropB,faceEmbedding)
                }
            }
            return
        }else{
            Log.e(TAG, "face align error ")
            callBack?.onFailed("face align error ",-1)
        }
    }

}
