/*
 * Gives a web point-of-sale app an encrypted SQLCipher database on the device so it can keep
 * working offline. saveBootstrap replaces one branch's catalog, category, option, customer and
 * payment-method rows from a snapshot and keeps the raw snapshot in settings; the read methods
 * then return the stored JSON payloads for a branch. Offline login saves a salted PBKDF2 hash per
 * store code and user, which validateOfflineLogin checks later. Events are queued in an outbox
 * with a sequence and hash chain supplied by the caller, read back in pending order, then marked
 * synced or left pending with an error. Every method goes through openDb, which lazily opens the
 * one connection shared in db.
 */
package com.talrotra.pos.plugins

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import java.io.File
import java.security.MessageDigest
import java.time.Instant
import java.util.Locale
import java.util.UUID
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import net.sqlcipher.database.SQLiteDatabase
import org.json.JSONArray
import org.json.JSONObject

@CapacitorPlugin(name = "VokeLocalDb")
class VokeLocalDbPlugin : Plugin() {
  /**
   * The single shared connection, null until the first openDb call and reused by every call after
   * that.
   */
  private var db: SQLiteDatabase? = null

  override fun load() {
    super.load()
    // Opening here runs the key lookup and table creation when the plugin loads rather than on the
    // first JS call.
    openDb()
  }

  @PluginMethod
  fun getOfflineReadiness(call: PluginCall) {
    // safeBranch turns a null or blank branchId into "default", so calls without a branch read and
    // write the "default" rows.
    val branchId = safeBranch(call.getString("branchId"))
    val database = openDb()
    val counts = JSObject()
      .put("products", count(database, "catalog_products", branchId))
      .put("categories", count(database, "catalog_categories", branchId))
      .put("productOptions", count(database, "product_options", branchId))
      .put("customers", count(database, "customers", branchId))
      .put("paymentMethods", count(database, "payment_methods", branchId))
      .put("pendingEvents", pendingCount(database))

    call.resolve(JSObject()
      .put("available", true)
      .put("ready", count(database, "catalog_products", branchId) > 0 && count(database, "login_sessions", null) > 0)
      .put("dbPath", dbPath().absolutePath)
      .put("counts", counts))
  }

  @PluginMethod
  fun saveBootstrap(call: PluginCall) {
    val data = call.getObject("data") ?: JSObject()
    // Branch comes from the call, else from data.branch.id, else "default"; a branch object
    // without an id gives "" from optString, which safeBranch also maps to "default".
    val branchId = safeBranch(call.getString("branchId") ?: data.optJSONObject("branch")?.optString("id"))
    val database = openDb()
    // One transaction covers all five replacements and the settings write; if anything throws,
    // endTransaction in finally rolls back and the previous snapshot stays intact.
    database.beginTransaction()
    try {
      // A missing array becomes empty, and replaceRows still deletes first, so a snapshot without
      // "products" clears that branch's stored products.
      replaceRows(database, "catalog_products", branchId, data.optJSONArray("products") ?: JSONArray())
      replaceRows(database, "catalog_categories", branchId, data.optJSONArray("categories") ?: JSONArray())
      replaceRows(database, "product_options", branchId, data.optJSONArray("productOptions") ?: JSONArray())
      replaceRows(database, "customers", branchId, data.optJSONArray("customers") ?: JSONArray())
      replaceRows(database, "payment_methods", branchId, data.optJSONArray("paymentMethods") ?: JSONArray())
      // The whole snapshot is kept under key "bootstrap"; getBootstrapSettings later picks its
      // settings object out of this text.
      database.execSQL(
        "INSERT OR REPLACE INTO settings(branchId, key, payload, updatedAt) VALUES(?, ?, ?, ?)",
        arrayOf(branchId, "bootstrap", data.toString(), now())
      )
      database.setTransactionSuccessful()
      call.resolve(JSObject().put("ok", true).put("branchId", branchId))
    } finally {
      database.endTransaction()
    }
  }

  @PluginMethod
  fun getCatalogProducts(call: PluginCall) {
    val branchId = safeBranch(call.getString("branchId"))
    // Returns the original JSON objects saved in payload, ordered by id, not the extracted
    // columns.
    val rows = queryRows("catalog_products", branchId)
    call.resolve(JSObject().put("items", rowsToArray(rows)))
  }

