/*
 * Room maps each public field to a column of match_many_log. FaceDaoImplTest shows that a second
 * insert with an existing faceID replaces that row.
 */
package com.ai.face.core.db;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * One face of the search library: a row of match_many_log.
 */
@Entity(tableName = "match_many_log")
public class SearchEmbedding {
    @PrimaryKey
    @NonNull
    public String faceID;
    public String tag;
    public String group;
    public float[] embedding;
    public long updateTime;

    /**
     * tag and group are left null; FaceDaoImplTest reads them back as null.
     */
    public SearchEmbedding(@NonNull String faceID, float[] embedding, long updateTime) {
        this.faceID = faceID;
        this.embedding = embedding;
        this.updateTime = updateTime;
    }
}
