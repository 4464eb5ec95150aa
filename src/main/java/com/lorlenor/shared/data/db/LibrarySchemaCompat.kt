package com.lorlenor.shared.data.db

import android.database.Cursor
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Repair helper for installs stuck on a drifted library DB.
 * Keeps app-managed tables readable after partial upgrades (e.g. yarn_form, meta).
 */
internal object LibrarySchemaCompat {

    /**
     * The caller supplies an open database. The repair commits as a whole, or is rolled back by
     * endTransaction if an uncaught exception escapes any pass.
     */
    fun upgrade(db: SupportSQLiteDatabase) {
        db.beginTransaction()
        try {
            // Tables must exist before the column pass. CREATE TABLE IF NOT EXISTS leaves an
            // existing older table untouched, and the column pass then fills in what that table
            // lacks.
            createMissingTables(db)
            // Columns come before indexes because an index on a column such as yarn.brand cannot
            // be built while the column is missing, and that failure would be skipped silently.
            addMissingColumns(db)
            createMissingIndexes(db)
            // Reached only when no pass threw; without this mark endTransaction discards every
            // change.
            db.setTransactionSuccessful()
        } finally {
            // Runs on both paths, committing if the transaction was marked successful and rolling
            // back otherwise.
            db.endTransaction()
        }
    }

    private fun createMissingTables(db: SupportSQLiteDatabase) {
        // Not wrapped in runCatching, so an error here aborts upgrade and rolls back the
        // transaction; tables that already exist are left as they are.
        for (sql in ddl) db.execSQL(sql)
    }

    private fun addMissingColumns(db: SupportSQLiteDatabase) {
        // Tables just created from ddl still pass through here. This matters because the map lists
        // columns that ddl lacks, such as pattern.designer or project.inventory_deducted.
        for ((table, defs) in columns) {
            // Skips any table that sqlite_master does not report, since ALTER TABLE on it would
            // fail.
            if (!tableExists(db, table)) continue
            // Read once per table, before any ALTER, so the set does not include columns added
            // inside this loop.
            val existing = columnNames(db, table)
            for ((name, spec) in defs) {
                // Columns that already exist are never altered, so one that is present with a
                // different type or constraint keeps it.
                if (name in existing) continue
                // SQLite rejects ADD COLUMN with NOT NULL unless a non-null default is given, so
                // every NOT NULL spec in columns carries a DEFAULT (for example, fiber gets '').
                // Any rejected ALTER is swallowed, and the remaining columns are still tried.
                runCatching { db.execSQL("ALTER TABLE $table ADD COLUMN $name $spec") }
            }
        }
    }

    private fun createMissingIndexes(db: SupportSQLiteDatabase) {
        // Each index is tried on its own. One that cannot be built, such as yarn_barcode_unique
        // when two rows share a non-null barcode, is skipped and the others still run.
        for (sql in indexes) runCatching { db.execSQL(sql) }
        // Runs after the column pass, so back_length and name may already have been added to an
        // older body_measurement table.
        migrateBodyMeasurement(db)
    }

    /** Copies legacy torso_length into back_length and names the default profile. */
    private fun migrateBodyMeasurement(db: SupportSQLiteDatabase) {
        if (!tableExists(db, "body_measurement")) return
        // Read after the column pass, so the set includes any columns that pass just added.
        val cols = columnNames(db, "body_measurement")
        // Both columns must exist. A table created from ddl has no torso_length, so the copy
        // happens only on tables that predate back_length.
        if ("torso_length" in cols && "back_length" in cols) {
            runCatching {
                // Fills only empty back_length values. A row with torso_length 42.0 and
                // back_length NULL gets 42.0, while a row already holding back_length 40.0 is
                // untouched, and a second run finds no rows to change.
                db.execSQL(
                    """
                    UPDATE body_measurement
                    SET back_length = torso_length
                    WHERE back_length IS NULL AND torso_length IS NOT NULL
                    """.trimIndent(),
                )
            }
        }
        // Only the row with id 'default' is renamed, and only when its name is NULL or empty, so a
        // name the user has set is kept.
        if ("name" in cols) {
            runCatching {
                // The empty check also catches old rows that just received the '' default when the
                // column pass added name.
                db.execSQL(
                    """
                    UPDATE body_measurement
                    SET name = '默认'
                    WHERE (name IS NULL OR name = '') AND id = 'default'
                    """.trimIndent(),
                )
            }
        }
    }

