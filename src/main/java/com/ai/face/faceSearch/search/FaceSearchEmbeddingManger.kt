/*
 * Keeps face embeddings for search in a database through a DAO held in the companion object, and
 * one variant also writes the face bitmap to a file. Callers get the single instance through
 * getInstance, which fills the shared DAO; until that has run, every write does nothing and reads
 * return null or an empty list. Writes each start a new IO coroutine and return at once, so a read
 * right after a write may not see it yet, while reads run on the calling thread.
 */
package com.ai.face.faceSearch.search

import android.app.Application
import android.graphics.Bitmap

import com.ai.face.base.utils.BitmapUtils
import com.ai.face.core.db.DatabaseManger
import com.ai.face.core.db.SearchEmbedding
import app.face.store.FaceDao

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class FaceSearchEmbeddingManger private constructor(mContext: Application) {

    fun insertOrUpdateFace(
        bitmap: Bitmap,
        path: String,
        name: String,
        faceEmbedding: FloatArray
    ) {
        CoroutineScope(Dispatchers.IO).launch {
            // The file path is path and name joined with no separator, so path needs its own
            // trailing separator; the image is written before the row is inserted, within this
            // coroutine.
            BitmapUtils.saveBitmap(bitmap, path + name)
            // Each stored row carries the current wall-clock time in milliseconds.
            searchDao?.insertEmbedding(
                SearchEmbedding(
                    name,
                    faceEmbedding,
                    System.currentTimeMillis()
                )
            )
        }
    }

    fun insertOrUpdateFaceEmbedding(name: String, faceEmbedding: FloatArray) {
        CoroutineScope(Dispatchers.IO).launch {
            searchDao?.insertEmbedding(
                SearchEmbedding(
                    name,
                    faceEmbedding,
                    System.currentTimeMillis()
                )
            )
        }
    }

    fun insertOrUpdateFaceEmbeddings(list: List<SearchEmbedding>) {
        CoroutineScope(Dispatchers.IO).launch {
            searchDao?.insertEmbeddings(list)
        }
    }

    fun deleteFaceEmbedding(faceID: String) {
        CoroutineScope(Dispatchers.IO).launch {
            searchDao?.deleteEmbedding(faceID)
        }
    }

    fun clearFaceEmbeddings() {
        // Separate calls launch independent coroutines with no fixed order of completion, so a
        // clear followed by an insert may finish in either order.
        CoroutineScope(Dispatchers.IO).launch {
            searchDao?.deleteAllEmbeddings()
        }
    }

    fun getFaceEmbedding(faceID: String): SearchEmbedding? {
        return searchDao?.getEmbedding(faceID)
    }

    fun getFaceEmbeddings(): List<SearchEmbedding> {
        return searchDao?.getAllEmbeddings() ?: emptyList()
    }

    companion object {

        private var searchDao: FaceDao? = null

        @Volatile
        private var instance: FaceSearchEmbeddingManger? = null
        fun getInstance(application: Application): FaceSearchEmbeddingManger {
            if (instance == null) {
                synchronized(FaceSearchEmbeddingManger::class.java) {
                    if (instance == null) {
                        // searchDao is set before instance is published, so a thread that sees
                        // instance non-null on the unlocked check also sees searchDao.
                        searchDao = DatabaseManger.getDatabase(application).getEmbeddingDao()
                        instance = FaceSearchEmbeddingManger(application)
                    }
                }
            }
            return instance!!
        }
    }
}
