package com.ai.face.faceSearch.search

import android.app.Application
import android.graphics.Bitmap
import android.util.Log
import com.ai.face.base.utils.BitmapUtils
import com.ai.face.core.db.DatabaseManger
import com.ai.face.core.db.SearchEmbedding
import detection.FaceAligner
import detection.FaceDetector
import app.device.EventLog
import app.face.embedding.FaceEmbedder
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import app.face.store.FaceDao
import imaging.BitmapUtils2

/**
 * Keeps face image files on disk and their embeddings in the database in step; the private
 * constructor means instances come only from getInstance.
 */
class FaceSearchImagesManger private constructor(mContext: Application) {
    private val faceEmbedder: FaceEmbedder = FaceEmbedder(mContext.assets)
    private val faceDetector: FaceDetector = FaceDetector(mContext.assets)

    companion object {
        @Volatile
        private var instance: FaceSearchImagesManger? = null
        // Set together with instance inside the lock, so it stays null until the first getInstance
        // call; each database call uses ?. and is skipped while it is null.
        private var searchDao: FaceDao? = null
        // Double-checked locking: the outer check skips the lock once an instance exists, and the
        // inner check stops two threads from each building one. Later calls ignore their
        // application argument.
        fun getInstance(application: Application): FaceSearchImagesManger {
            if (instance == null) {
                synchronized(FaceSearchImagesManger::class.java) {
                    if (instance == null) {
                        instance = FaceSearchImagesManger(application)
                        searchDao =
                            DatabaseManger.getDatabase(application).getEmbeddingDao()
                    }
                }
            }
            return instance!!
        }
    }


    /**
     * Returns true only when the file existed and was deleted. The embedding row, keyed by the
     * bare file name such as 1.jpg, is removed later on an IO coroutine, so it may still exist
     * when this returns.
     */
    fun deleteFaceImage(pathName: String): Boolean {
        val file = File(pathName)
        if (file.exists()) {
            if (file.delete()) {
                val fileName = file.name
                //  如果需要存储到数据库中 则这个图片在数据库中的名称  尾这个文件的名称 eg：唯一性 1.jpg
                CoroutineScope(Dispatchers.IO).launch {
                    searchDao?.deleteEmbedding(fileName)
                }
                return true
            } else {
                return false
            }
        }else{
            return false
        }

    }


    /**
     * Embeddings are cleared asynchronously whether or not the path exists; the return value
     * reports only whether the path existed.
     */
    fun clearFaceImages(path: String): Boolean {
        //  清除人脸库的时候，数据库的人脸embedding 也需要进行清除
        CoroutineScope(Dispatchers.IO).launch {
            searchDao?.deleteAllEmbeddings()
        }

        val file = File(path)
        if(file.exists()){
            deleteRecursive(file)
            return true
        }else {
            return false
        }
    }

    /**
     * Walks directories depth-first and deletes each regular file it reaches.
     */
    private fun deleteRecursive(file: File) {
        if (file.isDirectory) {
            for (child in file.listFiles()!!) {
                deleteRecursive(child)
            }
        }else if(file.exists()){
            file.delete()
        }
    }


    fun insertOrUpdateFaceDep(
        bitmap: Bitmap,
        path: String,
        name: String,
        faceEmbedding: FloatArray
    ){
        // Only logs; no image or embedding is stored.
        Log.e("Dep 失效","方法已经迁移到FaceSearchEmbeddingManger中 insertOrUpdateFace")
    }

    /**
     * Results come only through callBack: onFailed runs on the calling thread, and onSuccess runs
     * later on the main thread.
     */
    fun insertOrUpdateFaceImage(
        bitmap: Bitmap,
        pathName: String,
        callBack: Callback?
    ) {
        var image = bitmap
        // Only non-square images narrower than 300 are padded to a square; wider ones are detected
        // as they are.
        if (image.width != image.height && image.width < 300) {
            image = BitmapUtils.padToSquare(image)
        }
        val faceDetections = faceDetector.detectFaces(image, 122)
        // Exactly one face must be found; zero or several faces end the call with onFailed before
        // any file is touched.
        if (faceDetections.isEmpty()) {
            callBack?.onFailed("No face Detected or face area too small - $pathName")
            return
        } else if (faceDetections.size > 1) {
            EventLog.recordMark("Add Face", "Detected too much faces $pathName")
            callBack?.onFailed("Detected too much faces - $pathName")
            return
        }
        val file = File(pathName)
        val parentFile = file.absoluteFile.parentFile
        if (!parentFile.exists()) {
            parentFile.mkdirs()
        }
        val faceDetection = faceDetections[0]
        // The face is aligned from its landmarks and then detected again, so the crop rectangle
        // comes from the aligned image.
        image = FaceAligner.align(image, faceDetection.landmarks)
        val alignedFaceDetections = faceDetector.detectFaces(image, 122)
        if (alignedFaceDetections.isNotEmpty()) {
            val detection = alignedFaceDetections[0]
            detection.adjustRect()
            // Clipping to the image bounds keeps the crop rectangle inside the bitmap.
            detection.clipRect(image.width, image.height)
            image = BitmapUtils2.cropBitmap(image, detection.getRect())
            //  删除加入之前所要进行更新的对象
            if (file.exists()) {
                // An existing file at the same path is replaced, so this call both inserts and
                // updates.
                file.delete()
            }
            // 保存图片
            BitmapUtils.saveBitmap(image, pathName)
            //  计算人脸特征向量
            val faceEmbedding = faceEmbedder.getEmbedding(image)
            // The insert call and a 70 ms delay both finish on IO before onSuccess is posted to
            // the main thread.
            CoroutineScope(Dispatchers.IO).launch {
                //  如果需要存储到数据库中 则这个图片在数据库中的名称  尾这个文件的名称 eg：唯一性 1.jpg
                searchDao?.insertEmbedding(SearchEmbedding(file.name,faceEmbedding, System.currentTimeMillis()))
                delay(70)

                launch(Dispatchers.Main){
                    callBack?.onSuccess(image, faceEmbedding)
                }

            }
        } else {
            // Reached when the aligned image shows no face; nothing is saved.
            EventLog.recordMark("Add Face", "矫正人脸失败 $pathName")
            callBack?.onFailed("face align error - $pathName")
        }
    }


    interface Callback {
        fun onSuccess(bitmap: Bitmap, faceEmbedding: FloatArray)
        fun onFailed(msg: String)
    }
}
