/*
 * Maps SearchEmbedding rows of match_many_log and AnalysisResult rows of analysis_android to and
 * from SQLite through Room's runtime helpers, storing each embedding's floats as a blob via
 * ByteConverter. The constructor builds the insert adapters and shared delete statements once, and
 * the write methods reuse them. Each write first asserts it is not inside a suspending
 * transaction, then runs in a transaction that commits only if setTransactionSuccessful is
 * reached, and hands borrowed statements back in finally. Reads acquire a pooled RoomSQLiteQuery,
 * find columns by name, rebuild entities row by row and close the cursor in finally.
 * observeEmbeddings repeats its query whenever match_many_log changes.
 */
package app.face.store;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.ai.face.core.db.SearchEmbedding;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import face.runtime.AnalysisResult;

public final class FaceDaoImpl implements FaceDao {

    /**
     * Every statement, transaction and change notification in this class runs on this database.
     */
    public final RoomDatabase database;

    /**
     * With OR REPLACE, a new row that clashes on a unique or primary key replaces the existing row
     * instead of failing the insert.
     */
    public final EntityInsertionAdapter embeddingInsertAdapter;

    public final EntityInsertionAdapter verifyInsertAdapter;

    /**
     * Writes AnalysisResult rows with the same replace-on-conflict rule as the embedding adapter.
     */
    public final EntityInsertionAdapter analysisInsertAdapter;

    /**
     * Compiled once and lent out by acquire; each user must hand it back with release, as the
     * delete methods do in their finally blocks.
     */
    public final SharedSQLiteStatement deleteEmbeddingStatement;

    public final SharedSQLiteStatement deleteAllStatement;

    public FaceDaoImpl(RoomDatabase database) {
        this.database = database;
        this.embeddingInsertAdapter = new EntityInsertionAdapter(database) {
            public String createQuery() {
                // The placeholder order fixes the bind indexes below: 1 faceID, 2 tag, 3 group, 4
                // embedding blob, 5 updateTime, so changing one means changing the other.
                return "INSERT OR REPLACE INTO `match_many_log` (`faceID`,`tag`,`group`,`embedding`,`updateTime`) VALUES (?,?,?,?,?)";
            }

            // Room calls this for each item given to insert; the cast means only SearchEmbedding
            // objects can go through this adapter, anything else throws ClassCastException.
            public void bind(SupportSQLiteStatement statement, Object item) {

                SearchEmbedding entity = (SearchEmbedding) item;
                String faceID = entity.faceID;
                // Null fields are stored as SQL NULL through bindNull rather than passed to
                // bindString.
                if (faceID == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, faceID);
                }

                String tag = entity.tag;
                if (tag == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, tag);
                }

                String group = entity.group;
                if (group == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, group);
                }

                // ByteConverter turns a null embedding into null, giving a NULL column, and any
                // other into a 768-byte blob that a 192-float embedding fills exactly.
                byte[] bytes = ByteConverter.toBytes(entity.embedding);
                if (bytes == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindBlob(4, bytes);
                }

