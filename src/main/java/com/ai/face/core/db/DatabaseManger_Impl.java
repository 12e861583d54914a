/*
 * Room opens the database through createOpenHelper. On first open, the delegate's createAllTables
 * builds the three face tables plus Room's master table and stamps the identity hash. Every open
 * then runs onOpen, which records the database and starts invalidation tracking over the same
 * three table names that createInvalidationTracker lists. clearAllTables empties the three tables
 * in one transaction. getEmbeddingDao builds its FaceDaoImpl once and returns that same object
 * afterwards.
 */
package com.ai.face.core.db;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import app.face.store.FaceDao;
import app.face.store.FaceDaoImpl;

/**
 * The Room implementation that Room.databaseBuilder looks up for DatabaseManger: it creates the
 * three tables FaceDaoImpl reads and writes, tracks them for LiveData, and hands out one
 * FaceDaoImpl.
 */
public final class DatabaseManger_Impl extends DatabaseManger {
    /**
     * Written into room_master_table and passed to RoomOpenHelper as both expected hashes, so a
     * file opened later must carry this same value in its master row.
     */
    private static final String IDENTITY_HASH = "6f1c2b0e9a1d4c3b8e7f5a2d1c0b9a8e";

    /**
     * Volatile so the double-checked lock in getEmbeddingDao publishes a fully built FaceDaoImpl
     * to other threads.
     */
    private volatile FaceDao faceDao;

    @NonNull
    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(@NonNull DatabaseConfiguration config) {
        // Schema version 1; RoomOpenHelper compares it with the version stored in an existing
        // file.
        RoomOpenHelper.Delegate delegate = new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(@NonNull SupportSQLiteDatabase db) {
                db.execSQL("CREATE TABLE IF NOT EXISTS `match_many_log` (`faceID` TEXT NOT NULL, `tag` TEXT, `group` TEXT, `embedding` BLOB, `updateTime` INTEGER NOT NULL, PRIMARY KEY(`faceID`))");
                db.execSQL("CREATE TABLE IF NOT EXISTS `analysis_android` (`name` TEXT NOT NULL, `tag` TEXT, PRIMARY KEY(`name`))");
                db.execSQL("CREATE TABLE IF NOT EXISTS `verify_once_log` (`faceID` TEXT NOT NULL, `embedding` BLOB, `updateTime` INTEGER NOT NULL, `tag` TEXT, PRIMARY KEY(`faceID`))");
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // Room reads its identity hash back from this one fixed row; INSERT OR REPLACE
                // keeps a single row if it runs again.
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '" + IDENTITY_HASH + "')");
            }

            @Override
            public void dropAllTables(@NonNull SupportSQLiteDatabase db) {
                db.execSQL("DROP TABLE IF EXISTS `match_many_log`");
                db.execSQL("DROP TABLE IF EXISTS `analysis_android`");
                db.execSQL("DROP TABLE IF EXISTS `verify_once_log`");
            }

            @Override
            public void onCreate(@NonNull SupportSQLiteDatabase db) {
            }

            @Override
            public void onOpen(@NonNull SupportSQLiteDatabase db) {
                // mDatabase must be set before the tracker is started, because the tracker works
                // on the open database.
                mDatabase = db;
                internalInitInvalidationTracker(db);
            }

            @NonNull
            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(@NonNull SupportSQLiteDatabase db) {
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        };
        SupportSQLiteOpenHelper.Configuration configuration = SupportSQLiteOpenHelper.Configuration.builder(config.context)
                .name(config.name)
                .callback(new RoomOpenHelper(config, delegate, IDENTITY_HASH, IDENTITY_HASH))
                .build();
        // For Room.inMemoryDatabaseBuilder, as FaceDaoImplTest uses, config.name is null and the
        // factory opens an in-memory SQLite database instead of a file.
        return config.sqliteOpenHelperFactory.create(configuration);
    }

    @NonNull
    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // These names must match the tables created above; FaceDaoImplTest shows LiveData from
        // observeEmbeddings re-emitting after each insert or delete on match_many_log.
        return new InvalidationTracker(this, "match_many_log", "analysis_android", "verify_once_log");
    }

    @Override
    public void clearAllTables() {
        SupportSQLiteDatabase db = getOpenHelper().getWritableDatabase();
        // If any DELETE throws, setTransactionSuccessful is skipped and endTransaction in the
        // finally block rolls all three deletes back.
        beginTransaction();
        try {
            db.execSQL("DELETE FROM `match_many_log`");
            db.execSQL("DELETE FROM `analysis_android`");
            db.execSQL("DELETE FROM `verify_once_log`");
            setTransactionSuccessful();
        } finally {
            endTransaction();
        }
    }

    @NonNull
    @Override
    public FaceDao getEmbeddingDao() {
        // The first check avoids locking once the DAO exists, and the second, under the lock,
        // stops two threads from each building one.
        if (faceDao == null) {
            synchronized (this) {
                if (faceDao == null) faceDao = new FaceDaoImpl(this);
            }
        }
        return faceDao;
    }
}
