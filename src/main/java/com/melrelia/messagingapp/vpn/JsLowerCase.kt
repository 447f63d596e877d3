/*
 * Lower-cases strings to match a JavaScript engine's toLowerCase output, using a bundled table of
 * per-code-point mappings plus Cased and Case_Ignorable ranges. Strings with any char at or above
 * 0x80 go through the table one code point at a time. Capital sigma is resolved by finalSigma,
 * which scans both neighbours using binary-searched range lookups. The table is loaded once,
 * lazily, on the first such call.
 */
package com.melrelia.messagingapp.vpn

/**
 * Node 22 String.prototype.toLowerCase simulator.
 *
 * toLowerCase operates per code point (full, context-free mapping — any
 * multi-char expansion applies at every occurrence), then applies
 * Final_Sigma for U+03A3: Σ → ς when the nearest preceding
 * non-Case_Ignorable char is Cased AND the nearest following
 * non-Case_Ignorable char is NOT Cased; otherwise σ.
 * Pure-ASCII input falls back to a root-locale lower-casing.
 */
object JsLowerCase {

    private const val RESOURCE = "webfilter/js_lowercase_node22.txt"

    /**
     * A missing or short resource throws here, on the first non-ASCII apply call, not when the
     * class loads.
     */
    private val data: Data by lazy(::loadData)

    private fun loadData(): Data {
        val stream = JsLowerCase::class.java.classLoader
            ?.getResourceAsStream(RESOURCE)
            ?: error("Case data missing ($RESOURCE)")
        val map = HashMap<Int, IntArray>(2048)
        val cs = ArrayList<Int>(); val ce = ArrayList<Int>()
        val igs = ArrayList<Int>(); val ige = ArrayList<Int>()
        stream.bufferedReader().useLines { lines ->
            lines.forEach { line ->
                if (line.startsWith("#") || line.isBlank()) return@forEach
                val parts = line.split(' ')
                when (parts[0]) {
                    "L" -> map[parts[1].toInt(16)] =
                        parts.drop(2).map { it.toInt(16) }.toIntArray()
                    "C" -> { cs.add(parts[1].toInt(16)); ce.add(parts[2].toInt(16)) }
                    "I" -> { igs.add(parts[1].toInt(16)); ige.add(parts[2].toInt(16)) }
                }
            }
        }
        check(map.size > 1000) { "Case data looks truncated" }
        return Data(map, cs.toIntArray(), ce.toIntArray(), igs.toIntArray(), ige.toIntArray())
    }

    private fun inRanges(cp: Int, starts: IntArray, ends: IntArray): Boolean {
        var lo = 0
        var hi = ends.size
        while (lo < hi) {
            // Finds the first range whose end is at least cp, which needs ranges sorted and
            // non-overlapping; e.g. ranges 41–5A and 61–7A with cp 60 give lo=1, and 61>60 returns
            // false.
            val mid = (lo + hi) ushr 1
            if (ends[mid] < cp) lo = mid + 1 else hi = mid
        }
        return lo < ends.size && cp >= starts[lo]
    }

    private fun cased(cp: Int) = inRanges(cp, data.casedStart, data.casedEnd)
    private fun ignorable(cp: Int) = inRanges(cp, data.ignStart, data.ignEnd)

    fun apply(s: String): String {
        var needs = false
        for (i in s.indices) { if (s[i].code >= 0x80) { needs = true; break } }
        // Kotlin's lowercase() uses the root locale, so ASCII never meets Turkish-style dotless-i
        // rules.
        if (!needs) return s.lowercase()
        val cps = s.codePoints().toArray()
        val sb = StringBuilder(s.length)
        for (i in cps.indices) {
            val cp = cps[i]
            // Sigma is checked before the table, so any table entry for 03A3 is never used.
            if (cp == 0x03A3) {
                sb.appendCodePoint(if (finalSigma(cps, i)) 0x03C2 else 0x03C3)
            } else {
                val m = data.map[cp]
                if (m == null) sb.appendCodePoint(cp) else for (c in m) sb.appendCodePoint(c)
            }
        }
        return sb.toString()
    }

    private fun finalSigma(cps: IntArray, i: Int): Boolean {
        // nearest preceding non-Case_Ignorable must be Cased
        var j = i - 1
        var prevCased = false
        while (j > -1) {
            val p = cps[j]
            if (!ignorable(p)) { prevCased = cased(p); break }
            j--
        }
        // A sigma at the start, or after an uncased letter, becomes σ.
        if (!prevCased) return false
        // nearest following non-Case_Ignorable must NOT be Cased
        var k = i + 1
        while (k < cps.size) {
            val f = cps[k]
            if (!ignorable(f)) return !cased(f)
            k++
        }
        // Reaching the end counts as not Cased, so "ΟΔΟΣ" ends in ς.
        return true
    }

    private class Data(
        val map: Map<Int, IntArray>,
        val casedStart: IntArray, val casedEnd: IntArray,
        val ignStart: IntArray, val ignEnd: IntArray,
    )
}
