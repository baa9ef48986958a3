/*
 * Panel fetches tariffs, subscription status and Telegram proxies from the panel server and posts
 * payment and room requests, all as JSON over HttpURLConnection. The read calls (plans, status,
 * tgProxies) go through the private get helper. checkout and ownRoom build a body with
 * Binding.deviceId() and POST it themselves. Each suspend call runs on Dispatchers.IO inside
 * runCatching, so network and parse failures become null for reads or an object with an error text
 * for posts. Only constants are shared, so calls can run in any order.
 */
package com.example.v2raytunclone.desktop

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Клиент серверной панели: читает тарифы и статус подписки, заводит счёт на оплату
 * и комнату (own-room) на сервере по device_id.
 */
object Panel {

    private const val PANEL = "https://panel.example"
    /**
     * Used only by get, for both connect and read timeouts; the POST calls set their own longer
     * limits.
     */
    private const val TIMEOUT_MS = 10000

    /**
     * One duration option of a Plan. Fields the server omits or sends with an unexpected type fall
     * back to "" or 0 instead of failing the whole list.
     */
    data class Term(
        val code: String,
        val title: String,
        val months: Int,
        val price: Int,
        val perMonth: Int,
        val savingPercent: Int,
    )

    /**
     * Built by plans() from one element of the "plans" array; terms is empty when the element has
     * no "terms" array.
     */
    data class Plan(
        val tier: String,
        val title: String,
        val note: String,
        val ratePerDevice: Int,
        val terms: List<Term>,
        /** Лимит устройств тарифа; null, если сервер не прислал положительного значения. */
        val devices: Int? = null,
    )

    /** Результат заведения платежа (mobile/checkout): ссылка на оплату + сумма. */
    data class Checkout(val payUrl: String, val amount: Int, val error: String? = null)

    /**
     * The defaults describe an unlinked device: status() returns Status(linked = false) with every
     * other field left at its default.
     */
    data class Status(
        val linked: Boolean,
        val hasSubscription: Boolean = false,
        val tier: String = "free",
        val daysLeft: Int? = null,
        val active: Boolean = false,
        /** Лимит устройств тарифа. */
        val deviceLimit: Int = 0,
    ) {
        /**
         * Из days_left сервера — «остался(сь/ось) N день/дня/дней»; 0 → «заканчивается сегодня»;
         * срока нет → «срок неизвестен».
         */
        val daysText: String
            get() = when (val d = daysLeft) {
                null -> "срок неизвестен"
                0 -> "заканчивается сегодня"
                else -> {
                    // The word form follows the last one and two digits. For 21: mod10 = 1 and
                    // mod100 = 21, giving "остался 21 день". For 11: mod100 = 11, giving "осталось
                    // 11 дней". For 3 it gives "дня", and for 13 it gives "дней".
                    val mod10 = d % 10
                    val mod100 = d % 100
                    val word = when {
                        mod10 == 1 && mod100 != 11 -> "день"
                        mod10 in 2..4 && (mod100 !in 12..14) -> "дня"
                        else -> "дней"
                    }
                    "${if (mod10 == 1 && mod100 != 11) "остался" else "осталось"} $d $word"
                }
            }
        /**
         * Matching ignores case, and "premium" and "plus" share one label. An unknown tier is
         * shown exactly as the server sent it.
         */
        val tierText: String
            get() = when (tier.lowercase()) {
                "premium", "plus" -> "Плюс"
                "family" -> "Семейный"
                "basic" -> "Базовый"
                "free" -> "Бесплатный"
                else -> tier
            }
    }

    /**
     * On failure link and service are empty strings and error holds the message. On success error
     * is null.
     */
    data class OwnRoom(val link: String, val service: String, val error: String? = null)

    /** Тарифы с вариантами сроков. Офлайн/ошибка → null. */
    suspend fun plans(): List<Plan>? = withContext(Dispatchers.IO) {
        /**
         * JSON exceptions are caught here and turned into null. The early return@withContext null
         * covers a non-200 reply or a missing "plans" array.
         */
        runCatching {
            val raw = get("$PANEL/api/v1/mobile/plans") ?: return@withContext null
            val arr = JSONObject(raw).optJSONArray("plans") ?: return@withContext null
            (0 until arr.length()).map { i ->
                val p = arr.getJSONObject(i)
                // When "terms" is absent, t is null and the range is empty, so the t!! below never
                // runs.
                val t = p.optJSONArray("terms")
                // rate_per_device and devices are accepted only when org.json parsed them as Int.
                // A numeric string, fraction or Long gives 0, or null for devices.
                Plan(
                    tier = p.optString("tier"),
                    title = p.optString("title"),
                    note = p.optString("note"),
                    ratePerDevice = p.opt("rate_per_device") as? Int ?: 0,
                    devices = (p.opt("devices") as? Int)?.takeIf { it > 0 },
                    terms = (0 until (t?.length() ?: 0)).map { j ->
                        val term = t!!.getJSONObject(j)
                        // code, title, months and price use the same strict type check and fall
                        // back to "" or 0. per_month and saving_percent go through optInt, which
                        // also converts numeric strings and doubles.
                        Term(
                            code = term.opt("code") as? String ?: "",
                            title = term.opt("title") as? String ?: "",
                            months = term.opt("months") as? Int ?: 0,
                            price = term.opt("price") as? Int ?: 0,
                            perMonth = term.optInt("per_month"),
                            savingPercent = term.optInt("saving_percent"),
                        )
                    },
                )
            }
        }.getOrNull()
    }

