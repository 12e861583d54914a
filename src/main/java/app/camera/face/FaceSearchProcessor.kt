/*
 * Runs a 1:N face search on camera frames. Each frame becomes a bitmap, and its highest-scoring
 * face is size-checked, aligned, detected again and cropped. The crop's embedding is then compared
 * with every entry of faceLibList. The base class's processing flag gates entry, so frames that
 * arrive while one is being handled are dropped, and each return path of processBitmap clears the
 * flag. Scores above the threshold build up in bestScore and bestFaceName. They are reported
 * through onMostSimilar only once matches have lasted more than 600 ms. Callbacks run in
 * main-thread coroutines while the calling thread sleeps, so the fields are shared between both
 * threads.
 */
package app.camera.face

import android.graphics.Bitmap
import android.graphics.Rect
import androidx.camera.core.ImageProxy
import com.ai.face.base.utils.DataConvertUtils
import com.ai.face.faceSearch.search.FaceSearchManager
import com.ai.face.faceSearch.search.SearchProcessBuilder
import com.ai.face.faceSearch.utils.FaceSearchResult
import detection.FaceAligner
import detection.DetectedFace
import imaging.BitmapUtils2
import app.device.EventLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * 1vsN
 */
class FaceSearchProcessor(private var processBuilder: SearchProcessBuilder) :
    BaseSearchProcessor(processBuilder) {
    /**
     * Set when onFaceDetected is posted. Frames within 200 ms of it skip the face-box callback.
     */
    private var lastFaceCallbackTime = 0L
    /**
     * Updated on a match and when the no-match tip is posted, so that tip is posted at most once
     * per 1000 ms.
     */
    private var lastSearchTime = 0L
    /**
     * Holds the latest frame, replaced by the aligned bitmap after alignment. It is passed to
     * onMostSimilar and onFaceMatched.
     */
    private lateinit var reuseBitmap: Bitmap

    //判断最高点，保存一个时间段内的最高点。来回搜索
    private var detectStartTime: Long = 0
    /**
     * A value of 0 means no match streak has started. It is set on the first frame above the
     * threshold and cleared by the no-face, missing-IR-face and no-match paths.
     */
    private var matchStartTime: Long = 0
    /**
     * Best score and its faceID within the current streak, across frames.
     */
    private var bestScore: Float = 0f
    private var bestFaceName: String = ""

    /**
     * detectedResults holds at most the current frame's aligned face, and faceRects holds its crop
     * at the same index. matchedResults keeps one best entry per faceID over a streak when
     * isCallBackAllMatch is set.
     */
    private val detectedResults = ArrayList<FaceSearchResult>(1)
    private val faceRects = ArrayList<Bitmap>(1)
    private val matchedResults = ArrayList<FaceSearchResult>(1)

    override fun processImage(imageProxy: ImageProxy, rotation: Int) {
        // Checked before the conversion so a busy or disabled processor does not pay for the
        // bitmap copy.
        if (isProcessing() || !isEnabled()) return
        val imgBitmap = DataConvertUtils.imageProxy2Bitmap(
            imageProxy, rotation,
            processBuilder.isImageFlippedValue()
        )
        // No IR frame is passed, so the NIR liveness branch is skipped for camera frames.
        processBitmap(imgBitmap, null)
    }

    override fun processBitmap(rgbBitmap: Bitmap, irBitmap: Bitmap?) {
        // Repeated here because processBitmap can also be called directly.
        if (isProcessing() || !isEnabled()) return
        setProcessing(true)
        detectStartTime = System.currentTimeMillis()

        //人脸检测
        val imgWidth = rgbBitmap.width
        val imgHeight = rgbBitmap.height
        reuseBitmap = rgbBitmap
        val faceInfos = faceDetector.detectFaces(rgbBitmap, 100)
        //未检测到人脸
        if (faceInfos.isEmpty()) {
            // Clears the streak state. The empty onFaceDetected is sent only if boxes were shown
            // before, so overlays are cleared once rather than on every empty frame.
            MainScope().launch {
                matchStartTime = 0
                bestScore = 0f
                bestFaceName = ""
                matchedResults.clear()
                processBuilder.processCallBack.onProcessTips(3)
                if (detectedResults.isNotEmpty()) {
                    detectedResults.clear()
                    faceRects.clear()
                    processBuilder.processCallBack.onFaceDetected(detectedResults)
                }
            }
            // Sleeping while the flag is still set drops incoming frames for 600 ms.
            Thread.sleep(600)
            setProcessing(false)
            return
        } else if (faceInfos.size > 1) {
            MainScope().launch {
                processBuilder.processCallBack.onProcessTips(7)
            }
        }

       // The IR frame must also contain a face, otherwise the streak is cleared and the frame is
       // dropped.
       if (processBuilder.isNeedNirLiveness() && irBitmap != null) {
            val irFaces = faceDetector.detectFaces(
                irBitmap,
                100
            )
            if (irFaces.isEmpty()) {
                MainScope().launch {
                    matchStartTime = 0
                    processBuilder.processCallBack.onProcessTips(8)
                }
                Thread.sleep(500)
               setProcessing(false)
                return
            }
        }
        detectedResults.clear()
        faceRects.clear()
        //只保留人脸质量较高的一个
        var bestFaceInfo = faceInfos[0]
        // Keeps the face with the highest score; on ties the earlier one stays.
        faceInfos.forEach {
            if (it.score > bestFaceInfo.score) {
                bestFaceInfo = it
            }
        }

        //人脸宽度不小于图片短边的0.3倍且不小于144
        val align = 144
        val faceRect: Rect = bestFaceInfo.rect
        val faceWidth: Int = faceRect.right - faceRect.left

        // Example: for a 640x480 frame, base is 480, so largestSize is 312 and smallestSize is
        // 144. For 1280x720, base is 720, so the accepted face width is 216 to 468.
        val base = minOf(imgWidth, imgHeight)
        val largestSize = base * 13 / 20

        val smallMinSize = 144
        val smallestSize = base * 3 / 10

        // A face that is too small also clears the displayed boxes. A face that is too large only
        // posts its tip.
        if (faceWidth < smallestSize || faceWidth < smallMinSize) {
            MainScope().launch {
                processBuilder.processCallBack.onProcessTips(6)
                detectedResults.clear()
                faceRects.clear()
                processBuilder.processCallBack.onFaceDetected(detectedResults)
            }
            Thread.sleep(500)
            setProcessing(false)
            return
        } else if (faceWidth > largestSize) {
            MainScope().launch {
                processBuilder.processCallBack.onProcessTips(9)
            }
            Thread.sleep(500)
            setProcessing(false)
            return
        }

        MainScope().launch {
            processBuilder.processCallBack.onProcessTips(10)
        }
        //人脸对齐
        val alignedBitmap = FaceAligner.align(
            rgbBitmap,
            bestFaceInfo.landmarks
        )
        reuseBitmap = alignedBitmap
        // Detects again on the aligned bitmap. If nothing is found, the frame is logged and
        // dropped without the sleep the other early exits use.
        val alignedFaces: List<DetectedFace> = faceDetector.detectFaces(alignedBitmap, align)
        if (alignedFaces.isEmpty()) {
            EventLog.recordMark("FaceSearch1", "face align then detectFaces failed!")
            setProcessing(false)
            return
        }
        val faceInfo = alignedFaces[0]
        // The rect is adjusted and then clipped to the aligned bitmap's size before it is used for
        // cropping.
        faceInfo.adjustRect()
        faceInfo.clipRect(alignedBitmap.width, alignedBitmap.height)

        val alignedFaceRect = faceInfo.rect
        val isMirrored = processBuilder.isMirror()
        // The box is mapped using the mirror flag and the aligned width. Its name and score are
        // filled in later by processFaceMatches.
        detectedResults.add(
            FaceSearchResult(
                faceInfo.getMappedRect(isMirrored, alignedBitmap.width),
                "",
                0f
            )
        )

        //截取人脸区域
        val faceBitmap: Bitmap = BitmapUtils2.cropBitmap(
            alignedBitmap,
            alignedFaceRect
        )
        faceRects.add(faceBitmap)
        EventLog.recordStart(
            "processVerify",
            "detectFaces time："
                    + (System.currentTimeMillis() - detectStartTime)
        )

        if (System.currentTimeMillis() - lastFaceCallbackTime > 200) {
            // The list is copied so that clearing detectedResults on the next frame doesn't empty
            // what the callback shows. The elements themselves are shared.
            val shownResults = ArrayList(detectedResults)
            MainScope().launch {
                processBuilder.processCallBack.onFaceDetected(shownResults)
                lastFaceCallbackTime = System.currentTimeMillis()
            }
        }
        // The flag stays set until matching, including any sleeps inside it, has finished.
        processFaceMatches(faceRects, detectedResults)
        setProcessing(false)
    }

    /**
     * Clears the flag and the best score and name. matchStartTime and matchedResults are left as
     * they were.
     */
    override fun reset() {
        setProcessing(false)
        bestScore = 0f
        bestFaceName = ""
    }

    fun processFaceMatches(
        bitmapList: List<Bitmap>,
        faceSearchResults: List<FaceSearchResult>
    ) {
        // A threshold outside 0.85 to 0.95 skips matching entirely, and tip 5 is posted on every
        // such frame.
        if (processBuilder.threshold < 0.85
            || processBuilder.threshold > 0.95
        ) {
            CoroutineScope(Dispatchers.Main).launch {
                processBuilder.processCallBack.onProcessTips(5)
            }
            return
        }

        CoroutineScope(Dispatchers.Main).launch {
            processBuilder.processCallBack.onProcessTips(2)
        }

        // Only the first crop is embedded. The bitmap and result lists are expected to hold at
        // least one item each.
        queryEmbedding = faceEmbedder
            .getEmbedding(bitmapList[0])

        var recognizedName = ""
        var maxSimilarity = 0f
        // Example with threshold 0.88 and scores A 0.90, B 0.93, C 0.87: B wins with 0.93, and
        // matchedResults gains A and B but not C. Ties keep the earlier entry.
        for (se in faceLibList) {
            val similarity = faceEmbedder
                .computeSimilarity(queryEmbedding, se.embedding)
            if (similarity > processBuilder.threshold) {
                if (similarity > maxSimilarity) {
                    recognizedName = se.faceID
                    maxSimilarity = similarity
                }
                if (processBuilder.isCallBackAllMatch()) {
                    var exist = false
                    for (m in matchedResults) {
                        if (m.faceName == se.faceID) {
                            if (similarity > m.faceScore) {
                                // Removing and then re-adding moves the raised entry to the end.
                                // Order is restored by sorting before the report, and the break
                                // keeps the loop from continuing after the change.
                                matchedResults.remove(m)
                                m.faceScore = similarity
                                matchedResults.add(m)
                            }
                            exist = true
                            break
                        }
                    }
                    if (!exist) {
                        matchedResults.add(
                            FaceSearchResult(Rect(), se.faceID, similarity)
                        )
                    }
                }
            }
        }
        // With no score above the threshold, the name stays empty and the score stays 0.
        faceSearchResults[0].faceName = recognizedName
        faceSearchResults[0].faceScore = maxSimilarity
        if (maxSimilarity > processBuilder.threshold) {
            val searchEndTime = System.currentTimeMillis()
            lastSearchTime = searchEndTime
            val time = (searchEndTime - detectStartTime)
            val log = "Takes $time ms ," + faceLibList.size + " face images."

            if (maxSimilarity > bestScore) {
                bestScore = maxSimilarity
                bestFaceName = recognizedName
            }
            // The first matching frame only starts the streak and returns without reporting.
            if (matchStartTime == 0L) {
                matchStartTime = System.currentTimeMillis()
                return
            }
            // Example: the first match at t=1000 sets the start. Matches at 1300 and 1500 update
            // the best, and a match at 1700 reports the best score seen over all those frames.
            if (System.currentTimeMillis() - matchStartTime > 600) {
                matchStartTime = 0

                // The best values are reset inside the coroutine after onMostSimilar has read
                // them. FaceSearchManager.search is then called with the same context and builder,
                // and the timing log is posted.
                CoroutineScope(Dispatchers.Main).launch {
                    processBuilder.processCallBack.onMostSimilar(bestFaceName, bestScore, reuseBitmap)
                    bestScore = 0f
                    bestFaceName = ""

                    if (processBuilder.isCallBackAllMatch()) {
                        if (matchedResults.size > 1) {
                            // Entries are ordered by FaceScoreComparator only when there is more
                            // than one, then sent and cleared.
                            matchedResults.sortWith(FaceScoreComparator())
                        }
                        processBuilder.processCallBack.onFaceMatched(matchedResults, reuseBitmap)
                        matchedResults.clear()
                    }
                    FaceSearchManager.getInstance(processBuilder.context)
                        .search(processBuilder.context, processBuilder)
                    processBuilder.processCallBack.onLog(log)
                }

                // Sleeping while the processing flag is still set pauses matching for
                // searchIntervalTime.
                Thread.sleep(processBuilder.searchIntervalTime)
            }
        } else {
            // A frame with no match ends the streak. Tip -2 and the reset happen at most once per
            // 1000 ms after the last match or tip.
            if (System.currentTimeMillis() - lastSearchTime > 1000) {
                MainScope().launch {
                    processBuilder.processCallBack.onProcessTips(-2)
                    lastSearchTime = System.currentTimeMillis()
                    matchStartTime = 0L
                    bestScore = 0f
                    bestFaceName = ""
                    matchedResults.clear()
                }
                Thread.sleep(100)
            }
        }
    }
}
