/*
 * Opens the app's single Room database on first use and registers the upgrade from schema version
 * 1 to 2.
 */
package com.cyriro.data

import androidx.room.Room
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.cyriro.App

object DatabaseHolder {

    /**
     * Kotlin's default lazy is synchronized, so concurrent first accesses still build only one
     * database.
     */
    private val databaseLazy = lazy {
        val builder = Room.databaseBuilder(
            App.instance,
            AppDatabase::class.java, "app-database"
        )
        builder.addMigrations(MIGRATION_1_2)

        builder.build()
    }

    val MIGRATION_1_2 = object : Migration(1, 2) {
        override fun migrate(database: SupportSQLiteDatabase) {
            // Existing rows get 0, so they read as not classic; the default matches the
            // defaultValue on Question.isClassic, which Room compares when it validates the
            // migrated schema.
            database.execSQL("ALTER TABLE questions  ADD COLUMN classic INTEGER NOT NULL DEFAULT 0")
        }
    }

    val database: AppDatabase by databaseLazy

}