  @PluginMethod
  fun getCatalogCategories(call: PluginCall) {
    val branchId = safeBranch(call.getString("branchId"))
    val rows = queryRows("catalog_categories", branchId)
    call.resolve(JSObject().put("items", rowsToArray(rows)))
  }

  @PluginMethod
  fun getProductOptions(call: PluginCall) {
    val branchId = safeBranch(call.getString("branchId"))
    val rows = queryRows("product_options", branchId)
    call.resolve(JSObject().put("items", rowsToArray(rows)))
  }

  @PluginMethod
  fun getCustomers(call: PluginCall) {
    val branchId = safeBranch(call.getString("branchId"))
    val rows = queryRows("customers", branchId)
    call.resolve(JSObject().put("items", rowsToArray(rows)))
  }

  @PluginMethod
  fun getPaymentMethods(call: PluginCall) {
    val branchId = safeBranch(call.getString("branchId"))
    val rows = queryRows("payment_methods", branchId)
    call.resolve(JSObject().put("items", rowsToArray(rows)))
  }

  @PluginMethod
  fun getBootstrapSettings(call: PluginCall) {
    val branchId = safeBranch(call.getString("branchId"))
    val database = openDb()
    database.rawQuery(
      "SELECT payload, updatedAt FROM settings WHERE branchId = ? AND key = 'bootstrap' LIMIT 1",
      arrayOf(branchId)
    ).use { cursor ->
      if (!cursor.moveToFirst()) {
        // No snapshot saved for this branch yet: empty settings, cached false and no updatedAt.
        call.resolve(JSObject().put("settings", JSObject()).put("cached", false))
        return
      }

      val payload = JSObject(cursor.getString(0))
      // businessSettings is preferred, then settings, then an empty object.
      val settings = payload.optJSONObject("businessSettings") ?: payload.optJSONObject("settings") ?: JSObject()
      call.resolve(JSObject()
        .put("settings", settings)
        .put("updatedAt", cursor.getString(1))
        .put("cached", true))
    }
  }

  @PluginMethod
  fun queryCatalogProducts(call: PluginCall) {
    val branchId = safeBranch(call.getString("branchId"))
    val search = (call.getString("search") ?: "").trim().lowercase(Locale.ROOT)
    val categoryId = call.getString("categoryId")
    // Paging example: page 3 with limit 50 gives offset 100; limit is clamped to 1..300 and page
    // to at least 1.
    val limit = (call.getInt("limit") ?: 100).coerceIn(1, 300)
    val page = (call.getInt("page") ?: 1).coerceAtLeast(1)
    val offset = (page - 1) * limit
    // A missing or null deletedAt is stored by replaceRows as "", so an empty string counts as
    // not deleted.
    val where = mutableListOf("branchId = ?", "(deletedAt IS NULL OR deletedAt = '')")
    val args = mutableListOf<String>(branchId)

    // Blank categoryId means no category filter.
    if (!categoryId.isNullOrBlank()) {
      where.add("categoryId = ?")
      args.add(categoryId)
    }
    // The same pattern is bound four times, once per column; the payload test matches the term
    // anywhere in the stored JSON text.
    if (search.isNotBlank()) {
      val like = "%$search%"
      where.add("(LOWER(name) LIKE ? OR LOWER(sku) LIKE ? OR LOWER(barcode) LIKE ? OR LOWER(payload) LIKE ?)")
      repeat(4) { args.add(like) }
    }

    // The WHERE text is built only from fixed fragments, and every user value goes through the
    // args placeholders.
    val whereSql = where.joinToString(" AND ")
    val database = openDb()
    // Total counts every match before paging, so the caller can work out page count; 230 matches
    // at limit 100 means pages 1 to 3.
    val total = database.rawQuery(
      "SELECT COUNT(*) FROM catalog_products WHERE $whereSql",
      args.toTypedArray()
    ).use { cursor -> if (cursor.moveToFirst()) cursor.getInt(0) else 0 }

    val rows = openDb().rawQuery(
      "SELECT payload FROM catalog_products WHERE $whereSql ORDER BY name COLLATE NOCASE ASC LIMIT ? OFFSET ?",
      (args + limit.toString() + offset.toString()).toTypedArray()
    ).use { cursor ->
      val results = mutableListOf<JSONObject>()
      while (cursor.moveToNext()) {
        results.add(JSONObject(cursor.getString(0)))
      }
      results
    }

    call.resolve(JSObject()
      .put("items", rowsToArray(rows))
      .put("total", total)
      .put("page", page)
      .put("limit", limit)
      .put("cached", true))
  }

