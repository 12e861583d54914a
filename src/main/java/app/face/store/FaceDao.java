/*
 * Declares the storage operations for face embeddings and analysis records: single and bulk
 * inserts, lookups by key, deletes and a live-updating list, with FaceDaoImpl backing them in
 * SQLite.
 */
package app.face.store;

import androidx.lifecycle.LiveData;

import com.ai.face.core.db.SearchEmbedding;

import java.util.List;

import face.runtime.AnalysisResult;

public interface FaceDao {

    void insertEmbedding(SearchEmbedding embedding);

    void insertEmbeddings(List<SearchEmbedding> embeddings);

    void deleteAllEmbeddings();

    List<SearchEmbedding> getAllEmbeddings();

    SearchEmbedding getEmbedding(String faceID);

    LiveData<List<SearchEmbedding>> observeEmbeddings();

    void deleteEmbedding(String faceID);


    void insertAnalysis(AnalysisResult result);

    AnalysisResult getAnalysis(String name);


}
