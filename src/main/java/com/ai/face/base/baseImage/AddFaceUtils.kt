/*
 * Checks that a photo holds exactly one face, straightens that face by its landmarks and crops it,
 * optionally saving the crop to a file. A lazily created singleton owns one detector that every
 * call shares. alignAndCropFace detects the face, aligns it, detects again on the aligned bitmap,
 * fixes the face rectangle and crops. checkFaceQuality runs the same path without writing a file.
 * Failures are reported at once on the caller's thread, while success is posted to the main
 * thread.
 */
package com.ai.face.base.baseImage

import detection.DetectedFace
import detection.FaceAligner
import detection.FaceDetector
import imaging.BitmapUtils2
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Rect
import android.util.Log
import com.ai.face.base.utils.BitmapUtils
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 照片比对，人脸注册。检查照片质量是否满足要求
 */
@Deprecated("new class: FaceAIUtils")
class AddFaceUtils private constructor(mContext: Application) { //必须传Application
    private val detector: FaceDetector = FaceDetector(mContext.assets)

    interface Callback {
        fun onSuccess(bitmap: Bitmap)

        // Codes used here: -6 for a null bitmap, -9 for no face, -11 for more than one face, and
        // -1 when no face is found after alignment.
        fun onFailed(msg: String,errorCode: Int)
    }

    companion object {
        @Volatile
        private var instance: AddFaceUtils? = null
        /**
         * Only the first call builds the instance; later calls return it and ignore their
         * argument.
         */
        fun getInstance(application: Application): AddFaceUtils {
            if (instance == null) {
                synchronized(AddFaceUtils::class.java) {
                    if (instance == null) {
                        instance = AddFaceUtils(application)
                    }
                }
            }
            return instance!!
        }
    }

    // 只检查人脸质量，不保存文件
    fun checkFaceQuality(bitmap: Bitmap?, callBack: Callback?) {
        alignAndCropFace(bitmap, "", callBack)
    }

    // 以 180 像素尺寸检测并矫正人脸，裁剪出标准人脸图；filePathName 非空时保存到该文件
    fun alignAndCropFace(bitmap: Bitmap?, filePathName: String, callBack: Callback?) {
        val TAG = "Add Face"
        if (bitmap == null) {
            callBack?.onFailed("bitmap == null",-6)
            return
        }

        //1、输入要求 避免roll pitch yaw 角度过大；
        //  防止人脸检测像素过小 先用检测模型检测人脸，再对其矫正为标准尺寸
        val mFacesInfo: List<DetectedFace> =
            detector.detectFaces(bitmap, 180)
        if (mFacesInfo.isEmpty()) {
            Log.e(TAG, "人脸区域像素过小或者没有检测到人脸 ")
            callBack?.onFailed("No face Detected or face area too small ",-9)
            return
        }
        // Two or more faces fail with -11, and none of them is picked.
        if (mFacesInfo.size > 1) {
            Log.e(TAG, "检测到多个人脸 ")
            callBack?.onFailed("Detected too much faces ",-11)
            return
        }
        //2、按检测结果矫正并截取人脸区域
        val roiBitmap = FaceAligner.align(bitmap, mFacesInfo[0].landmarks)
        //3、再次检测矫正后的图片，重新定位人脸区域
        val alignedFaces = detector.detectFaces(roiBitmap, 180)
        // Only the first face found on the aligned bitmap is used; if none is found, control
        // reaches the -1 failure at the end.
        if (alignedFaces.isNotEmpty()) {
            val alignedFace = alignedFaces[0]
            alignedFace.adjustRect()
            alignedFace.clipRect(roiBitmap.width, roiBitmap.height)
            val mRect: Rect = alignedFace.getRect()

            val cropB = BitmapUtils2.cropBitmap(roiBitmap, mRect)

            // An empty path means quality check only: nothing is deleted or written.
            if (filePathName.length > 0) {
                //删除已存在的旧文件
                val mfile = File(filePathName)
                if (mfile.exists()) {
                    mfile.delete()
                }
                //存到本地
                BitmapUtils.saveBitmap(cropB, filePathName)
            }

            //主线程回调
            CoroutineScope(Dispatchers.IO).launch {
                launch(Dispatchers.Main) {
                    callBack?.onSuccess(cropB)
                }
            }
            return
        }
        Log.e(TAG, "矫正人脸失败 ")
        callBack?.onFailed("face align error ",-1)
    }
}