  @PluginMethod
  fun saveOfflineLoginSession(call: PluginCall) {
    // Store code is trimmed and uppercased here and in the other two login methods, so the three
    // match one another whatever case was typed.
    val storeCode = (call.getString("storeCode") ?: "").trim().uppercase(Locale.ROOT)
    val userId = call.getString("userId") ?: ""
    val password = call.getString("password") ?: ""
    val loginData = call.getObject("loginData") ?: JSObject()

    if (storeCode.isBlank() || userId.isBlank() || password.isBlank()) {
      call.reject("INVALID_LOGIN_SESSION")
      return
    }

    // Each save creates a fresh salt, and INSERT OR REPLACE on (storeCode, userId) overwrites the
    // older row, so only the most recently saved password validates.
    val salt = UUID.randomUUID().toString()
    val passwordHash = hashPassword(salt, password)
    // With no branch found, firstBranch yields an empty object and id and name are stored as "".
    val branch = firstBranch(loginData)
    val user = loginData.optJSONObject("user") ?: JSObject()
    openDb().execSQL(
      """
      INSERT OR REPLACE INTO login_sessions
      (storeCode, userId, branchId, branchName, userName, role, passwordSalt, passwordHash, sessionPayload, updatedAt)
      VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
      """.trimIndent(),
      arrayOf(
        storeCode,
        userId,
        branch.optString("id"),
        branch.optString("name"),
        user.optString("name"),
        user.optString("role"),
        salt,
        passwordHash,
        loginData.toString(),
        now(),
      )
    )

    call.resolve(JSObject().put("ok", true))
  }

  @PluginMethod
  fun getOfflineBranchUsers(call: PluginCall) {
    val storeCode = (call.getString("storeCode") ?: "").trim().uppercase(Locale.ROOT)
    val users = JSArray()
    // Branch fields end up as those of the last row, in userName order, whose value isn't NULL;
    // with no rows they stay "" and users is empty.
    var branchId = ""
    var branchName = ""
    openDb().rawQuery(
      "SELECT branchId, branchName, userId, userName, role FROM login_sessions WHERE storeCode = ? ORDER BY userName ASC",
      arrayOf(storeCode)
    ).use { cursor ->
      while (cursor.moveToNext()) {
        // getString returns null for a NULL column, so the previous value is kept.
        branchId = cursor.getString(0) ?: branchId
        branchName = cursor.getString(1) ?: branchName
        users.put(JSObject()
          .put("id", cursor.getString(2))
          .put("name", cursor.getString(3))
          .put("role", cursor.getString(4)))
      }
    }

    call.resolve(JSObject()
      .put("branch", JSObject().put("id", branchId).put("name", branchName))
      .put("users", users))
  }

  @PluginMethod
  fun validateOfflineLogin(call: PluginCall) {
    val storeCode = (call.getString("storeCode") ?: "").trim().uppercase(Locale.ROOT)
    val userId = call.getString("userId") ?: ""
    val password = call.getString("password") ?: ""

    openDb().rawQuery(
      "SELECT passwordSalt, passwordHash, sessionPayload FROM login_sessions WHERE storeCode = ? AND userId = ? LIMIT 1",
      arrayOf(storeCode, userId)
    ).use { cursor ->
      if (!cursor.moveToFirst()) {
        // An unknown user and a wrong password produce the same ok false answer.
        call.resolve(JSObject().put("ok", false))
        return
      }
      val salt = cursor.getString(0)
      val expectedHash = cursor.getString(1)
      if (!verifyPassword(salt, password, expectedHash)) {
        call.resolve(JSObject().put("ok", false))
        return
      }
      // On success the loginData stored by saveOfflineLoginSession is returned as an object.
      call.resolve(JSObject().put("ok", true).put("loginData", JSObject(cursor.getString(2))))
    }
  }

