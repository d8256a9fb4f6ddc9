/*
 * Persists string settings in one SQLite table and serves them through the ContentProvider
 * contract. Every write funnels through insert: update only fills in the key and delegates, and
 * insert does the upsert, the Settings.Secure mirror and the change notification in that order.
 * Keys travel as the bare selection string rather than a SQL clause, and the uri argument is
 * ignored throughout.
 */
package com.galtara.vanta.hub

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri
import android.provider.Settings
import com.galtara.vanta.core.VantaConfig

/**
 * Key/value store served as a ContentProvider.
 *
 * kv table: (k TEXT PRIMARY KEY, v TEXT). insert = upsert, delete = unset, update = upsert, query
 * = read one key ("v" column). Every committed write notifies VantaConfig.URI so observers react.
 *
 * rail.style / lock.clock / ambient.style are also mirrored into Settings.Secure
 * (vanta_rail_style / vanta_lock_clock / vanta_ambient_style).
 */
class ConfigProvider : ContentProvider() {

    private companion object {
        // kv key -> Settings.Secure name it is mirrored to.
        val SECURE_MIRROR = mapOf(
            "rail.style" to "vanta_rail_style",
            "lock.clock" to "vanta_lock_clock",
            "ambient.style" to "vanta_ambient_style"
        )
    }

    private lateinit var db: Db

    override fun onCreate(): Boolean {
        db = Db(context!!)
        return true
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?,
                       selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        // The cursor always has the single column v and holds zero rows when the key is empty or
        // absent, otherwise one row, whose value may be NULL.
        val cur = MatrixCursor(arrayOf("v"))
        if (selection.isNullOrEmpty()) return cur
        // selection is bound as the k value, so callers pass a key such as rail.style, not a WHERE
        // clause.
        db.readableDatabase.rawQuery("SELECT v FROM kv WHERE k = ?", arrayOf(selection)).use {
            if (it.moveToFirst()) cur.addRow(arrayOf(it.getString(0)))
        }
        return cur
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val k = values?.getAsString("k")
        // A null or empty key fails the call before anything is written.
        if (k.isNullOrEmpty()) throw IllegalArgumentException("missing k")
        // Only k and v are kept, so other columns the caller sent are dropped; a missing v is
        // stored as NULL.
        val cv = ContentValues().apply { put("k", k); put("v", values?.getAsString("v")) }
        // CONFLICT_REPLACE turns a second write to the same key into a replacement instead of a
        // primary-key failure.
        db.writableDatabase.insertWithOnConflict("kv", null, cv, SQLiteDatabase.CONFLICT_REPLACE)
        mirrorToSecure(k, cv.getAsString("v"))
        context?.contentResolver?.notifyChange(VantaConfig.URI, null)
        // The key is URI-encoded, so a key of a b yields a%20b.
        return Uri.withAppendedPath(VantaConfig.URI, Uri.encode(k))
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        if (selection.isNullOrEmpty()) return 0
        // Binding selection as the key means n is 0 or 1; a 0 sends no notification.
        val n = db.writableDatabase.delete("kv", "k = ?", arrayOf(selection))
        if (n > 0) context?.contentResolver?.notifyChange(VantaConfig.URI, null)
        return n
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?,
                        selectionArgs: Array<out String>?): Int {
        val cv = ContentValues(values ?: ContentValues())
        // A k inside values wins over the selection; with neither, insert throws
        // IllegalArgumentException.
        if (!cv.containsKey("k")) {
            // the selection names the key when the values don't
            if (!selection.isNullOrEmpty()) cv.put("k", selection)
        }
        // insert either returns a Uri or throws, so an update that completes reports 1.
        return if (insert(uri, cv) != null) 1 else 0
    }

    override fun getType(uri: Uri): String = "vnd.android.cursor.item/vnd.vanta.kv"

    private fun mirrorToSecure(k: String, v: String?) {
        val name = SECURE_MIRROR[k] ?: return
        try {
            // Any failure is swallowed, so the kv write and notification still happen.
            Settings.Secure.putString(context!!.contentResolver, name, v)
        } catch (t: Throwable) {
            // mirroring is best effort
        }
    }

    /**
     * Version 1 with an empty onUpgrade: raising the version leaves the existing table untouched.
     */
    private class Db(c: Context) : SQLiteOpenHelper(c, "vanta_config.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL("CREATE TABLE kv(k TEXT PRIMARY KEY, v TEXT)")
        }
        override fun onUpgrade(db: SQLiteDatabase, old: Int, new: Int) {}
    }
}
