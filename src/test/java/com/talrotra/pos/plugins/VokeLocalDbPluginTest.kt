/*
 * Drives the VokeLocalDb plugin through the bridge in a fresh app started before each test. The
 * tests cover bootstrap caching per branch, catalog search and paging, offline readiness, offline
 * login sessions, the database key store and the outbox sequence chain. call returns the resolved
 * object and fails the test when no result comes back. saveCatalog and saveLogin seed the data
 * that most tests read back.
 */
package com.talrotra.pos.plugins

import android.content.Context
import com.getcapacitor.JSObject
import com.talrotra.pos.MainActivity
import com.talrotra.pos.example.Host
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VokeLocalDbPluginTest {
    private lateinit var activity: MainActivity

    @Before
    fun start() {
        activity = Host.start()
    }

    /**
     * The !! turns a rejected call, whose result is null, into a test failure.
     */
    private fun call(method: String, data: String): JSObject = Host.call(activity, "VokeLocalDb", method, data).first!!

    private fun rejection(method: String, data: String): String? = Host.call(activity, "VokeLocalDb", method, data).second

    /**
     * Reads each item's id in order; it throws if an item has no id.
     */
    private fun ids(items: JSONArray): List<String> = (0 until items.length()).map { items.getJSONObject(it).getString("id") }

    /**
     * Seeds one branch with four products and one each of category, option, customer and payment
     * method, plus business settings. p4 is marked deleted and p1 has a null deletedAt.
     */
    private fun saveCatalog(branchId: String = "b1") = call(
        "saveBootstrap",
        """{"branchId": "$branchId", "data": {
          "products": [
            {"id": "p1", "name": "Espresso", "sku": "ESP-1", "barcode": "622001", "categoryId": "coffee", "deletedAt": null},
            {"id": "p2", "name": "Cappuccino", "sku": "CAP-1", "barcode": "622002", "categoryId": "coffee"},
            {"id": "p3", "name": "Croissant", "sku": "BAK-1", "barcode": "622003", "categoryId": "bakery", "note": "Butter"},
            {"id": "p4", "name": "Muffin", "sku": "BAK-2", "categoryId": "bakery", "deletedAt": "2026-01-01"}
          ],
          "categories": [{"id": "coffee", "name": "Coffee"}],
          "productOptions": [{"id": "o1", "productId": "p2"}],
          "customers": [{"id": "c1", "name": "Mona", "phone": "0100"}],
          "paymentMethods": [{"id": "cash", "name": "Cash"}],
          "businessSettings": {"currency": "EGP"}}}""",
    )

    /**
     * Stores a login for user u1 with two branches, where b1 is flagged as the default. It returns
     * the raw pair so that tests can also read rejections.
     */
    private fun saveLogin(storeCode: String, password: String) = Host.call(
        activity, "VokeLocalDb", "saveOfflineLoginSession",
        """{"storeCode": "$storeCode", "userId": "u1", "password": "$password",
          "loginData": {"user": {"name": "Omar", "role": "CASHIER", "branches": [{"id": "b0"}, {"id": "b1", "name": "Downtown", "isDefault": true}]}}}""",
    )

    @Test
    fun saveBootstrapThenEachCachedList() {
        // saveBootstrap answers with the branch it saved to. Every cached list then comes back in
        // saved order, and the deleted p4 is included.
        assertEquals("b1", saveCatalog().getString("branchId"))
        assertEquals(listOf("p1", "p2", "p3", "p4"), ids(call("getCatalogProducts", """{"branchId": "b1"}""").getJSONArray("items")))
        assertEquals(listOf("coffee"), ids(call("getCatalogCategories", """{"branchId": "b1"}""").getJSONArray("items")))
        assertEquals(listOf("o1"), ids(call("getProductOptions", """{"branchId": "b1"}""").getJSONArray("items")))
        assertEquals("0100", call("getCustomers", """{"branchId": "b1"}""").getJSONArray("items").getJSONObject(0).getString("phone"))
        assertEquals(listOf("cash"), ids(call("getPaymentMethods", """{"branchId": "b1"}""").getJSONArray("items")))
    }

    @Test
    fun saveBootstrapReplacesOneBranchOnlyAndDefaultsTheBranch() {
        saveCatalog("b1")
        saveCatalog("b2")
        // A second save for b1 replaces every b1 list. The product with no id is dropped, and
        // payment methods, which are not sent this time, become empty. b2 still keeps its four
        // products.
        call("saveBootstrap", """{"branchId": "b1", "data": {"products": [{"id": "p9", "name": "Tea"}, {"name": "no id"}]}}""")
        assertEquals(listOf("p9"), ids(call("getCatalogProducts", """{"branchId": "b1"}""").getJSONArray("items")))
        assertEquals(0, call("getPaymentMethods", """{"branchId": "b1"}""").getJSONArray("items").length())
        assertEquals(4, call("getCatalogProducts", """{"branchId": "b2"}""").getJSONArray("items").length())

        // With no branchId and a branch object that has no id, the save goes to "default", which a
        // call with no branchId also reads.
        val saved = call("saveBootstrap", """{"data": {"branch": {"name": "no id"}, "products": [{"id": "p1"}]}}""")
        assertEquals("default", saved.getString("branchId"))
        assertEquals(listOf("p1"), ids(call("getCatalogProducts", "{}").getJSONArray("items")))
    }

    @Test
    fun getBootstrapSettingsReturnsTheCachedBusinessSettings() {
        // Before any save for the branch, cached is false.
        assertFalse(call("getBootstrapSettings", """{"branchId": "b1"}""").getBoolean("cached"))
        saveCatalog()
        val result = call("getBootstrapSettings", """{"branchId": "b1"}""")
        assertTrue(result.getBoolean("cached"))
        assertEquals("EGP", result.getJSONObject("settings").getString("currency"))
    }

    @Test
    fun queryCatalogProductsSearchesFiltersAndPages() {
        saveCatalog()
        fun query(data: String) = call("queryCatalogProducts", data)
        // name, sku, barcode and payload, case-insensitively; the deleted Muffin never matches, and
        // Espresso's null deletedAt is not deleted
        assertEquals(listOf("p2"), ids(query("""{"branchId": "b1", "search": "capp"}""").getJSONArray("items")))
        assertEquals(listOf("p1"), ids(query("""{"branchId": "b1", "search": "esp-1"}""").getJSONArray("items")))
        assertEquals(listOf("p3"), ids(query("""{"branchId": "b1", "search": "622003"}""").getJSONArray("items")))
        assertEquals(listOf("p3"), ids(query("""{"branchId": "b1", "search": " BUTTER "}""").getJSONArray("items")))
        assertEquals(0, query("""{"branchId": "b1", "search": "muffin"}""").getInt("total"))
        assertEquals(listOf("p3"), ids(query("""{"branchId": "b1", "categoryId": "bakery"}""").getJSONArray("items")))

        // The expected items follow name order (Cappuccino p2, Croissant p3, Espresso p1). So with
        // one item a page, page 2 is p3. total counts all three live products, not just the page.
        val page = query("""{"branchId": "b1", "limit": 1, "page": 2}""")
        assertEquals(listOf("p3"), ids(page.getJSONArray("items")))
        assertEquals(3, page.getInt("total"))
        // Both limit 0 and page 0 are raised to 1, so the first page holds only p2.
        val clamped = query("""{"branchId": "b1", "limit": 0, "page": 0}""")
        assertEquals(1, clamped.getInt("limit"))
        assertEquals(1, clamped.getInt("page"))
        assertEquals(listOf("p2"), ids(clamped.getJSONArray("items")))
        // A limit above 300 is held to 300.
        assertEquals(300, query("""{"branchId": "b1", "limit": 1000}""").getInt("limit"))
    }

    @Test
    fun getOfflineReadinessCountsAndNeedsProductsAndALogin() {
        saveCatalog()
        val before = call("getOfflineReadiness", """{"branchId": "b1"}""")
        // Products alone are not enough: ready stays false until a login exists. The counts
        // include the deleted Muffin, which is why products is 4.
        assertFalse(before.getBoolean("ready"))
        assertEquals(4, before.getJSONObject("counts").getInt("products"))
        assertEquals(1, before.getJSONObject("counts").getInt("paymentMethods"))
        saveLogin("CAFE1", "pw")
        assertTrue(call("getOfflineReadiness", """{"branchId": "b1"}""").getBoolean("ready"))
        // No catalog was saved for b2, so b2 is not ready even though a login exists.
        assertFalse(call("getOfflineReadiness", """{"branchId": "b2"}""").getBoolean("ready"))
    }

    @Test
    fun offlineLoginValidatesTheSavedPassword() {
        // The code is saved with spaces and in lower case. The lookup below, "Cafe1 ", still
        // matches, so the comparison trims and ignores case.
        saveLogin(" cafe1 ", "first")
        fun validate(storeCode: String, userId: String, password: String) = call(
            "validateOfflineLogin", """{"storeCode": "$storeCode", "userId": "$userId", "password": "$password"}""",
        )
        val ok = validate("Cafe1 ", "u1", "first")
        assertTrue(ok.getBoolean("ok"))
        assertEquals("Omar", ok.getJSONObject("loginData").getJSONObject("user").getString("name"))
        assertFalse(validate("CAFE1", "u1", "wrong").getBoolean("ok"))
        assertFalse(validate("CAFE1", "nobody", "first").getBoolean("ok"))

        // Saving again for the same store and user replaces the password, and the old one stops
        // working.
        saveLogin("CAFE1", "second")
        assertFalse(validate("CAFE1", "u1", "first").getBoolean("ok"))
        assertTrue(validate("CAFE1", "u1", "second").getBoolean("ok"))

        // A blank store code or an empty password is rejected rather than resolved.
        assertEquals("INVALID_LOGIN_SESSION", saveLogin("  ", "pw").second)
        assertEquals("INVALID_LOGIN_SESSION", saveLogin("CAFE1", "").second)
    }

    @Test
    fun getOfflineBranchUsersListsTheUsersOfAStoreCode() {
        saveLogin("CAFE1", "pw")
        // The store code is matched after trimming and ignoring case. The branch returned is b1,
        // the one flagged isDefault, not b0, which is listed first.
        val result = call("getOfflineBranchUsers", """{"storeCode": " cafe1"}""")
        assertEquals("b1", result.getJSONObject("branch").getString("id"))
        assertEquals("Downtown", result.getJSONObject("branch").getString("name"))
        assertEquals("u1", result.getJSONArray("users").getJSONObject(0).getString("id"))
        // An unknown store code resolves with an empty users list instead of a rejection.
        assertEquals(0, call("getOfflineBranchUsers", """{"storeCode": "OTHER"}""").getJSONArray("users").length())
    }

    @Test
    fun noNewKeyIsMadeForADatabaseThatExists() {
        // The database's key was kept in the other store, so the fallback in use holds none.
        val fallback = activity.getSharedPreferences("vokepos_android_db_fallback", Context.MODE_PRIVATE)
        // Uses commit rather than apply, so the wipe is written before the next start reads the
        // store.
        fallback.edit().clear().commit()
        val failure = runCatching { Host.start() }.exceptionOrNull()
        // Walks the cause chain to its innermost exception, whose message must be
        // DB_KEY_NOT_FOUND.
        assertEquals("DB_KEY_NOT_FOUND", generateSequence(failure) { it.cause }.lastOrNull()?.message)
        assertFalse(fallback.contains("dbKey"))
    }

    /**
     * Queues one event whose payload and payloadHash both come from sequence, e.g. 2 gives {"n":
     * 2} and "p2". It returns the raw pair.
     */
    private fun queue(eventId: String, branchId: String, device: String, sequence: Int, hash: String) = Host.call(
        activity, "VokeLocalDb", "queueOutboxEvent",
        """{"eventId": "$eventId", "branchId": "$branchId", "deviceFingerprint": "$device", "sequence": $sequence,
          "payload": {"n": $sequence}, "payloadHash": "p$sequence", "eventHash": "$hash"}""",
    )

    @Test
    fun getNextSequenceChainsTheOutboxPerBranchAndDevice() {
        // With nothing queued for the pair, the chain starts at sequence 1 with a null
        // previousHash.
        val first = call("getNextSequence", """{"branchId": "b1", "deviceFingerprint": "d1"}""")
        assertEquals(1, first.getInt("sequence"))
        assertTrue(first.isNull("previousHash"))
        assertEquals("e1", queue("e1", "b1", "d1", 1, "h1").first!!.getString("eventId"))
        queue("e2", "b1", "d1", 2, "h2")
        queue("e3", "b1", "d2", 7, "other-device")
        queue("e4", "b2", "d1", 9, "other-branch")
        // Only b1/d1 events count. After sequences 1 and 2 the next is 3, linked to h2, and the
        // events from d2 (7) and b2 (9) change nothing.
        val next = call("getNextSequence", """{"branchId": "b1", "deviceFingerprint": "d1"}""")
        assertEquals(3, next.getInt("sequence"))
        assertEquals("h2", next.getString("previousHash"))
        // A blank eventId is rejected with EVENT_ID_REQUIRED.
        assertEquals("EVENT_ID_REQUIRED", queue(" ", "b1", "d1", 3, "h3").second)
    }

    @Test
    fun outboxSyncMarksEventsSyncedOrFailed() {
        queue("e1", "b1", "d1", 1, "h1")
        queue("e2", "b1", "d1", 2, "h2")
        // Pending events come back in queue order, with payload returned as a parsed object.
        val pending = call("getPendingOutboxEvents", "{}").getJSONArray("items")
        assertEquals(listOf("e1", "e2"), (0 until pending.length()).map { pending.getJSONObject(it).getString("eventId") })
        assertEquals(1, pending.getJSONObject(0).getJSONObject("payload").getInt("n"))

        assertTrue(call("markOutboxEventSynced", """{"eventId": "e1"}""").getBoolean("ok"))
        assertTrue(call("markOutboxEventFailed", """{"eventId": "e2", "error": "HTTP 503"}""").getBoolean("ok"))
        // A synced event leaves the pending list, while one marked failed stays in it.
        val after = call("getPendingOutboxEvents", "{}").getJSONArray("items")
        assertEquals(1, after.length())
        assertEquals("e2", after.getJSONObject(0).getString("eventId"))
    }
}