  @PluginMethod
  fun getNextSequence(call: PluginCall) {
    // Sequence and previousHash are per (branch, device fingerprint); with last stored sequence 7
    // and eventHash h this returns 8 and h, and with no events it returns 1 and null. Nothing is
    // reserved here; queueOutboxEvent stores whatever sequence the caller passes.
    val branchId = safeBranch(call.getString("branchId"))
    val deviceFingerprint = call.getString("deviceFingerprint") ?: ""
    openDb().rawQuery(
      "SELECT sequence, eventHash FROM outbox_events WHERE branchId = ? AND deviceFingerprint = ? ORDER BY sequence DESC LIMIT 1",
      arrayOf(branchId, deviceFingerprint)
    ).use { cursor ->
      if (!cursor.moveToFirst()) {
        call.resolve(JSObject().put("sequence", 1).put("previousHash", JSONObject.NULL))
        return
      }
      call.resolve(JSObject()
        .put("sequence", cursor.getInt(0) + 1)
        .put("previousHash", cursor.getString(1)))
    }
  }

  @PluginMethod
  fun queueOutboxEvent(call: PluginCall) {
    val eventId = call.getString("eventId") ?: ""
    val branchId = safeBranch(call.getString("branchId"))
    // Only eventId is required; other fields fall back to the defaults below.
    if (eventId.isBlank()) {
      call.reject("EVENT_ID_REQUIRED")
      return
    }

    val payload = call.getObject("payload") ?: JSObject()
    // REPLACE on an existing eventId deletes the old row and inserts a new one, so status returns
    // to PENDING and retryCount, lastError and syncedAt go back to their defaults.
    openDb().execSQL(
      """
      INSERT OR REPLACE INTO outbox_events
      (eventId, branchId, userId, deviceFingerprint, deviceCode, sequence, eventType, entityType, operation, payload, payloadHash, previousHash, eventHash, status, clientCreatedAt, updatedAt)
      VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 'PENDING', ?, ?)
      """.trimIndent(),
      arrayOf<Any?>(
        eventId,
        branchId,
        call.getString("userId"),
        call.getString("deviceFingerprint"),
        call.getString("deviceCode"),
        call.getInt("sequence") ?: 1,
        call.getString("eventType") ?: "SALE_CREATED",
        call.getString("entityType") ?: "Sale",
        call.getString("operation") ?: "CREATE",
        payload.toString(),
        call.getString("payloadHash"),
        call.getString("previousHash"),
        call.getString("eventHash"),
        call.getString("clientCreatedAt") ?: now(),
        now(),
      )
    )

    call.resolve(JSObject().put("ok", true).put("eventId", eventId))
  }

  @PluginMethod
  fun getPendingOutboxEvents(call: PluginCall) {
    // Default 50, clamped to 1..100.
    val limit = (call.getInt("limit") ?: 50).coerceIn(1, 100)
    val events = JSArray()
    // Ordered by sequence alone across all branches and devices, so chains from different devices
    // interleave by number; payload is parsed back into an object for each row.
    openDb().rawQuery(
      "SELECT eventId, branchId, userId, deviceFingerprint, deviceCode, sequence, eventType, entityType, operation, payload, payloadHash, previousHash, eventHash, clientCreatedAt FROM outbox_events WHERE status = 'PENDING' ORDER BY sequence ASC LIMIT ?",
      arrayOf(limit.toString())
    ).use { cursor ->
      while (cursor.moveToNext()) {
        events.put(JSObject()
          .put("eventId", cursor.getString(0))
          .put("branchId", cursor.getString(1))
          .put("userId", cursor.getString(2))
          .put("deviceFingerprint", cursor.getString(3))
          .put("deviceCode", cursor.getString(4))
          .put("sequence", cursor.getInt(5))
          .put("eventType", cursor.getString(6))
          .put("entityType", cursor.getString(7))
          .put("operation", cursor.getString(8))
          .put("payload", JSObject(cursor.getString(9)))
          .put("payloadHash", cursor.getString(10))
          .put("previousHash", cursor.getString(11))
          .put("eventHash", cursor.getString(12))
          .put("clientCreatedAt", cursor.getString(13)))
      }
    }

    call.resolve(JSObject().put("items", events))
  }

  @PluginMethod
  fun markOutboxEventSynced(call: PluginCall) {
    // A null error clears lastError, and SYNCED also stamps syncedAt.
    markOutbox(call.getString("eventId"), "SYNCED", null)
    call.resolve(JSObject().put("ok", true))
  }

  @PluginMethod
  fun markOutboxEventFailed(call: PluginCall) {
    // A failed event goes back to PENDING with its error in lastError, so the next
    // getPendingOutboxEvents returns it again.
    markOutbox(call.getString("eventId"), "PENDING", call.getString("error"))
    call.resolve(JSObject().put("ok", true))
  }

