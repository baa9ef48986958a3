/*
 * Rewrites a diagnostic log line by line, re-emitting each line that holds exactly one [TRACE]
 * marker and matches a known trace shape in a fixed format; every other line goes to the caller's
 * ordinary function. Raw connection and attempt ids become short ordinals drawn from two maps that
 * live only for one sanitize call. Stage, result and reason are checked against allow-lists:
 * stages with their own evidence table use that table, others use the shared sets, and any
 * rejected value becomes "unknown".
 */
package com.example.v2raytunclone.desktop

internal object DiagnosticTraceSanitizer {
    /**
     * Cap on distinct ids per map: the 257th new connection id becomes "unattributed", while ids
     * already seen keep their ordinal.
     */
    private const val MAX_IDS = 256

    fun sanitize(raw: String, ordinary: (String) -> String): String {
        // Both maps are created per call, so ordinals restart at 1 for each trace, and connection
        // and attempt ids are counted independently.
        val connections = LinkedHashMap<String, String>()
        val attempts = LinkedHashMap<String, String>()
        return raw.lineSequence().joinToString("\n") { line ->
            val marker = line.indexOf("[TRACE]")
            // Lines with no marker or with two or more markers are not parsed and go to ordinary.
            if (marker >= 0 && marker == line.lastIndexOf("[TRACE]")) {
                val body = line.substringAfter("[TRACE]").trim()
                // The initializer still refers to the regex property, because the local name is
                // not in scope until it is declared.
                val event = event.matchEntire(body)
                if (event != null) {
                    // The aid group is optional in this pattern, so rawAttempt can be empty, and
                    // ordinal then yields "unattributed".
                    val (timestamp, rawConnection, rawAttempt) = event.destructured
                    val stage = event.groupValues[4]; val result = event.groupValues[5]; val reason = event.groupValues[6]
                    val awgEvidence = awgEvidence[stage]; val naiveEvidence = naiveBridgeEvidence[stage]
                    // A stage is kept if it appears in stages or in either evidence map; for
                    // example, "health_awg" passes only through awgEvidence.
                    val safeStage = if (stage in stages || awgEvidence != null || naiveEvidence != null) stage else "unknown"
                    // AWG stages allow one result only (health_awg_rx accepts just "observed").
                    // Naive stages allow their map keys (naive_bridge_upload accepts just
                    // "ended"). All other stages use results.
                    val safeResult = if (when {
                            awgEvidence != null -> awgEvidence.first == result
                            naiveEvidence != null -> naiveEvidence.containsKey(result)
                            else -> result in results
                        }
                    ) result else "unknown"
                    // The reason must belong to the set for that stage and result. For
                    // naive_bootstrap with result=ready, reason=resolved is kept, but
                    // reason=resolved on stage routing becomes "unknown". Carrier names such as
                    // "jitsi12" are accepted only for stages without an evidence table.
                    val safeReason = if (awgEvidence?.let { result == it.first && reason in it.second } == true ||
                        naiveEvidence?.get(result)?.contains(reason) == true ||
                        awgEvidence == null && naiveEvidence == null &&
                        (reason in reasons || carrier.matches(reason))
                    ) reason else "unknown"
                    "[TRACE] ts=$timestamp cid=${ordinal(rawConnection, connections, "c")} " +
                        "aid=${ordinal(rawAttempt, attempts, "a")} stage=$safeStage result=$safeResult " +
                        "reason=$safeReason"
                } else {
                    // A line that has one marker but matches neither pattern is passed to ordinary
                    // whole, not just its body.
                    val traffic = traffic.matchEntire(body) ?: return@joinToString ordinary(line)
                    // Unlike the event pattern, the traffic pattern requires an aid.
                    val (timestamp, rawConnection, rawAttempt, up, down, baseline) = traffic.destructured
                    "[TRACE] ts=$timestamp cid=${ordinal(rawConnection, connections, "c")} " +
                        "aid=${ordinal(rawAttempt, attempts, "a")} stage=forwarded_payload " +
                        "up_delta=$up down_delta=$down baseline=$baseline"
                }
            } else ordinary(line)
        }
    }