    /**
     * True when at least one sqlite_master row names the table. The name is bound as a parameter,
     * and use closes the cursor.
     */
    private fun tableExists(db: SupportSQLiteDatabase, table: String): Boolean =
        db.query(
            "SELECT 1 FROM sqlite_master WHERE type = 'table' AND name = ?",
            arrayOf(table),
        ).use { it.moveToFirst() }

    private fun columnNames(db: SupportSQLiteDatabase, table: String): Set<String> {
        val names = mutableSetOf<String>()
        db.query("PRAGMA table_info($table)").use { cursor ->
            val nameIdx = cursor.getColumnIndex("name")
            while (cursor.moveToNext()) names.add(cursor.getString(nameIdx))
        }
        return names
    }

    /** Every library table — safe to run on any drift level. */
    private val ddl = listOf(
        """
        CREATE TABLE IF NOT EXISTS body_measurement (
            id TEXT NOT NULL PRIMARY KEY,
            name TEXT NOT NULL DEFAULT '',
            template_id TEXT NOT NULL DEFAULT 'woman_m',
            head_circumference REAL,
            neck_circumference REAL,
            bust REAL,
            waist REAL,
            hip REAL,
            back_waist_hip_height REAL,
            shoulder REAL,
            back_length REAL,
            arm_length REAL,
            armhole_circumference REAL,
            upper_arm_circumference REAL,
            elbow_circumference REAL,
            wrist_circumference REAL,
            under_bust REAL,
            bust_separation REAL,
            waist_to_knee REAL,
            updated_at INTEGER NOT NULL
        )
        """.trimIndent(),
        """
        CREATE TABLE IF NOT EXISTS item_category (
            id TEXT NOT NULL PRIMARY KEY,
            name TEXT NOT NULL,
            kind TEXT NOT NULL,
            sort_order INTEGER NOT NULL DEFAULT 0,
            created_at INTEGER NOT NULL
        )
        """.trimIndent(),
        """
        CREATE TABLE IF NOT EXISTS item_category_link (
            category_id TEXT NOT NULL,
            item_id TEXT NOT NULL,
            PRIMARY KEY(category_id, item_id)
        )
        """.trimIndent(),
        """
        CREATE TABLE IF NOT EXISTS entitlement (
            id TEXT NOT NULL PRIMARY KEY,
            is_pro INTEGER NOT NULL DEFAULT 0,
            product_id TEXT,
            purchase_token TEXT,
            unlocked_at INTEGER
        )
        """.trimIndent(),
        """
        CREATE TABLE IF NOT EXISTS meta (
            key TEXT NOT NULL PRIMARY KEY,
            value TEXT NOT NULL
        )
        """.trimIndent(),
        """
        CREATE TABLE IF NOT EXISTS pattern (
            id TEXT NOT NULL PRIMARY KEY,
            title TEXT NOT NULL,
            pdf_path TEXT NOT NULL,
            style TEXT,
            color_tags TEXT,
            season TEXT,
            difficulty TEXT,
            knitted_before INTEGER NOT NULL DEFAULT 0,
            yarn_requirements_json TEXT,
            stitch_tags TEXT,
            structure_notes TEXT,
            sizes_json TEXT,
            gauge_text TEXT,
            image_paths TEXT NOT NULL DEFAULT '[]',
            cover_image_path TEXT,
            is_draft INTEGER NOT NULL DEFAULT 0,
            created_at INTEGER NOT NULL,
            updated_at INTEGER NOT NULL
        )
        """.trimIndent(),
        """
        CREATE TABLE IF NOT EXISTS pattern_annotation (
            id TEXT NOT NULL PRIMARY KEY,
            pattern_id TEXT NOT NULL,
            page INTEGER NOT NULL,
            row_number INTEGER,
            x_norm REAL,
            y_norm REAL,
            note TEXT NOT NULL,
            created_at INTEGER NOT NULL
        )
        """.trimIndent(),
        """
        CREATE TABLE IF NOT EXISTS pattern_progress (
            pattern_id TEXT NOT NULL PRIMARY KEY,
            current_page INTEGER NOT NULL DEFAULT 0,
            current_row INTEGER,
            highlight_json TEXT,
            last_opened_at INTEGER NOT NULL
        )
        """.trimIndent(),
        """
            CREATE TABLE IF NOT EXISTS project (
            id TEXT NOT NULL PRIMARY KEY,
            name TEXT NOT NULL,
            pattern_id TEXT,
            needle_mm REAL,
            strands INTEGER,
            gauge_stitches REAL,
            gauge_rows REAL,
            cast_on_stitches INTEGER,
            knit_rows INTEGER,
            selected_size_label TEXT,
            satisfaction_stars INTEGER,
            time_spent_ms INTEGER,
            status TEXT NOT NULL,
            progress_percent INTEGER,
            notes TEXT,
            is_draft INTEGER NOT NULL DEFAULT 0,
            created_at INTEGER NOT NULL,
            updated_at INTEGER NOT NULL
        )
        """.trimIndent(),
        """
        CREATE TABLE IF NOT EXISTS project_yarn (
            project_id TEXT NOT NULL,
            yarn_id TEXT NOT NULL,
            used_grams REAL,
            PRIMARY KEY(project_id, yarn_id)
        )
        """.trimIndent(),
        """
        CREATE TABLE IF NOT EXISTS project_annotation (
            id TEXT NOT NULL PRIMARY KEY,
            project_id TEXT NOT NULL,
            pattern_id TEXT NOT NULL,
            page INTEGER NOT NULL,
            x_norm REAL,
            y_norm REAL,
            note TEXT NOT NULL,
            font_size REAL NOT NULL DEFAULT 14,
            color_argb INTEGER NOT NULL DEFAULT -16777216,
            created_at INTEGER NOT NULL
        )
        """.trimIndent(),
        """
        CREATE TABLE IF NOT EXISTS project_reader_state (
            project_id TEXT NOT NULL PRIMARY KEY,
            current_page INTEGER NOT NULL DEFAULT 0,
            zoom REAL NOT NULL DEFAULT 1.0,
            ruler_enabled INTEGER NOT NULL DEFAULT 0,
            ruler_horizontal INTEGER NOT NULL DEFAULT 1,
            ruler_norm REAL NOT NULL DEFAULT 0.5,
            ruler_v_norm REAL NOT NULL DEFAULT 0.5,
            rulers_json TEXT NOT NULL DEFAULT '[]',
            last_opened_at INTEGER NOT NULL
        )
        """.trimIndent(),
        """
        CREATE TABLE IF NOT EXISTS project_timeline_entry (
            id TEXT NOT NULL PRIMARY KEY,
            project_id TEXT NOT NULL,
            entry_at INTEGER NOT NULL,
            progress_percent INTEGER,
            status_snapshot TEXT,
            note TEXT NOT NULL,
            image_paths TEXT NOT NULL DEFAULT '[]',
            created_at INTEGER NOT NULL
        )
        """.trimIndent(),
        """
        CREATE TABLE IF NOT EXISTS knit_stash_item (
            pattern_id TEXT NOT NULL PRIMARY KEY,
            added_at INTEGER NOT NULL
        )
        """.trimIndent(),
        """
        CREATE TABLE IF NOT EXISTS yarn (
            id TEXT NOT NULL PRIMARY KEY,
            name TEXT NOT NULL,
            brand TEXT,
            color_name TEXT NOT NULL,
            color_hex TEXT,
            weight TEXT NOT NULL,
            nm_value REAL,
            thickness_mode TEXT NOT NULL DEFAULT 'Weight',
            fiber TEXT NOT NULL,
            price REAL,
            total_grams REAL,
            remaining_grams REAL,
            gauge_stitches REAL,
            gauge_rows REAL,
            gauge_needle_mm REAL,
            barcode TEXT,
            image_paths TEXT NOT NULL DEFAULT '[]',
            color_card_image_path TEXT,
            notes TEXT,
            for_sale INTEGER NOT NULL DEFAULT 0,
            sold INTEGER NOT NULL DEFAULT 0,
            liked INTEGER NOT NULL DEFAULT 0,
            purchase_channel TEXT,
            storage_location TEXT,
            purchased_at INTEGER,
            yarn_form TEXT,
            is_draft INTEGER NOT NULL DEFAULT 0,
            created_at INTEGER NOT NULL,
            updated_at INTEGER NOT NULL
        )
        """.trimIndent(),
    )