  private fun openDb(): SQLiteDatabase {
    // Cached connection returned at once; the rest runs only on the first call.
    db?.let { return it }
    SQLiteDatabase.loadLibs(context)
    // The native SQLCipher libs must be loaded before opening, and dbKey supplies the passphrase
    // that encrypts or unlocks the file.
    val database = SQLiteDatabase.openOrCreateDatabase(dbPath(), dbKey(), null)
    // All CREATE statements use IF NOT EXISTS, so running them on every open leaves existing data
    // alone.
    createTables(database)
    db = database
    return database
  }

  /**
   * Kept in the app's internal files directory.
   */
  private fun dbPath(): File = File(context.filesDir, "vokepos_android_local.db")

  private fun dbKey(): String {
    val prefs = securePrefs()
    val existing = prefs.getString("dbKey", null)
    if (!existing.isNullOrBlank()) return existing
    // The key is two UUID strings joined, 72 characters, generated once and reused. A different
    // key cannot open an existing file.
    // So none is made for a file that already exists: its key was kept in the other store.
    check(!dbPath().exists()) { "DB_KEY_NOT_FOUND" }
    val next = UUID.randomUUID().toString() + UUID.randomUUID().toString()
    // apply updates the in-memory preferences at once and writes to disk in the background; the
    // new key is returned and used immediately to create the file.
    prefs.edit().putString("dbKey", next).apply()
    return next
  }

  /**
   * Builds an AES256-GCM master key and opens an encrypted preferences file with it; a new
   * instance is created on each call.
   */
  private fun securePrefs(): SharedPreferences {
    return try {
      val masterKey = MasterKey.Builder(context)
        .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
        .build()
      EncryptedSharedPreferences.create(
        context,
        "vokepos_android_db",
        masterKey,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
      )
    } catch (_: Exception) {
      // Plain preferences when encrypted storage can't be set up
      context.getSharedPreferences("vokepos_android_db_fallback", Context.MODE_PRIVATE)
    }
  }

  /**
   * Catalog tables are keyed by (branchId, id), settings by (branchId, key), logins by (storeCode,
   * userId) and outbox events by eventId. The pending index on (status, sequence) matches the
   * filter and order in getPendingOutboxEvents.
   */
  private fun createTables(db: SQLiteDatabase) {
    db.execSQL("CREATE TABLE IF NOT EXISTS catalog_products(branchId TEXT NOT NULL, id TEXT NOT NULL, name TEXT, sku TEXT, barcode TEXT, categoryId TEXT, isActive INTEGER DEFAULT 1, deletedAt TEXT, payload TEXT NOT NULL, updatedAt TEXT NOT NULL, PRIMARY KEY(branchId, id))")
    db.execSQL("CREATE TABLE IF NOT EXISTS catalog_categories(branchId TEXT NOT NULL, id TEXT NOT NULL, name TEXT, payload TEXT NOT NULL, updatedAt TEXT NOT NULL, PRIMARY KEY(branchId, id))")
    db.execSQL("CREATE TABLE IF NOT EXISTS product_options(branchId TEXT NOT NULL, id TEXT NOT NULL, productId TEXT, payload TEXT NOT NULL, updatedAt TEXT NOT NULL, PRIMARY KEY(branchId, id))")
    db.execSQL("CREATE TABLE IF NOT EXISTS customers(branchId TEXT NOT NULL, id TEXT NOT NULL, name TEXT, phone TEXT, payload TEXT NOT NULL, updatedAt TEXT NOT NULL, PRIMARY KEY(branchId, id))")
    db.execSQL("CREATE TABLE IF NOT EXISTS payment_methods(branchId TEXT NOT NULL, id TEXT NOT NULL, name TEXT, payload TEXT NOT NULL, updatedAt TEXT NOT NULL, PRIMARY KEY(branchId, id))")
    db.execSQL("CREATE TABLE IF NOT EXISTS settings(branchId TEXT NOT NULL, key TEXT NOT NULL, payload TEXT NOT NULL, updatedAt TEXT NOT NULL, PRIMARY KEY(branchId, key))")
    db.execSQL("CREATE TABLE IF NOT EXISTS login_sessions(storeCode TEXT NOT NULL, userId TEXT NOT NULL, branchId TEXT, branchName TEXT, userName TEXT, role TEXT, passwordSalt TEXT NOT NULL, passwordHash TEXT NOT NULL, sessionPayload TEXT NOT NULL, updatedAt TEXT NOT NULL, PRIMARY KEY(storeCode, userId))")
    db.execSQL("CREATE TABLE IF NOT EXISTS outbox_events(eventId TEXT PRIMARY KEY, branchId TEXT NOT NULL, userId TEXT, deviceFingerprint TEXT NOT NULL, deviceCode TEXT, sequence INTEGER NOT NULL, eventType TEXT NOT NULL, entityType TEXT NOT NULL, operation TEXT NOT NULL, payload TEXT NOT NULL, payloadHash TEXT NOT NULL, previousHash TEXT, eventHash TEXT NOT NULL, status TEXT DEFAULT 'PENDING', retryCount INTEGER DEFAULT 0, lastError TEXT, clientCreatedAt TEXT NOT NULL, syncedAt TEXT, updatedAt TEXT NOT NULL)")
    db.execSQL("CREATE INDEX IF NOT EXISTS idx_catalog_products_search ON catalog_products(branchId, name, barcode, sku)")
    db.execSQL("CREATE INDEX IF NOT EXISTS idx_outbox_pending ON outbox_events(status, sequence)")
  }

