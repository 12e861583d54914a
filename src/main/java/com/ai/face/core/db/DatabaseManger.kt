/*
 * Defines a Room database over three entity tables with one DAO, stored in a file named
 * android_sys_log. It hands out a single lazily built instance, and that instance allows queries
 * on the main thread.
 */
package com.ai.face.core.db

import face.runtime.AnalysisResult
import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import app.face.store.ByteConverter
import app.face.store.FaceDao
import app.face.store.FaceStoreBase

@TypeConverters(ByteConverter::class)
@Database(entities = [FaceStoreBase::class, SearchEmbedding::class, AnalysisResult::class], version = 1, exportSchema = true)
abstract class DatabaseManger : RoomDatabase() {

    abstract fun getEmbeddingDao(): FaceDao

    companion object {
        /**
         * Volatile makes the instance written inside the lock visible to threads that do the
         * unlocked first check.
         */
        @Volatile
        private lateinit var instance: DatabaseManger

        fun getDatabase(context: Context): DatabaseManger {
            if (!::instance.isInitialized) {
                synchronized(DatabaseManger::class.java) {
                    // The second check, made under the lock, lets only one of two racing threads
                    // build the database. Using the application context keeps the singleton from
                    // holding an Activity.
                    if (!::instance.isInitialized) {
                        instance = Room.databaseBuilder(context.applicationContext, DatabaseManger::class.java, "android_sys_log")
                            .allowMainThreadQueries()
                            .build()
                    }
                }
            }
            return instance
        }

        /**
         * 数据库迁移
         */
        @JvmField
        val MIGRATION_1_2: Migration = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {

            }
        }
    }
}