    /**
     * Maps each table to the columns older databases may lack, each paired with the spec appended
     * after ADD COLUMN. Listed columns that already exist are skipped, and tables absent from the
     * map get no column pass.
     */
    private val columns = mapOf(
        "yarn" to listOf(
            "brand" to "TEXT",
            "color_hex" to "TEXT",
            "nm_value" to "REAL",
            "thickness_mode" to "TEXT NOT NULL DEFAULT 'Weight'",
            "fiber" to "TEXT NOT NULL DEFAULT ''",
            "price" to "REAL",
            "total_grams" to "REAL",
            "remaining_grams" to "REAL",
            "gauge_stitches" to "REAL",
            "gauge_rows" to "REAL",
            "gauge_needle_mm" to "REAL",
            "barcode" to "TEXT",
            "image_paths" to "TEXT NOT NULL DEFAULT '[]'",
            "color_card_image_path" to "TEXT",
            "notes" to "TEXT",
            "for_sale" to "INTEGER NOT NULL DEFAULT 0",
            "sold" to "INTEGER NOT NULL DEFAULT 0",
            "liked" to "INTEGER NOT NULL DEFAULT 0",
            "purchase_channel" to "TEXT",
            "storage_location" to "TEXT",
            "purchased_at" to "INTEGER",
            "yarn_form" to "TEXT",
            "is_draft" to "INTEGER NOT NULL DEFAULT 0",
        ),
        "pattern" to listOf(
            "style" to "TEXT",
            "pdf_display_name" to "TEXT",
            "designer" to "TEXT",
            "knitting_method" to "TEXT",
            "color_tags" to "TEXT",
            "season" to "TEXT",
            "audience" to "TEXT",
            "difficulty" to "TEXT",
            "knitted_before" to "INTEGER NOT NULL DEFAULT 0",
            "yarn_requirements_json" to "TEXT",
            "stitch_tags" to "TEXT",
            "structure_notes" to "TEXT",
            "sizes_json" to "TEXT",
            "gauge_text" to "TEXT",
            "image_paths" to "TEXT NOT NULL DEFAULT '[]'",
            "cover_image_path" to "TEXT",
            "resources_json" to "TEXT",
            "is_draft" to "INTEGER NOT NULL DEFAULT 0",
            "liked" to "INTEGER NOT NULL DEFAULT 0",
        ),
        "project" to listOf(
            "pattern_id" to "TEXT",
            "needle_mm" to "REAL",
            "strands" to "INTEGER",
            "gauge_stitches" to "REAL",
            "gauge_rows" to "REAL",
            "cast_on_stitches" to "INTEGER",
            "knit_rows" to "INTEGER",
            "selected_size_label" to "TEXT",
            "satisfaction_stars" to "INTEGER",
            "time_spent_ms" to "INTEGER",
            "progress_percent" to "INTEGER",
            "notes" to "TEXT",
            "is_draft" to "INTEGER NOT NULL DEFAULT 0",
            "inventory_deducted" to "INTEGER NOT NULL DEFAULT 0",
        ),
        "project_yarn" to listOf("used_grams" to "REAL"),
        "project_annotation" to listOf(
            "font_size" to "REAL NOT NULL DEFAULT 14",
            "color_argb" to "INTEGER NOT NULL DEFAULT -16777216",
        ),
        "project_reader_state" to listOf(
            "zoom" to "REAL NOT NULL DEFAULT 1.0",
            "ruler_enabled" to "INTEGER NOT NULL DEFAULT 0",
            "ruler_horizontal" to "INTEGER NOT NULL DEFAULT 1",
            "ruler_norm" to "REAL NOT NULL DEFAULT 0.5",
            "ruler_v_norm" to "REAL NOT NULL DEFAULT 0.5",
            "rulers_json" to "TEXT NOT NULL DEFAULT '[]'",
        ),
        "project_timeline_entry" to listOf(
            "progress_percent" to "INTEGER",
            "status_snapshot" to "TEXT",
            "image_paths" to "TEXT NOT NULL DEFAULT '[]'",
        ),
        "item_category" to listOf(
            "sort_order" to "INTEGER NOT NULL DEFAULT 0",
        ),
        "body_measurement" to listOf(
            "name" to "TEXT NOT NULL DEFAULT ''",
            "template_id" to "TEXT NOT NULL DEFAULT 'woman_m'",
            "head_circumference" to "REAL",
            "neck_circumference" to "REAL",
            "back_waist_hip_height" to "REAL",
            "back_length" to "REAL",
            "armhole_circumference" to "REAL",
            "upper_arm_circumference" to "REAL",
            "elbow_circumference" to "REAL",
            "wrist_circumference" to "REAL",
            "under_bust" to "REAL",
            "bust_separation" to "REAL",
            "waist_to_knee" to "REAL",
        ),
    )