  /**
   * Table names are interpolated into the SQL, so callers pass only the fixed names used in
   * saveBootstrap.
   */
  private fun replaceRows(db: SQLiteDatabase, table: String, branchId: String, rows: JSONArray) {
    // Clears the branch first, so rows absent from the new array don't survive.
    db.execSQL("DELETE FROM $table WHERE branchId = ?", arrayOf(branchId))
    for (index in 0 until rows.length()) {
      // Entries that aren't objects or have a blank id are skipped; a duplicate id later in the
      // array replaces the earlier one.
      val row = rows.optJSONObject(index) ?: continue
      val id = row.optString("id", "")
      if (id.isBlank()) continue
      val name = row.optString("name", "")
      // updatedAt is the local save time, not a value taken from the row.
      val updatedAt = now()
      // Columns depend on the table; categories and payment methods fall to the else branch and
      // keep only name besides the payload.
      when (table) {
        "catalog_products" -> db.execSQL(
          "INSERT OR REPLACE INTO catalog_products(branchId, id, name, sku, barcode, categoryId, isActive, deletedAt, payload, updatedAt) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
          arrayOf(branchId, id, name, row.optString("sku"), row.optString("barcode"), row.optString("categoryId"), if (row.optBoolean("isActive", true)) 1 else 0, if (row.isNull("deletedAt")) "" else row.optString("deletedAt"), row.toString(), updatedAt)
        )
        "product_options" -> db.execSQL(
          "INSERT OR REPLACE INTO product_options(branchId, id, productId, payload, updatedAt) VALUES(?, ?, ?, ?, ?)",
          arrayOf(branchId, id, row.optString("productId"), row.toString(), updatedAt)
        )
        "customers" -> db.execSQL(
          "INSERT OR REPLACE INTO customers(branchId, id, name, phone, payload, updatedAt) VALUES(?, ?, ?, ?, ?, ?)",
          arrayOf(branchId, id, name, row.optString("phone"), row.toString(), updatedAt)
        )
        else -> db.execSQL(
          "INSERT OR REPLACE INTO $table(branchId, id, name, payload, updatedAt) VALUES(?, ?, ?, ?, ?)",
          arrayOf(branchId, id, name, row.toString(), updatedAt)
        )
      }
    }
  }

  private fun queryRows(table: String, branchId: String): List<JSONObject> {
    return openDb().rawQuery(
      "SELECT payload FROM $table WHERE branchId = ? ORDER BY id ASC",
      arrayOf(branchId)
    ).use { cursor ->
      val rows = mutableListOf<JSONObject>()
      while (cursor.moveToNext()) {
        rows.add(JSONObject(cursor.getString(0)))
      }
      rows
    }
  }

  /**
   * Copies the list into a JSArray so it can be put into the resolved JSObject.
   */
  private fun rowsToArray(rows: List<JSONObject>): JSArray {
    val array = JSArray()
    for (row in rows) {
      array.put(row)
    }
    return array
  }