    /**
     * Заводит счёт на оплату для этого device_id и возвращает ссылку pay_url с суммой.
     * При ошибке сервера или связи — Checkout с текстом ошибки.
     */
    suspend fun checkout(
        tier: String, term: String, devices: Int, method: String,
        extra: Map<String, Any?> = emptyMap(),
    ): Checkout =
        withContext(Dispatchers.IO) {
            runCatching {
                // The extra entries are put after the standard fields, so an extra key with the
                // same name replaces that field in the body.
                val body = JSONObject()
                    .put("device_id", Binding.deviceId())
                    .put("tier", tier)
                    .put("term", term)
                    .put("devices", devices)
                    .put("method", method)
                    .apply { extra.forEach { (key, value) -> put(key, value) } }
                    .toString()
                val conn = (URL("$PANEL/api/v1/mobile/checkout").openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    doOutput = true
                    // A 15 s connect and 25 s read allowance; a timeout throws and ends in the "no
                    // connection" Checkout below.
                    connectTimeout = 15000
                    readTimeout = 25000
                }
                // The body must be written before responseCode is read, because reading the code
                // sends the request.
                conn.outputStream.use { it.write(body.toByteArray()) }
                val code = conn.responseCode
                // errorStream can be null for an error reply without a body; raw is then "".
                val raw = (if (code in 200..299) conn.inputStream else conn.errorStream)
                    ?.bufferedReader()?.use { it.readText() } ?: ""
                conn.disconnect()
                if (code !in 200..299) {
                    // When raw is not JSON the inner runCatching yields null. That null, or a
                    // blank "detail", falls back to the fixed text.
                    Checkout("", 0, runCatching { JSONObject(raw).optString("detail") }.getOrNull()
                        ?.takeIf { it.isNotBlank() } ?: "Не удалось выставить счёт")
                } else {
                    // A 2xx body that is not JSON throws here and is reported as "no connection".
                    // Missing pay_url or amount give "" and 0 with no error.
                    val o = JSONObject(raw)
                    Checkout(o.optString("pay_url"), o.optInt("amount"))
                }
            }.getOrDefault(Checkout("", 0, "Нет связи с сервером"))
        }

    /** Статус подписки этого устройства по device_id. Офлайн/ошибка → null. */
    suspend fun status(): Status? = withContext(Dispatchers.IO) {
        runCatching {
            // The device id is put directly into the URL path.
            val raw = get("$PANEL/api/v1/mobile/status/${Binding.deviceId()}") ?: return@withContext null
            val o = JSONObject(raw)
            if (!o.optBoolean("linked", false)) return@withContext Status(linked = false)
            Status(
                linked = true,
                hasSubscription = o.optBoolean("has_subscription", false),
                tier = o.optString("tier", "free"),
                daysLeft = if (o.isNull("days_left")) null else o.optInt("days_left"),
                active = o.optBoolean("active", false),
                deviceLimit = o.optInt("device_limit", 0),
            )
        }.getOrNull()
    }

    /**
     * Просит сервер завести комнату по ссылке на звонок для этого device_id;
     * возвращает ссылку и сервис либо текст ошибки.
     */
    suspend fun ownRoom(callUrl: String): OwnRoom = withContext(Dispatchers.IO) {
        // This follows the same POST and error-reading steps as checkout. Any exception, including
        // a read timeout or a malformed success body, becomes the fixed room-joining message in
        // getOrElse.
        runCatching {
            val body = JSONObject()
                .put("device_id", Binding.deviceId())
                .put("url", callUrl)
                .toString()
            val conn = (URL("$PANEL/api/v1/mobile/own-room").openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                doOutput = true
                connectTimeout = 15000
                // The read allowance is 75 s, longer than checkout's, since the server answers
                // only after handling the call link.
                readTimeout = 75000
            }
            conn.outputStream.use { it.write(body.toByteArray()) }
            val code = conn.responseCode
            val raw = (if (code in 200..299) conn.inputStream else conn.errorStream)
                ?.bufferedReader()?.use { it.readText() } ?: ""
            conn.disconnect()
            if (code !in 200..299) {
                val detail = runCatching { JSONObject(raw).optString("detail") }.getOrNull()
                OwnRoom("", "", detail?.takeIf { it.isNotBlank() } ?: "Не удалось завести локацию")
            } else {
                val o = JSONObject(raw)
                OwnRoom(link = o.optString("link"), service = o.optString("service"))
            }
        }.getOrElse {
            OwnRoom(
                "", "",
                "Сервер долго заходит в комнату — проверьте, что звонок открыт, и повторите",
            )
        }
    }

    /** Прокси Telegram с панели. Офлайн/ошибка → null; записи без адреса, порта или секрета пропускаются. */
    internal suspend fun tgProxies(): List<TgProxy>? = withContext(Dispatchers.IO) {
        runCatching {
            val raw = get("$PANEL/api/v1/mobile/tg-proxies") ?: return@withContext null
            val arr = JSONObject(raw).optJSONArray("proxies") ?: return@withContext null
            (0 until arr.length()).mapNotNull { i ->
                val p = arr.optJSONObject(i) ?: return@mapNotNull null
                // A missing port reads as 0 and a missing host or secret as "", so such entries
                // fail the check and mapNotNull drops them. Non-object array items are skipped the
                // same way.
                TgProxy(p.optString("host"), p.optInt("port"), p.optString("secret"))
                    .takeIf { it.host.isNotBlank() && it.port in 1..65_535 && it.secret.isNotBlank() }
            }
        }.getOrNull()
    }

    private fun get(url: String): String? {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.requestMethod = "GET"
        conn.connectTimeout = TIMEOUT_MS
        conn.readTimeout = TIMEOUT_MS
        // Only status 200 yields text; any other code gives null. Exceptions propagate to the
        // caller's runCatching.
        val text = if (conn.responseCode == 200) conn.inputStream.bufferedReader().use { it.readText() } else null
        conn.disconnect()
        return text
    }
}