                // updateTime is a primitive long, so it is bound directly with no null case.
                statement.bindLong(5, entity.updateTime);
            }
        };
        this.verifyInsertAdapter = new EntityInsertionAdapter(database) {
            public String createQuery() {
                return "INSERT OR ABORT INTO `verify_once_log` (`faceID`,`embedding`,`updateTime`,`tag`) VALUES (?,?,?,?)";
            }

            public void bind(SupportSQLiteStatement statement, Object t) {
                FaceStoreBase entity = (FaceStoreBase) t;
                NullGuard.requireNull(entity);
                bind(statement, entity);
            }

            public void bind(SupportSQLiteStatement statement, FaceStoreBase entity) {
                throw new NullPointerException();
            }
        };
        this.analysisInsertAdapter = new EntityInsertionAdapter(database) {
            public String createQuery() {
                return "INSERT OR REPLACE INTO `analysis_android` (`name`,`tag`) VALUES (?,?)";
            }

            // Same null handling as the embedding adapter: name goes to index 1 and tag to index
            // 2, matching the column list in createQuery.
            public void bind(SupportSQLiteStatement statement, Object item) {
                AnalysisResult entity = (AnalysisResult) item;
                if (entity.getName() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, entity.getName());
                }

                if (entity.getTag() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, entity.getTag());
                }

            }
        };
        this.deleteEmbeddingStatement = new SharedSQLiteStatement(database) {
            public String createQuery() {
                return "DELETE FROM match_many_log WHERE faceID = ?";
            }
        };
        this.deleteAllStatement = new SharedSQLiteStatement(database) {
            // Unlike the single-row delete, this statement has no placeholders, so nothing is
            // bound before it runs.
            public String createQuery() {
                return "delete from match_many_log";
            }
        };
    }

    /**
     * Collections.EMPTY_LIST is one shared immutable list, so callers cannot add to what this
     * returns.
     */
    public static List getEmptyList() {
        return Collections.EMPTY_LIST;
    }

    /**
     * If insert throws, setTransactionSuccessful is skipped and endTransaction rolls the write
     * back; endTransaction sits in finally so the transaction never stays open.
     */
    @Override
    public void insertEmbedding(SearchEmbedding embedding) {
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();

        try {
            this.embeddingInsertAdapter.insert(embedding);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    /**
     * The whole list goes in one transaction, so a failure on any element rolls back every row of
     * the call; an empty list commits without writing.
     */
    @Override
    public void insertEmbeddings(List<SearchEmbedding> embeddings) {
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();

        try {
            this.embeddingInsertAdapter.insert(embeddings);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    /**
     * Same commit-or-roll-back pattern as insertEmbedding, applied to analysis_android.
     */
    @Override
    public void insertAnalysis(AnalysisResult result) {
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();

        try {
            this.analysisInsertAdapter.insert(result);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    /**
     * Binding happens before the transaction starts; a null faceID binds NULL, and since faceID =
     * NULL is never true in SQL, that call deletes nothing.
     */
    @Override
    public void deleteEmbedding(String faceID) {
        this.database.assertNotSuspendingTransaction();
        SupportSQLiteStatement statement = this.deleteEmbeddingStatement.acquire();
        if (faceID == null) {
            statement.bindNull(1);
        } else {
            statement.bindString(1, faceID);
        }

        this.database.beginTransaction();

        try {
            // The count of removed rows is dropped, so deleting a faceID that is not stored is not
            // an error.
            statement.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            // Released after endTransaction in the same finally, so the shared statement goes back
            // even when the delete throws.
            this.deleteEmbeddingStatement.release(statement);
        }

    }

    /**
     * Clears every row of match_many_log in one transaction, with the same acquire, commit and
     * release order as deleteEmbedding.
     */
    @Override
    public void deleteAllEmbeddings() {
        this.database.assertNotSuspendingTransaction();
        SupportSQLiteStatement statement = this.deleteAllStatement.acquire();
        this.database.beginTransaction();

        try {
            statement.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.deleteAllStatement.release(statement);
        }

    }

    /**
     * Loads the whole table into memory; an empty table gives an empty list, never null.
     */
    @Override
    public List<SearchEmbedding> getAllEmbeddings() {
        String _sql = "select * from match_many_log";
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        this.database.assertNotSuspendingTransaction();
        Cursor _cursor = DBUtil.query(this.database, _statement, false, null);

        try {
            // Columns are found by name, so the result does not depend on their order in the
            // table, and a missing column throws.
            int faceIDIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "faceID");
            int tagIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "tag");
            int groupIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "group");
            int embeddingIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "embedding");
            int updateTimeIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "updateTime");
            // Presizing to the row count avoids growing the list while rows are added.
            List result = new ArrayList(_cursor.getCount());

            while (_cursor.moveToNext()) {
                String faceID;
                if (_cursor.isNull(faceIDIndex)) {
                    faceID = null;
                } else {
                    faceID = _cursor.getString(faceIDIndex);
                }

                byte[] embData;
                if (_cursor.isNull(embeddingIndex)) {
                    embData = null;
                } else {
                    embData = _cursor.getBlob(embeddingIndex);
                }

                // A NULL blob gives a null embedding; otherwise the float count is the blob length
                // divided by 4, e.g. 768 bytes give 192 floats.
                float[] embedding = ByteConverter.toFloats(embData);
                long updateTime = _cursor.getLong(updateTimeIndex);


                // The constructor takes only id, embedding and time, so tag and group are filled
                // in afterwards from their own columns.
                SearchEmbedding entity = new SearchEmbedding(faceID, embedding, updateTime);
                if (_cursor.isNull(tagIndex)) {
                    entity.tag = null;
                } else {
                    entity.tag = _cursor.getString(tagIndex);
                }

                if (_cursor.isNull(groupIndex)) {
                    entity.group = null;
                } else {
                    entity.group = _cursor.getString(groupIndex);
                }
                result.add(entity);
            }

            return result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Reads only the first matching row; with no match moveToFirst is false and null is returned.
     */
    @Override
    public SearchEmbedding getEmbedding(String faceID) {
        String _sql = "SELECT * FROM match_many_log WHERE faceID = ?";
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        // As in deleteEmbedding, a null faceID binds NULL and so matches no row.
        if (faceID == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, faceID);
        }

        this.database.assertNotSuspendingTransaction();
        Cursor _cursor = DBUtil.query(this.database, _statement, false, null);

        SearchEmbedding found;
        try {
            int _cursorIndexOfFaceID = CursorUtil.getColumnIndexOrThrow(_cursor, "faceID");
            int _cursorIndexOfTag = CursorUtil.getColumnIndexOrThrow(_cursor, "tag");
            int _cursorIndexOfGroup = CursorUtil.getColumnIndexOrThrow(_cursor, "group");
            int _cursorIndexOfEmbedding = CursorUtil.getColumnIndexOrThrow(_cursor, "embedding");
            int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "updateTime");
            SearchEmbedding _result = null;
            if (_cursor.moveToFirst()) {
                String _tmpFaceID;
                if (_cursor.isNull(_cursorIndexOfFaceID)) {
                    _tmpFaceID = null;
                } else {
                    _tmpFaceID = _cursor.getString(_cursorIndexOfFaceID);
                }

                byte[] _tmp_1;
                if (_cursor.isNull(_cursorIndexOfEmbedding)) {
                    _tmp_1 = null;
                } else {
                    _tmp_1 = _cursor.getBlob(_cursorIndexOfEmbedding);
                }

                float[] _tmp_2 = ByteConverter.toFloats(_tmp_1);
                long _tmpUpdateTime = _cursor.getLong(_cursorIndexOfUpdateTime);
                _result = new SearchEmbedding(_tmpFaceID, _tmp_2, _tmpUpdateTime);
                if (_cursor.isNull(_cursorIndexOfTag)) {
                    _result.tag = null;
                } else {
                    _result.tag = _cursor.getString(_cursorIndexOfTag);
                }

                if (_cursor.isNull(_cursorIndexOfGroup)) {
                    _result.group = null;
                } else {
                    _result.group = _cursor.getString(_cursorIndexOfGroup);
                }
            }

            found = _result;
        } finally {
            // The cursor and pooled query are released whether or not reading throws; release
            // returns the query to Room's pool, so it must not be used afterwards.
            _cursor.close();
            _statement.release();
        }

        return found;
    }

    /**
     * Room reruns call on a background executor whenever the invalidation tracker reports a change
     * to match_many_log and posts the new list to active observers; the false argument means the
     * query does not run inside a transaction.
     */
    @Override
    public LiveData<List<SearchEmbedding>> observeEmbeddings() {
        String _sql = "select * from match_many_log ";
        // One query object serves every rerun, so it is acquired here and not released after each
        // call.
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        return this.database.getInvalidationTracker().createLiveData(
                new String[]{"match_many_log"}, false, new Callable() {

                    @Override
                    public void finalize() {
                        _statement.release();
                    }

                    @Override
                    public List<SearchEmbedding> call() {
                        // Each run reuses the same statement; only the cursor is closed in
                        // finally.
                        Cursor _cursor = DBUtil.query(database, _statement, false, null);
                        try {
                            int _cursorIndexOfFaceID = CursorUtil.getColumnIndexOrThrow(_cursor, "faceID");
                            int _cursorIndexOfTag = CursorUtil.getColumnIndexOrThrow(_cursor, "tag");
                            int _cursorIndexOfGroup = CursorUtil.getColumnIndexOrThrow(_cursor, "group");
                            int _cursorIndexOfEmbedding = CursorUtil.getColumnIndexOrThrow(_cursor, "embedding");
                            int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "updateTime");
                            List<SearchEmbedding> _result = new ArrayList<>(_cursor.getCount());
                            while (_cursor.moveToNext()) {
                                String _tmpFaceID;
                                if (_cursor.isNull(_cursorIndexOfFaceID)) {
                                    _tmpFaceID = null;
                                } else {
                                    _tmpFaceID = _cursor.getString(_cursorIndexOfFaceID);
                                }
                                byte[] _tmp_1;
                                if (_cursor.isNull(_cursorIndexOfEmbedding)) {
                                    _tmp_1 = null;
                                } else {
                                    _tmp_1 = _cursor.getBlob(_cursorIndexOfEmbedding);
                                }
                                float[] _tmp_2 = ByteConverter.toFloats(_tmp_1);
                                long _tmpUpdateTime = _cursor.getLong(_cursorIndexOfUpdateTime);
                                SearchEmbedding _item = new SearchEmbedding(_tmpFaceID, _tmp_2, _tmpUpdateTime);
                                if (_cursor.isNull(_cursorIndexOfTag)) {
                                    _item.tag = null;
                                } else {
                                    _item.tag = _cursor.getString(_cursorIndexOfTag);
                                }
                                if (_cursor.isNull(_cursorIndexOfGroup)) {
                                    _item.group = null;
                                } else {
                                    _item.group = _cursor.getString(_cursorIndexOfGroup);
                                }
                                _result.add(_item);
                            }
                            return _result;
                        } finally {
                            _cursor.close();
                        }
                    }
                }
        );
    }

    /**
     * Returns the first analysis_android row whose name matches, or null when none does; a null
     * name binds NULL and so finds nothing.
     */
    @Override
    public AnalysisResult getAnalysis(String name) {
        String _sql = "SELECT * FROM analysis_android WHERE name = ?";
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        if (name == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, name);
        }

        this.database.assertNotSuspendingTransaction();
        Cursor _cursor = DBUtil.query(this.database, _statement, false, null);

        AnalysisResult found;
        try {
            int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            int _cursorIndexOfTag = CursorUtil.getColumnIndexOrThrow(_cursor, "tag");
            AnalysisResult _result = null;
            if (_cursor.moveToFirst()) {
                String _tmpName;
                if (_cursor.isNull(_cursorIndexOfName)) {
                    _tmpName = null;
                } else {
                    _tmpName = _cursor.getString(_cursorIndexOfName);
                }

                String _tmpTag;
                if (_cursor.isNull(_cursorIndexOfTag)) {
                    _tmpTag = null;
                } else {
                    _tmpTag = _cursor.getString(_cursorIndexOfTag);
                }

                // Either column may be NULL and is then passed to the constructor as null.
                _result = new AnalysisResult(_tmpName, _tmpTag);
            }

            found = _result;
        } finally {
            _cursor.close();
            _statement.release();
        }

        return found;
    }
}