  private fun count(db: SQLiteDatabase, table: String, branchId: String?): Int {
    // A null branch counts the whole table; a cursor with no row gives 0.
    val cursor = if (branchId == null) {
      db.rawQuery("SELECT COUNT(*) FROM $table", arrayOf())
    } else {
      db.rawQuery("SELECT COUNT(*) FROM $table WHERE branchId = ?", arrayOf(branchId))
    }
    cursor.use {
      return if (it.moveToFirst()) it.getInt(0) else 0
    }
  }

  /**
   * Counts pending events across every branch and device.
   */
  private fun pendingCount(db: SQLiteDatabase): Int {
    db.rawQuery("SELECT COUNT(*) FROM outbox_events WHERE status = 'PENDING'", arrayOf()).use {
      return if (it.moveToFirst()) it.getInt(0) else 0
    }
  }

  private fun markOutbox(eventId: String?, status: String, error: String?) {
    // A null or blank id does nothing, and the calling method still resolves ok true.
    if (eventId.isNullOrBlank()) return
    // syncedAt is set only when the bound status equals SYNCED; otherwise the CASE keeps the old
    // value.
    openDb().execSQL(
      "UPDATE outbox_events SET status = ?, lastError = ?, syncedAt = CASE WHEN ? = 'SYNCED' THEN ? ELSE syncedAt END, updatedAt = ? WHERE eventId = ?",
      arrayOf(status, error, status, now(), now(), eventId)
    )
  }

  /**
   * Picks the first branch flagged isDefault, else the first entry, else an empty object;
   * [{id:a},{id:b,isDefault:true}] gives b.
   */
  private fun firstBranch(loginData: JSONObject): JSONObject {
    val user = loginData.optJSONObject("user") ?: return JSObject()
    val branches = user.optJSONArray("branches") ?: return JSObject()
    for (index in 0 until branches.length()) {
      val branch = branches.optJSONObject(index)
      if (branch?.optBoolean("isDefault", false) == true) return branch
    }
    return branches.optJSONObject(0) ?: JSObject()
  }

  /**
   * "  b1 " becomes "b1"; null, "" or spaces become "default".
   */
  private fun safeBranch(value: String?): String = value?.trim()?.takeIf { it.isNotBlank() } ?: "default"

  /**
   * Current UTC instant as ISO-8601 text.
   */
  private fun now(): String = Instant.now().toString()

  /**
   * Lowercase hex of the SHA-256 digest, 64 characters; used only for stored hashes without the
   * pbkdf2 prefix.
   */
  private fun sha256(value: String): String {
    val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
    return digest.joinToString("") { "%02x".format(it) }
  }

  /**
   * PBKDF2-HMAC-SHA256 producing 256 bits, formatted as "pbkdf2_sha256$120000$" plus 64 hex
   * characters; the iteration count is embedded so verifyPassword can repeat it. The salt bytes
   * are the UTF-8 of the UUID text.
   */
  private fun hashPassword(salt: String, password: String, iterations: Int = 120_000): String {
    val spec = PBEKeySpec(password.toCharArray(), salt.toByteArray(Charsets.UTF_8), iterations, 256)
    try {
      val key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
      return "pbkdf2_sha256\$$iterations\$" + key.joinToString("") { "%02x".format(it) }
    } finally {
      // Clears the password chars copied into the spec, whether or not derivation threw.
      spec.clearPassword()
    }
  }

  /**
   * Missing salt or hash fails. A pbkdf2-prefixed hash is recomputed with its stored count, taken
   * from the second $-separated part ("120000" in the example above); a non-numeric or
   * non-positive count fails. Any other hash is compared with SHA-256 of "salt|password".
   * MessageDigest.isEqual compares the two UTF-8 strings byte for byte.
   */
  private fun verifyPassword(salt: String?, password: String, expectedHash: String?): Boolean {
    if (salt == null || expectedHash == null) return false
    val actual = if (expectedHash.startsWith("pbkdf2_sha256\$")) {
      val iterations = expectedHash.split("\$").getOrNull(1)?.toIntOrNull() ?: return false
      if (iterations <= 0) return false
      hashPassword(salt, password, iterations)
    } else {
      sha256("$salt|$password")
    }
    return MessageDigest.isEqual(actual.toByteArray(Charsets.UTF_8), expectedHash.toByteArray(Charsets.UTF_8))
  }
}