    // Replaces a raw id with a short per-trace ordinal; ids past the limit stay unattributed.
    private fun ordinal(value: String, values: MutableMap<String, String>, prefix: String): String {
        if (value.isEmpty()) return "unattributed"
        // A new id gets prefix plus size + 1, so the first and second distinct connections become
        // c1 and c2, and a repeat of the first returns the stored c1.
        return values[value]
            ?: if (values.size < MAX_IDS) "$prefix${values.size + 1}".also { values[value] = it } else "unattributed"
    }
    /**
     * matchEntire anchors the whole body. Ids must be 32 lowercase hex characters, tokens are 1–32
     * characters of [a-z0-9_], and the timestamp is UTC with an optional fraction of up to 9
     * digits.
     */
    private val event = Regex("""ts=(\d{4}-\d{2}-\d{2}T\d{2}:\d{2}:\d{2}(?:\.\d{1,9})?Z) cid=([0-9a-f]{32}) aid=([0-9a-f]{32})? stage=([a-z0-9_]{1,32}) result=([a-z0-9_]{1,32}) reason=([a-z0-9_]{1,32})""")
    private val traffic = Regex("""ts=(\d{4}-\d{2}-\d{2}T\d{2}:\d{2}:\d{2}(?:\.\d{1,9})?Z) cid=([0-9a-f]{32}) aid=([0-9a-f]{32}) stage=forwarded_payload up_delta=(\d{1,18}) down_delta=(\d{1,18}) baseline=(true|false)""")
    private val stages = setOf("connection", "attempt", "core_start", "room_dns", "room_dns_poll", "room_dns_tcp", "health", "health_dns", "subscription", "naive_subscription", "routing", "traffic", "watchdog", "recovery", "local_udp", "windows_tun_dns")
    private val results = setOf("begin", "ready", "failed")
    /**
     * A carrier name followed by a number with no leading zero and at most 10 digits.
     */
    private val carrier = Regex("""(?:jitsi|wbstream)[1-9][0-9]{0,9}""")
    private val reasons = setOf("none", "unknown", "core_error", "awg", "naive", "trusttunnel", "xhttp", "flapping", "olcrtc", "jitsi", "wbstream", "telemost", "vk", "invalid_identity", "request_failed", "access_denied", "rate_limited", "server_error", "redirect_rejected", "http_error", "body_failed", "profile_invalid", "encoding_failed", "proxy_dns", "proxy_http", "http_status", "setup", "empty_response", "cancelled", "timeout", "network_error", "rcode", "room_dns_mixed", "provision_timeout", "dns_tcp_failed", "dns_unreachable", "dns_no_room", "capacity", "subscription", "generator_timeout", "unavailable", "room", "dial", "deadline", "query", "write", "read_header", "read_body", "reply", "empty", "fetch_error", "error", "health", "readiness", "exhausted", "socket_allocation", "udp_dns")
    /**
     * Each of the 5 phases is joined with each of the 10 outcomes, giving 50 names such as
     * "dial_timeout".
     */
    private val dnsIOReasons = listOf("dial", "deadline", "write", "read_header", "read_body").flatMap { phase ->
        listOf("cancelled", "timeout", "partial_timeout", "eof", "partial_eof", "closed", "other", "partial_error", "zero_progress", "invalid_count").map { "${phase}_$it" }
    }.toSet()
    private val bridgeFailures = setOf("cancelled", "protection", "timeout", "reset", "refused", "closed", "eof", "other")
    /**
     * The 8 bare failures plus 16 prefixed read_/write_ forms make 24 names.
     */
    private val bridgeEnds = bridgeFailures + bridgeFailures.flatMap { setOf("read_$it", "write_$it") }
    /**
     * 5 phases × 7 outcomes give 35 names, plus 2 standalone ones.
     */
    private val httpIOReasons = listOf("local_dial", "write_request", "read_headers", "partial_headers", "tls_handshake")
        .flatMap { phase -> listOf("cancelled", "timeout", "eof", "closed", "certificate", "tls", "other").map { "${phase}_$it" } }
        .toSet() + setOf("unexpected_status", "proxy_auth_required")
    /**
     * Maps each stage to its allowed results, and each result to its allowed reasons.
     */
    private val naiveBridgeEvidence = mapOf(
        "health_http_io" to mapOf("failed" to httpIOReasons),
        "naive_bootstrap" to mapOf(
            "begin" to setOf("none"),
            "ready" to setOf("resolved"),
            "failed" to setOf("invalid_hostname", "protection_missing", "protection_failed", "timeout", "cancelled", "no_public_ipv4", "lookup_failed")
        ),
        "naive_bridge_request" to mapOf("failed" to setOf("header", "cancelled", "target", "authentication")),
        "naive_bridge_outer" to mapOf(
            "failed" to bridgeFailures,
            "ready" to setOf("tcp_connected")
        ),
        "naive_bridge_local" to mapOf("failed" to bridgeFailures),
        "naive_bridge_upload" to mapOf("ended" to bridgeEnds),
        "naive_bridge_download" to mapOf("ended" to bridgeEnds),
        "naive_doh" to mapOf(
            "failed" to setOf("cancelled", "timeout", "unexpected_eof", "eof", "reset", "refused", "broken_pipe", "unreachable", "closed", "certificate", "tls_record", "h2_refused", "h2_cancel", "h2_stream", "h2_connection", "h2_goaway", "other"),
            "ready" to setOf("first_reply", "recovered")
        ),
        "health_dns_io" to mapOf("failed" to dnsIOReasons)
    )
    /**
     * Maps each stage to its single allowed result and that result's reasons.
     */
    private val awgEvidence = mapOf(
        "health_awg" to ("unavailable" to setOf("busy", "owner_changed", "stats_error")),
        "health_awg_handshake" to ("observed" to setOf("never", "recent", "old", "future")),
        "health_awg_rx" to ("observed" to setOf("zero", "nonzero")),
        "health_awg_tx" to ("observed" to setOf("zero", "nonzero"))
    )
}
