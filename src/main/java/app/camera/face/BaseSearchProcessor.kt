package app.camera.face

import android.content.Context
import android.graphics.Bitmap
import androidx.camera.core.ImageProxy
import androidx.lifecycle.LiveData
import app.face.embedding.FaceEmbedder
import app.face.store.FaceDao
import com.ai.face.core.db.DatabaseManger
import com.ai.face.faceSearch.search.SearchProcessBuilder
import facedetect.FaceFinder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

abstract class BaseSearchProcessor(private var processBuilder: SearchProcessBuilder) {
    val appContext: Context = processBuilder.context.applicationContext
    val assetFaceFeature: FaceEmbedder = FaceEmbedder(processBuilder.context.assets)

    /**
     * Holds 192 floats, the size of one face feature vector.
     */
    var faceFeatureFloats = FloatArray(192)
    val faceFinder: FaceFinder = FaceFinder(processBuilder.context.assets)

    var searchDbLoaded = false
    var faceSearchReady = false
    private lateinit var faceDbDao: FaceDao
    lateinit var faceLibList: List<FaceBaseModel>

    init {
        // observe must be called on the main thread; tip 0 marks loading start, tip 1 each library
        // update.
        CoroutineScope(Dispatchers.Main).launch {
            processBuilder.processCallBack.onProcessTips(0)
            faceDbDao = DatabaseManger.getInstance(appContext).embeddingDao
            val faceLibLiveData: LiveData<List<FaceBaseModel>?> = faceDbDao.observeEmbeddings()

            faceLibLiveData.observe(processBuilder.lifecycleOwner) {
                // A null emission throws here. faceSearchReady is never reset, so it stays true if
                // the library later empties.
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

    abstract fun analyzeFrame(image: ImageProxy, viewTouched: Int)

    abstract fun matchFace(bitmap1: Bitmap?, bitmap2: Bitmap?)

    abstract fun prepareSearch()
}
