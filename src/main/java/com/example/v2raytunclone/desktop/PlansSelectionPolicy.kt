/*
 * Checks plan-purchase inputs with pure functions: singleDevice accepts only one device paired
 * with tier "bundle1", termCode picks a term code, and validQuote combines that device check with
 * per-term rules.
 */
package com.example.v2raytunclone.desktop

internal object PlansSelectionPolicy {
    data class TermQuote(
        val code: String,
        val title: String,
        val months: Int,
        val price: Int
    )

    fun singleDevice(tier: String, devices: Int?): Int? =
        devices?.takeIf { it == 1 && tier == "bundle$it" }

    /**
     * Empty codes are dropped first; preferred wins only if still present, else the first
     * remaining code, e.g. ["", "m1"] with "m3" gives "m1"; null when nothing remains.
     */
    fun termCode(codes: List<String>, preferred: String): String? {
        val validCodes = codes.filter { it.isNotEmpty() }
        return preferred.takeIf { it in validCodes } ?: validCodes.firstOrNull()
    }

    fun validQuote(tier: String, devices: Int?, terms: List<TermQuote>): Boolean =
        singleDevice(tier, devices) != null &&
            terms.isNotEmpty() &&
            terms.map { it.code }.distinct().size == terms.size &&
                terms.all {
                    it.code.isNotBlank() &&
                        it.title.isNotBlank() &&
                        it.months > 0 &&
                        it.price > 0
                }
}