    /**
     * Every statement uses IF NOT EXISTS, so running it again is harmless. yarn_barcode_unique is
     * partial: any number of rows may have a NULL barcode, but non-null barcodes must be unique.
     */
    private val indexes = listOf(
        "CREATE INDEX IF NOT EXISTS item_category_kind_idx ON item_category(kind, sort_order)",
        "CREATE INDEX IF NOT EXISTS item_category_link_item_idx ON item_category_link(item_id)",
        "CREATE INDEX IF NOT EXISTS item_category_link_category_idx ON item_category_link(category_id)",
        "CREATE INDEX IF NOT EXISTS knit_stash_added_idx ON knit_stash_item(added_at DESC)",
        "CREATE INDEX IF NOT EXISTS pattern_season_idx ON pattern(season)",
        "CREATE INDEX IF NOT EXISTS pattern_difficulty_idx ON pattern(difficulty)",
        "CREATE INDEX IF NOT EXISTS pattern_annotation_pattern_page_idx ON pattern_annotation(pattern_id, page)",
        "CREATE INDEX IF NOT EXISTS project_status_idx ON project(status)",
        "CREATE INDEX IF NOT EXISTS project_annotation_project_page_idx ON project_annotation(project_id, page)",
        "CREATE INDEX IF NOT EXISTS project_timeline_project_idx ON project_timeline_entry(project_id, entry_at DESC)",
        "CREATE UNIQUE INDEX IF NOT EXISTS yarn_barcode_unique ON yarn(barcode) WHERE barcode IS NOT NULL",
        "CREATE INDEX IF NOT EXISTS yarn_weight_idx ON yarn(weight)",
        "CREATE INDEX IF NOT EXISTS yarn_color_name_idx ON yarn(color_name)",
        "CREATE INDEX IF NOT EXISTS yarn_fiber_idx ON yarn(fiber)",
        "CREATE INDEX IF NOT EXISTS yarn_brand_idx ON yarn(brand)",
    )
}
