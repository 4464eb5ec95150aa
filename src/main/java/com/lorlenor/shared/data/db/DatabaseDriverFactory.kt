/*
 * Builds the SQLDelight driver for the app's Android SQLite database file. It creates the database
 * from LorlenorDatabase.Schema and attaches an open callback that runs LibrarySchemaCompat.
 */
package com.lorlenor.shared.data.db

import android.content.Context
import androidx.sqlite.db.SupportSQLiteDatabase
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.driver.android.AndroidSqliteDriver

class DatabaseDriverFactory(private val context: Context) {

    fun createDriver(): SqlDriver {
        // Applies the library schema compatibility upgrade every time the database is opened.
        val callback = object : AndroidSqliteDriver.Callback(
            schema = LorlenorDatabase.Schema,
        ) {
            override fun onOpen(db: SupportSQLiteDatabase) {
                super.onOpen(db)
                // This runs after the base onOpen, so the compatibility step sees the database as
                // the driver has opened it.
                LibrarySchemaCompat.upgrade(db)
            }
        }
        // The driver and the callback get the same schema, so creation and version migration both
        // follow that one schema.
        return AndroidSqliteDriver(
            schema = LorlenorDatabase.Schema,
            context = context,
            name = "lorlenor_p11.db",
            callback = callback,
        )
    }
}
