/*
 * Base for face search processors: construction starts loading the stored face embeddings into
 * faceLibList and reports progress through the builder's callback tips 0, 1 and -1. Subclasses
 * implement the image, bitmap and reset entry points using the shared detector, embedder and query
 * buffer. faceLibList is lateinit and throws if read before the first emission; isEnabled turns
 * true only after a non-empty load.
 */
package app.camera.face

import android.content.Context
import android.graphics.Bitmap
import androidx.camera.core.ImageProxy
import androidx.lifecycle.LiveData
import app.face.embedding.FaceEmbedder
import app.face.store.FaceDao
import com.ai.face.core.db.DatabaseManger
import com.ai.face.core.db.SearchEmbedding
import com.ai.face.faceSearch.search.SearchProcessBuilder
import detection.FaceDetector
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

abstract class BaseSearchProcessor(private var processBuilder: SearchProcessBuilder) {
    val appContext: Context = processBuilder.context.applicationContext
    val faceEmbedder: FaceEmbedder = FaceEmbedder(processBuilder.context.assets)

    /**
     * Reusable buffer holding one face embedding of 192 floats.
     */
    var queryEmbedding = FloatArray(192)
    val faceDetector: FaceDetector = FaceDetector(processBuilder.context.assets)

    var searchDbLoaded = false
    var faceSearchReady = false
    private lateinit var faceDbDao: FaceDao
    lateinit var faceLibList: List<SearchEmbedding>
    private var processing = false

    init {
        // Runs on the main dispatcher because LiveData.observe must be called on the main thread.
        CoroutineScope(Dispatchers.Main).launch {
            processBuilder.processCallBack.onProcessTips(0)
            faceDbDao = DatabaseManger.getDatabase(appContext).getEmbeddingDao()
            val faceLibLiveData: LiveData<List<SearchEmbedding>> = faceDbDao.observeEmbeddings()

            faceLibLiveData.observe(processBuilder.lifecycleOwner) {
                // Each emission replaces faceLibList with a fresh copy, so later library changes
                // swap the whole list; a null value throws here.
                faceLibList = it!!.toList()
                processBuilder.processCallBack.onProcessTips(1)
                if (faceLibList.isEmpty()) {
                    processBuilder.processCallBack.onProcessTips(-1)
                } else {
                    faceSearchReady = true
                }
            }
        }
    }

    abstract fun processImage(imageProxy: ImageProxy, rotation: Int)

    abstract fun processBitmap(rgbBitmap: Bitmap, irBitmap: Bitmap?)

    abstract fun reset()

    fun isProcessing(): Boolean = processing

    fun setProcessing(processing: Boolean) {
        this.processing = processing
    }

    /**
     * True once the face library has loaded and holds at least one face.
     */
    fun isEnabled(): Boolean = faceSearchReady
}
