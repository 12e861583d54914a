/*
 * Turns camera frames into per-face search results. Each frame becomes a bitmap, and its detected
 * faces are cropped. Each crop's embedding is compared with every entry of faceLibList, and the
 * best match above processBuilder.threshold is written into that face's result. A processing flag
 * from the base class drops frames that arrive while one is in progress. Results, tips and a
 * timing log go to processCallBack on the main thread, after which FaceSearchManager.search is
 * called again with the same builder.
 */
package app.camera.face

import android.graphics.Bitmap
import androidx.camera.core.ImageProxy
import com.ai.face.base.utils.DataConvertUtils
import com.ai.face.faceSearch.search.FaceSearchManager
import com.ai.face.faceSearch.search.SearchProcessBuilder
import com.ai.face.faceSearch.utils.FaceSearchResult
import imaging.BitmapUtils2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class FaceSearchProcessor2(private val processBuilder: SearchProcessBuilder) :
    BaseSearchProcessor(processBuilder) {

    private var lastBitmap: Bitmap? = null

    // 本次处理开始的时间戳，用于统计耗时
    private var startTime: Long = 0

    override fun processImage(imageProxy: ImageProxy, rotation: Int) {
        // Checked before conversion so that busy or disabled states skip the cost of building a
        // bitmap.
        if (isProcessing() || !isEnabled()) {
            return
        }

        //将相机帧转换为位图
        val rgbBitmap = DataConvertUtils.imageProxy2Bitmap(
            imageProxy,
            rotation, processBuilder.isMirror
        )
        processBitmap(rgbBitmap, null)

    }

    /**
     * Time of the last early onFaceDetected call, used to send at most one per 200 ms.
     */
    private var lastNotifyTime: Long = 0
    override fun processBitmap(rgbBitmap: Bitmap, irBitmap: Bitmap?) {
        // Stored before the busy check, so frames that are then dropped are recorded too.
        lastBitmap = rgbBitmap
        if (isProcessing() || !isEnabled()) {
            return
        }

        // Read in notifyFaceResults to log the time taken by this frame.
        startTime = System.currentTimeMillis()

        // 设置处理状态为进行中，避免并发处理
        setProcessing(true)

        // 使用人脸检测器检测图像中的人脸
        val detectedFaces = faceDetector.detectFaces(rgbBitmap, 122)

        // With no faces, the flag is cleared at once so the next frame can be processed.
        if (detectedFaces.isEmpty()) {
            MainScope().launch {
                // 如果没有检测到人脸，通知用户提示界面，提示用户检测不到人脸
                processBuilder.processCallBack.onProcessTips(3)
                // 通知回调函数，传入空的人脸搜索结果列表
                processBuilder.processCallBack.onFaceDetected(mutableListOf())
            }

            setProcessing(false)
            return
        }

        val searchResultList: MutableList<FaceSearchResult> = mutableListOf()
        val bitmapList: MutableList<Bitmap> = mutableListOf()
        for (detectedFace in detectedFaces) {
            // 归一化人脸数据，并设置原图尺寸
            detectedFace.adjustRect()
            // Keeps the rectangle inside the bitmap so the crop below stays in bounds.
            detectedFace.clipRect(rgbBitmap.width, rgbBitmap.height)

            // 获取人脸区域，并根据扩展比例进行扩展
            val faceRect = detectedFace.getRect()

            // 从Bitmap中裁剪出人脸所在的区域
            val faceBitmap = BitmapUtils2.cropBitmap(
                rgbBitmap,
                faceRect
            )

            // Placeholder with empty name and zero score, added at the same index as its crop so
            // notifyFaceResults can pair them by index.
            searchResultList.add(
                FaceSearchResult(
                    faceRect,
                    "",
                    0f
                )
            )

            bitmapList.add(faceBitmap)
        }

        // For example, with lastNotifyTime at 1000, a frame at 1150 sends nothing here, while a
        // frame at 1250 sends the unnamed rectangles.
        if (System.currentTimeMillis() - lastNotifyTime > 200) {
            MainScope().launch {
                // 通知回调函数，传入检测到的人脸结果
                processBuilder.processCallBack.onFaceDetected(searchResultList)
            }
            lastNotifyTime = System.currentTimeMillis()
        }


        // Runs synchronously on the calling thread, so the flag stays set until matching ends.
        notifyFaceResults(bitmapList, searchResultList)

        // 设置处理状态为完成
        setProcessing(false)
    }

    override fun reset() {
        setProcessing(false)
    }

    fun notifyFaceResults(
        bitmapList: MutableList<Bitmap>,
        faceSearchResults: MutableList<FaceSearchResult>
    ) {
        // A threshold outside 0.85 to 0.95 sends tip 5 and returns, leaving placeholders unchanged
        // and skipping the next search call.
        if (processBuilder.threshold < 0.85 || processBuilder.threshold > 0.95) {
            CoroutineScope(Dispatchers.Main).launch {
                processBuilder.processCallBack.onProcessTips(5)
            }
            return
        }
        for (i in bitmapList.indices) {
            // 从图像中提取人脸嵌入向量
            queryEmbedding = faceEmbedder.getEmbedding(bitmapList[i])

            // 用于跟踪最大相似度的人脸
            var maxSimilarFaceID = ""
            // Starting at the threshold means only strictly greater similarities count, and a tie
            // keeps the earlier face.
            var maxSimilarity = processBuilder.threshold

            for (item in faceLibList) {
                // 计算当前嵌入向量与已有嵌入向量之间的相似度
                val similarity = faceEmbedder.computeSimilarity(
                    queryEmbedding, item.embedding
                )

                // 如果当前相似度大于最大相似度，则更新最大相似度及对应人脸ID
                if (similarity > maxSimilarity) {
                    maxSimilarity = similarity
                    maxSimilarFaceID = item.faceID
                }
            }

            // For example, with threshold 0.9 and similarities 0.88, 0.93 and 0.91, the face
            // scoring 0.93 is kept.
            if (maxSimilarity > processBuilder.threshold) {
                // 如果最大相似度大于阈值，设置人脸名称及最大相似度值
                faceSearchResults[i].faceName = maxSimilarFaceID
                faceSearchResults[i].faceScore = maxSimilarity
            }


        }
        CoroutineScope(Dispatchers.Main).launch {
            val consumedTime = "Face Image Num:" + faceLibList.size + "  takes(ms)=" + (System.currentTimeMillis() - startTime)
            processBuilder.processCallBack.onLog(consumedTime)
            processBuilder.processCallBack.onFaceDetected(faceSearchResults)
            FaceSearchManager.getInstance(processBuilder.context).search(processBuilder.context, processBuilder)
        }
    }
}
