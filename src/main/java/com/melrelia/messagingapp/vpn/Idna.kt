/*
 * Converts a URL's host to its ASCII form along the lines of WHATWG host parsing and UTS46
 * ToASCII. domainToAscii cuts the input down to the host and hands it to parseHost. parseHost
 * either keeps plain ASCII as it is or percent-decodes the bytes and runs toAscii, then reparses
 * any IPv4-shaped result. toAscii decodes UTF-8, maps each code point through a range table and
 * NFC-normalizes the result. It then splits on dots, validates each label with the joiner and Bidi
 * rules and Punycode-encodes the non-ASCII labels. Every table lookup goes through one lazily
 * loaded Data instance, so the first lookup parses the resource and throws if the resource is
 * missing or its row counts are unexpected.
 */
package com.melrelia.messagingapp.vpn

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import java.text.Normalizer

/**
 * IDNA "to ASCII" conversion of URL hosts: UTS46 mapping, NFC normalization, label validity
 * (joiner and Bidi rules) and Punycode, driven by Unicode tables loaded from a bundled resource.
 */
object Idna {

    const val SOURCE = ""

    // ---- Bootstring parameters (RFC 3492) -----------------------------------------

    private const val BASE = 36
    private const val TMIN = 1
    private const val TMAX = 26
    private const val SKEW = 38
    private const val DAMP = 700
    private const val INITIAL_BIAS = 72
    private const val INITIAL_N = 0x80
    /**
     * Upper bound for the Punycode arithmetic; decoding and encoding return null instead of going
     * past it.
     */
    private const val MAX = 0x7FFFFFFF

    // Bidi classes as stored in the data table; NONE means no table entry.
    private const val NONE = 0
    /**
     * Each class code is a position in DIRECTIONS, because the loader stores a range's class as
     * the index of its name in that list.
     */
    private const val L = 6; private const val R = 7; private const val AL = 9
    private const val AN = 10; private const val EN = 5; private const val ES = 3
    private const val CS = 2; private const val ET = 11; private const val ON = 4
    private const val BN = 1; private const val NSM = 8

    // ---- The Data segments --------------------------------------------------------

    private class Data(
        val starts: IntArray,
        val descriptors: IntArray,
        val mappings: IntArray,
        val dirStart: IntArray,
        val dirEnd: IntArray,
        val dir: ByteArray,
        val combining: IntArray,
        val virama: IntArray,
        val joinR: IntArray,
        val joinL: IntArray,
        val joinD: IntArray,
        val sourceSha: String?,
    )

    /**
     * Built on first access, and Kotlin's synchronized lazy runs this only once per successful
     * load; if it throws, the next access tries again. The first field of each data line picks the
     * target: range starts with their descriptors, mapping code points, Bidi ranges, or a named
     * code point set.
     */
    private val data: Data by lazy {
        /**
         * A missing resource throws IllegalStateException through error(), and every method that
         * touches data passes that on.
         */
        val stream = Idna::class.java.classLoader?.getResourceAsStream(RESOURCE)
            ?: error("IDNA data missing from the build ($RESOURCE)")
        /**
         * The initial capacities only presize the lists; the size check below decides whether the
         * data is accepted.
         */
        val starts = ArrayList<Int>(8000)
        val databits = ArrayList<Int>(8000)
        val mappings = ArrayList<Int>(5200)
        val dirStart = ArrayList<Int>()
        val dirEnd = ArrayList<Int>()
        val dir = ArrayList<Byte>()
        /**
         * Any other first field collects hex code points into a named set, which set() later sorts
         * for binary search.
         */
        val sets = HashMap<String, ArrayList<Int>>()
        var sha: String? = null
        stream.bufferedReader().useLines { lines ->
            for (line in lines) {
                // Lines starting with '#' carry no table data; a header containing sha256=
                // supplies the recorded checksum, and a later such line overwrites an earlier one.
                if (line.startsWith("#")) {
                    if ("sha256=" in line) sha = line.substringAfter("sha256=").trim()
                    continue
                }
                val f = line.split(*charArrayOf())
                // Range rows are parsed with toLong(16).toInt(), so a descriptor such as FF000001
                // keeps its bit pattern as a negative Int instead of throwing; map() later reads
                // it with ushr.
                when (f[0]) {
                    "" -> { starts.add(f[1].toLong(16).toInt()); databits.add(f[2].toLong(16).toInt()) }
                    "" -> f.drop(1).forEach { mappings.add(it.toInt(16)) }
                    "" -> {
                        // Bidi rows give an inclusive range and a class name; an unknown name
                        // fails check() and aborts the load.
                        dirStart.add(f[1].toInt(16)); dirEnd.add(f[2].toInt(16))
                        val d = DIRECTIONS.indexOf(f[3]); check(d >= 0)
                        dir.add(d.toByte())
                    }
                    else -> sets.getOrPut(f[0]) { ArrayList() }.let { s ->
                        f.drop(1).forEach { s.add(it.toInt(16)) }
                    }
                }
            }
        }
        /**
         * Fixed row counts guard against a truncated or different resource; a mismatch throws with
         * this message.
         */
        check(starts.size == 0x1f40 && mappings.size == 0x142c) { "IDNA data looks truncated" }
        /**
         * A set that is absent becomes an empty array; the sort is required because has() uses
         * binarySearch.
         */
        fun set(k: String) = (sets[k] ?: emptyList<Int>()).toIntArray().apply { sort() }
        Data(
            starts.toIntArray(), databits.toIntArray(), mappings.toIntArray(),
            dirStart.toIntArray(), dirEnd.toIntArray(), dir.toByteArray(),
            set(""), set(""), set(""), set(""), set(""), sha,
        )
    }

    /** The sha256 recorded in the data file's header comments, or null. */
    val sourceSha256: String? get() = data.sourceSha

    /**
     * The position of a name in this list is the stored Bidi class, so the order must agree with
     * the class constants above.
     */
    private val DIRECTIONS = listOf(
        "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "",
    )

    // ---- domainToAscii ------------------------------------------------------------

    /** Converts the host part of [input] to its ASCII form, or "" when it has none or is invalid. */
    fun domainToAscii(input: String): String {
        if (input.isEmpty()) return ""
        // Unpaired surrogates become U+FFFD first, so the later UTF-8 encoding sees only
        // well-formed text.
        var s = replaceLoneSurrogates(input)
        // Cut at '#', then remove ASCII tab/LF/CR.
        val hash = s.indexOf('#')
        // The fragment is dropped before scanning, so a ':' or '/' after '#' does not affect the
        // host.
        if (hash >= 0) s = s.substring(0, hash)
        s = buildString(s.length) { for (c in s) if (c != '\t' && c != '\n' && c != '\r') append(c) }
        // Host extraction: the text before '/' '\' '?' outside brackets; a ':' outside
        // brackets yields an empty result.
        var end = s.length; var bracket = false
        // Example: "Example.com/path" stops at index 11 and keeps "Example.com"; "host:8080"
        // returns "" because the colon is reached before any '/'.
        for (i in s.indices) {
            val c = s[i]
            when {
                c == '[' -> bracket = true
                c == ']' -> bracket = false
                c == ':' && !bracket -> return ""
                c == '/' || c == '\\' || c == '?' -> { end = i; break }
            }
        }
        // A leading delimiter, as in "/x", leaves an empty host and returns "".
        val raw = s.substring(0, end).ifEmpty { return "" }
        return parseHost(raw)
    }

    private fun isForbiddenDomainByte(b: Int): Boolean =
        b <= 0x20 || b in 0x7F..0xFE || b.toChar() in ""

    private fun containsForbiddenDomainByte(bytes: ByteArray): Boolean =
        bytes.any { isForbiddenDomainByte(it.toInt() and 0xFF) }

    /** Host parsing; "" when the host is invalid. */
    private fun parseHost(input: String): String {
        if (input[0] == '[') return ""                      // bracketed literals are not handled
        val inputBytes = input.toByteArray(Charsets.UTF_8)
        // Only ASCII letters are lowercased; bytes of multibyte UTF-8 sequences are negative as
        // signed bytes and pass unchanged.
        val asciiBytes = ByteArray(inputBytes.size) { idx ->
            val b = inputBytes[idx].toInt()
            (if (b in 'A'.code..'Z'.code) b + 32 else b).toByte()
        }
        // ISO-8859-1 maps each byte to one char, so the string keeps the byte array's length and
        // indexes.
        val opaque = String(asciiBytes, Charsets.ISO_8859_1)
        // Every byte of a non-ASCII character in valid UTF-8 lies in 0x80..0xF4 and counts as
        // forbidden, so such hosts continue to ToASCII below.
        if (!containsForbiddenDomainByte(asciiBytes) && !opaque.contains("")) {
            // An IPv4-shaped host that fails to parse yields "" and is not treated as a name.
            return if (isIpv4(opaque)) parseIpv4(opaque) ?: "" else opaque
        }
        // Otherwise percent-decode the original bytes (if needed) and run them through ToASCII.
        val canonical = toAscii(
            if (inputBytes.contains('%'.code.toByte())) percentDecode(inputBytes) else inputBytes,
        )
        // toAscii signals failure with "", which is passed on unchanged.
        if (canonical.isEmpty()) return ""
        val cb = canonical.toByteArray(Charsets.ISO_8859_1)
        // The result is checked again because decoding can bring in forbidden bytes; for example,
        // "a%20b" decodes to a space, which the ASCII path of toAscii does not reject.
        if (containsForbiddenDomainByte(cb)) return ""
        return if (isIpv4(canonical)) parseIpv4(canonical) ?: "" else canonical
    }

    /** %-decode (WHATWG percent-decode). */
    private fun percentDecode(input: ByteArray): ByteArray {
        // Returns -1 for a byte that is not a hex digit, in either case.
        fun hex(b: Byte): Int = when (b.toInt().toChar()) {
            in '0'..'9' -> b - '0'.code
            in 'a'..'f' -> b - ('a'.code - 10)
            in 'A'..'F' -> b - ('A'.code - 10)
            else -> -1
        }

        val out = ByteArrayOutputStream(input.size)
        var i = 0
        while (i < input.size) {
            val b = input[i]
            // A '%' needs two following bytes that are both hex digits, otherwise it is copied
            // literally: "%4" and "%zz" stay unchanged, while "%41" writes 0x41.
            if (b == '%'.code.toByte() && input.size - i - 1 >= 2 &&
                hex(input[i + 1]) >= 0 && hex(input[i + 2]) >= 0
            ) {
                out.write(hex(input[i + 1]) * 16 + hex(input[i + 2]))
                i += 3
            } else { out.write(b.toInt()); i++ }
        }
        return out.toByteArray()
    }

    // ---- isIpv4 / parseIpv4 (WHATWG) ----------------------------------------------

    internal fun isIpv4(host: String): Boolean {
        // Decides only from the last dot-separated part, after dropping one trailing dot. For
        // example, "a.b.1" is IPv4-shaped, while "a.b.c" is not, because its one-character part
        // 'c' is not a digit.
        if (host.isEmpty()) return false
        var s = if (host.last() == '.') host.dropLast(1) else host
        if (s.isEmpty()) return false
        val last = s.last()
        // A last character outside digits, a-f and 'x' rules IPv4 out cheaply; "example.com" ends
        // in 'm' and stops here.
        val numeric = last in '0'..'9' || last in 'a'..'f' || last == 'x'
        if (!numeric) return false
        val dot = s.lastIndexOf('.')
        val part = if (dot >= 0) s.substring(dot + 1) else s
        var hex = false
        var idx = 0
        while (idx < part.length) {
            val c = part[idx]
            if (c in '0'..'9') { idx++; continue }
            // The first non-digit is only accepted as part of the radix prefix.
            if (part.length == 1 || !part.startsWith("")) return false
            hex = true
            idx++
            break
        }
        if (hex) {
            // A two-character prefix with no digits counts as IPv4-shaped; parseIpv4 reads it as
            // zero.
            if (part.length == 2) return true
            for (j in 2 until part.length) {
                val c = part[j]
                if (!(c in '0'..'9' || c in 'a'..'f')) return false
            }
        }
        return true
    }

    /** Returns the serialized address, or null when [host] does not parse. */
    internal fun parseIpv4(host: String): String? {
        /** Returns (number, endIndex) or null when no digits were consumed or the value exceeds 32 bits. */
        fun fromChars(s: String, start: Int, radix: Int): Pair<Long, Int>? {
            // Reads digits in the given radix from start; once the value passes 32 bits, the rest
            // of the digit run is skipped and null is returned.
            var i = start
            var value = 0L
            var sawDigit = false
            while (i < s.length) {
                val digit = Character.digit(s[i], radix)
                if (digit < 0) break
                value = value * radix + digit
                i++
                if (value > 0xFFFFFFFFL) {
                    while (i < s.length && Character.digit(s[i], radix) >= 0) i++
                    return null
                }
                sawDigit = true
            }
            // The second value is the index of the first unread char, and the caller keeps the
            // text from there.
            return if (sawDigit) value to i else null
        }

        // One trailing dot is ignored, as in isIpv4.
        val stripped = if (host.endsWith('.')) host.dropLast(1) else host
        var s = stripped
        var parts = 0
        var value = 0L
        var numbersSeen = 0
        // Each round reads one part: a 0x or 0X prefix selects hex, a '0' followed by a digit
        // selects octal, and anything else is decimal. Only decimal parts are counted in
        // numbersSeen.
        while (parts < 4 && s.isNotEmpty()) {
            val c = s
            val hex = c.length >= 2 && c[0] == '0' && (c[1] == 'x' || c[1] == 'X')
            val b: Long
            when {
                // A hex prefix with no digits, as in "0x.1", is the value zero.
                hex && (c.length == 2 || c[2] == '.') -> { b = 0; s = c.substring(2) }
                else -> {
                    val r = when {
                        hex -> fromChars(c, 2, 16)
                        c.length >= 2 && c[0] == '0' -> if (c[1] in '0'..'9') {
                            fromChars(c, 1, 8)
                        } else { numbersSeen++; fromChars(c, 0, 10) }
                        else -> { numbersSeen++; fromChars(c, 0, 10) }
                    } ?: return null
                    b = r.first
                    s = c.substring(r.second)
                }
            }
            if (s.isEmpty()) {
                val shift = 32 - parts * 8
                if (b >= (1L shl shift)) return null
                val result = (value shl shift) or b
                // Four plain decimal parts are returned as written.
                return if (numbersSeen != 4) serializeIpv4(result) else stripped
            }
            // Every part that is not final must fit in a byte and be followed by a dot.
            if (b > 255 || s[0] != '.') return null
            value = (value shl 8) or b
            s = s.substring(1)
            parts++
        }
        // Text left over after four parts, as in "1.2.3.4.5", fails.
        if (parts != 4 || s.isNotEmpty()) return null
        return if (numbersSeen != 4) serializeIpv4(value) else stripped
    }

    /** Dotted-decimal form of a 32-bit address. */
    private fun serializeIpv4(address: Long): String =
        "${(address shr 24) and 0xFF}.${(address shr 16) and 0xFF}." +
            "${(address shr 8) and 0xFF}.${address and 0xFF}"

    // ---- surrogate replacement (WHATWG) -------------------------------------------

    private fun replaceLoneSurrogates(s: String): String {
        // Without any surrogate the same instance is returned.
        if (s.none { it.isSurrogate() }) return s
        val out = StringBuilder(s.length)
        var i = 0
        while (i < s.length) {
            val c = s[i]
            when {
                c.isHighSurrogate() && i + 1 < s.length && s[i + 1].isLowSurrogate() -> {
                    out.append(c).append(s[i + 1]); i += 2
                }
                c.isSurrogate() -> { out.append('\uFFFD'); i++ }
                else -> { out.append(c); i++ }
            }
        }
        return out.toString()
    }

    // ---- UTS46 ToASCII ------------------------------------------------------------

    /** Converts host bytes to their ASCII form; "" when they are invalid. */
    internal fun toAscii(input: ByteArray): String {
        // Bytes are signed, so all non-negative means pure ASCII, which skips decoding, mapping
        // and normalization.
        if (input.all { it >= 0 }) return fromAsciiToAscii(String(input, Charsets.US_ASCII))

        // With REPORT the decoder throws on malformed UTF-8 instead of substituting, and that
        // failure returns "".
        var codePoints = try {
            Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(input)).toString().codePoints().toArray()
        } catch (_: CharacterCodingException) {
            return ""
        }

        // map returns an empty array when any code point is disallowed; forEachLabel then visits
        // nothing and the result is "".
        codePoints = map(codePoints)
        val normalized = normalize(codePoints)
        val out = StringBuilder()
        // Labels are emitted in order, with a dot after each one that is not last; any invalid
        // label aborts the whole conversion with "" through a non-local return from the inline
        // lambda.
        forEachLabel(normalized) { label, last ->
            if (label.isNotEmpty()) {
                if (!beginsWithXn(label)) {
                    if (label.any { it >= 0x80 }) {
                        if (!isLabelValid(label)) return ""
                        out.append("")
                        val puny = utf32ToPunycode(label) ?: return ""
                        out.append(puny)
                    } else {
                        for (cp in label) out.append(cp.toChar())
                    }
                } else {
                    // An already-encoded label must be ASCII and decode to a valid label.
                    for (cp in label) {
                        if (cp >= 0x80) return ""
                        out.append(cp.toChar())
                    }
                    // substring(4) drops the four-character prefix that beginsWithXn matched.
                    val punycode = label.joinToString("") { it.toChar().toString() }.substring(4)
                    if (!checkPunycodeLabel(punycode)) return ""
                }
            }
            if (!last) out.append('.')
        }
        return out.toString()
    }

    /** Pure-ASCII domain: ASCII-lowercase, validate each encoded label, append. */
    private fun fromAsciiToAscii(s: String): String {
        // Only A-Z are lowercased; there is no mapping step, so other ASCII characters pass
        // through as they are.
        val lowered = s.map { if (it.code in 'A'.code..'Z'.code) (it.code + 32).toChar() else it }
            .joinToString("")
        val labels = lowered.split(*charArrayOf())
        val out = StringBuilder()
        labels.forEachIndexed { idx, label ->
            val last = idx == labels.lastIndex
            // A trailing empty label is skipped, while the dot after the previous label is kept,
            // so "a.b." stays "a.b."; a lone "" is not skipped, because its index is 0.
            if (last && label.isEmpty() && idx > 0) return@forEachIndexed
            if (label.startsWith("")) {
                out.append(label)
                // The label is appended before it is checked; a failed check discards the whole
                // output anyway.
                if (!checkPunycodeLabel(label.substring(4))) return ""
            } else out.append(label)
            if (!last) out.append('.')
        }
        return out.toString()
    }

    /** Validates the label that a Punycode text decodes to. */
    private fun checkPunycodeLabel(puny: String): Boolean {
        val cps = punycodeToUtf32(puny) ?: return false
        val mapped = map(cps)
        if (!mapped.contentEquals(cps)) return false // must be unchanged by mapping
        if (!normalize(mapped).contentEquals(mapped)) return false // must already be NFC
        // An empty decoding is rejected; in toAscii a label that is exactly "xn--" reaches this
        // check as an empty Punycode text.
        if (mapped.isEmpty()) return false
        return isLabelValid(mapped)
    }

    private fun beginsWithXn(label: IntArray): Boolean =
        label.size >= 4 && label[0] == 'x'.code && label[1] == 'n'.code &&
            label[2] == '-'.code && label[3] == '-'.code

    /** Apply [block] to every '.'-separated label; a trailing '.' adds no empty label. */
    private inline fun forEachLabel(cps: IntArray, block: (label: IntArray, last: Boolean) -> Unit) {
        // Example: "a.b" calls block for "a" (last=false) and "b" (last=true); "a." calls it once,
        // for "a" with last=false, so toAscii keeps the trailing dot.
        var it = 0
        while (it != cps.size) {
            var end = it
            while (end < cps.size && cps[end] != '.'.code) end++
            val last = end == cps.size
            val label = cps.copyOfRange(it, end)
            it = if (last) end else end + 1
            block(label, last)
        }
    }

    // ---- map ----------------------------------------------------------------------

    /** Index of the rightmost range starting at or before [key] (0 if none). */
    private fun findRangeIndex(key: Int): Int {
        // Binary search over the ascending range starts; on a miss, lo ends at the first start
        // above key, so lo - 1 is the range that contains it. Example: starts [0, 0x41, 0x5B] with
        // key 0x42 returns 1.
        val starts = data.starts
        var lo = 0; var hi = starts.size - 1
        while (lo <= hi) {
            val mid = (lo + hi) ushr 1
            val v = starts[mid]
            when { v < key -> lo = mid + 1; v > key -> hi = mid - 1; else -> return mid }
        }
        return (lo - 1).coerceAtLeast(0)
    }

    /**
     * The low byte of each code point's descriptor selects ignored, valid, disallowed or mapped;
     * one disallowed code point discards everything produced so far.
     */
    internal fun map(input: IntArray): IntArray {
        val out = IntArrayBuilder(input.size)
        for (cp in input) {
            val descriptor = data.descriptors[findRangeIndex(cp)]
            when (descriptor and 0xFF) {
                0 -> {}                                 // ignored
                1 -> out.add(cp)                        // valid
                2 -> return IntArray(0)                 // disallowed
                else -> {                               // mapped: size in the top byte, offset below it
                    // Example: descriptor 0x02001503 has the low byte 3, offset 0x0015 and size 2,
                    // so it copies mappings[0x15] and mappings[0x16].
                    val offset = (descriptor ushr 8) and 0xFFFF
                    val size = (descriptor ushr 24)
                    for (i in offset until offset + size) out.add(data.mappings[i])
                }
            }
        }
        return out.toArray()
    }

    // ---- normalize NFC ------------------------------------------------------------

    private fun normalize(cps: IntArray): IntArray {
        // ASCII-only input is already NFC and the same array is returned; otherwise the NFC form
        // can hold fewer or more code points than the input.
        if (cps.all { it < 0x80 }) return cps
        val nfc = Normalizer.normalize(
            String(cps, 0, cps.size), Normalizer.Form.NFC,
        )
        return nfc.codePoints().toArray()
    }

    // ---- Bidi class: first table range ending at or after cp (else NONE) ----------

    private fun direction(cp: Int): Int {
        // Lower-bound search for the first range whose end is at or after cp; cp belongs to that
        // range only if it is also at or after the range's start, which needs the ranges sorted
        // and free of overlaps.
        val ends = data.dirEnd
        var lo = 0; var hi = ends.size
        while (lo < hi) { val mid = (lo + hi) ushr 1; if (ends[mid] < cp) lo = mid + 1 else hi = mid }
        if (lo == ends.size) return NONE
        return if (cp >= data.dirStart[lo]) data.dir[lo].toInt() else NONE
    }

    /**
     * The array must be sorted ascending, which the loader guarantees by sorting every set.
     */
    private fun has(array: IntArray, value: Int): Boolean = array.binarySearch(value) >= 0

    // ---- label validity -----------------------------------------------------------

    internal fun isLabelValid(label: IntArray): Boolean {
        // An empty label passes here; within this object, toAscii skips empty labels and
        // checkPunycodeLabel rejects them before calling this.
        if (label.isEmpty()) return true
        // A label may not start with a combining mark.
        if (has(data.combining, label[0])) return false
        // The first ZWNJ / ZWJ decides the result by its context rules.
        for (i in label.indices) when (label[i]) {
            0x200C -> {   // ZWNJ
                // A ZWNJ right after a virama entry is accepted at once.
                if (i > 0 && has(data.virama, label[i - 1])) return true
                // Otherwise it needs a joinL or joinD entry somewhere before it and a joinR or
                // joinD entry somewhere after it; a ZWNJ at either end of the label fails.
                if (i != 0 && i + 1 < label.size) {
                    val leftOk = (0 until i).any { j -> has(data.joinL, label[j]) || has(data.joinD, label[j]) }
                    val rightOk = ((i + 1) until label.size).any { j -> has(data.joinR, label[j]) || has(data.joinD, label[j]) }
                    if (leftOk && rightOk) return true
                }
                return false
            }
            0x200D -> {   // ZWJ
                // A ZWJ is accepted only right after a virama entry.
                return i > 0 && has(data.virama, label[i - 1])
            }
        }
        // Bidi rule (RFC 5893), up to the last code point that is not NSM.
        val lastNonNsm = label.indexOfLast { direction(it) != NSM }
        // A label made only of NSM code points fails.
        if (lastNonNsm < 0) return false
        // Applied only when the label holds an R, AL or AN code point.
        var ok = false
        for (i in label.indices) {
            val cls = direction(label[i])
            val isBidi = cls == R || cls == AL || cls == AN
            if (!isBidi) continue
            ok = true
            break
        }
        if (!ok) return true
        // With an L class first, every class from index 0 up to, but not including, lastNonNsm
        // must be one of those listed.
        if (direction(label[0]) == L) {
            for (i in 0 until lastNonNsm) {
                val x = direction(label[i])
                if (x == L || x == EN || x == ES || x == CS || x == ET || x == ON || x == BN || x == NSM) continue
                return false
            }
            return true
        }
        // Any other first class is checked as right-to-left: each class up to lastNonNsm must be
        // in the allowed set, and the last non-NSM code point must be R, AL, AN or EN, so a label
        // ending in ON fails.
        var en = false; var an = false
        for (i in 0..lastNonNsm) {
            val x = direction(label[i])
            if (x == EN) { if (an) return false; en = true }   // EN and AN may not both occur
            if (x == AN) { if (en) return false; an = true }
            if (x != R && x != AL && x != AN && x != EN && x != ES && x != CS && x != ET &&
                x != ON && x != BN && x != NSM
            ) return false
            if (i == lastNonNsm && x != R && x != AL && x != AN && x != EN) return false
        }
        return true
    }

    // ---- Bootstring punycode (RFC 3492) -------------------------------------------

    private fun adapt(d0: Int, n: Int, first: Boolean): Int {
        // Delta is damped by DAMP on the first call and halved after that, grown by delta / n,
        // then reduced in steps of BASE - TMIN. Example: d0=1400, n=2, first gives d=2, then 3,
        // and returns 36*3/41 = 2.
        var d = if (first) d0 / DAMP else d0 / 2
        d += d / n
        var k = 0
        while (d > (((BASE - TMIN) * TMAX) ushr 1)) { d /= (BASE - TMIN); k += BASE }
        return k + ((BASE - TMIN + 1) * d) / (d + SKEW)
    }

    /** Decodes a Punycode label to code points, or null when it is malformed or overflows. */
    internal fun punycodeToUtf32(input0: String): IntArray? {
        var input = input0
        val out = ArrayList<Int>(input0.length)
        // Everything before the last '-' is copied as basic code points and must be ASCII; without
        // a '-', the whole text consists of encoded digits.
        val delim = input0.lastIndexOf('-')
        var b = 0
        if (delim >= 0) {
            for (j in 0 until delim) {
                if (input0[j] >= 0x80.toChar()) return null
                out.add(input0[j].code); b++
            }
            input = input0.substring(delim + 1)
        }
        var i = 0; var n = INITIAL_N.toLong(); var bias = INITIAL_BIAS
        var index = 0
        // Each round reads one variable-length integer: digits add value * w to i until a digit
        // below the threshold t ends it.
        while (index < input.length) {
            val oldI = i; var w = 1; var k = BASE
            while (true) {
                if (index >= input.length) return null
                val value = digitValue(input[index++])
                if (value < 0) return null
                // These overflow checks keep i and w within MAX; going past it returns null
                // instead of wrapping.
                if (value > (MAX - i) / w) return null
                i += value * w
                val t = when { k <= bias -> TMIN; k >= bias + TMAX -> TMAX; else -> k - bias }
                if (value < t) break
                if (w > MAX / (BASE - t)) return null
                w *= (BASE - t); k += BASE
            }
            b++
            bias = adapt(i - oldI, b, oldI == 0)
            val q = i / b
            if (q > MAX - n.toInt()) return null
            n += q
            i %= b
            // A decoded value below 0x80 would be a basic code point and is rejected.
            if (n < 0x80) return null
            // Example: "a" decodes to the single code point 0x80: digit 0 ends at once, n stays
            // 0x80 and it is inserted at index 0.
            out.add(i, n.toInt())
            i++
        }
        return out.toIntArray()
    }

    /** Encodes code points as Punycode, or null for an invalid code point or overflow. */
    internal fun utf32ToPunycode(input: IntArray): String? {
        val outBuf = StringBuilder()
        var b = 0; var h = 0; var n = INITIAL_N
        // Basic code points are copied first, in input order, and counted in b; a '-' follows them
        // only when there is at least one.
        for (cp in input) {
            if (cp < 0x80) { b++; outBuf.append(cp.toChar()) }
            if (cp > 0x10FFFF || cp in 0xD880..0xDFFF) return null
        }
        if (b > 0) outBuf.append('-')
        h = b
        var delta = 0L; var bias = INITIAL_BIAS
        // Each round takes the smallest code point m at or above n, adds (m - n) * (h + 1) to
        // delta, then walks the input: smaller code points increment delta, and each occurrence of
        // m emits delta as digits and resets it. Example: [0x80] emits digit 0 and encodes as "a".
        while (h < input.size) {
            var m = 0x10FFFF
            for (cp in input) if (cp in n until m) m = cp
            if ((m - n).toLong() > (MAX - delta) / (h + 1)) return null
            delta += (m - n) * (h + 1); n = m
            for (cp in input) {
                // Incrementing delta past MAX returns null.
                if (cp < n) { if (delta == MAX.toLong()) return null; delta++ }
                if (cp == n) {
                    var q = delta; var k = BASE
                    while (true) {
                        val t = when { k <= bias -> TMIN; k >= bias + TMAX -> TMAX; else -> k - bias }
                        if (q < t) break
                        outBuf.append(digitChar((t + (q - t) % (BASE - t)).toInt()))
                        q = (q - t) / (BASE - t)
                        k += BASE
                    }
                    outBuf.append(digitChar(q.toInt()))
                    h++
                    val wasFirst = (h - 1 == b)
                    bias = adapt(delta.toInt(), h, wasFirst)
                    delta = 0
                }
            }
            delta++; n++
        }
        return outBuf.toString()
    }

    /** Punycode-encodes [s]; throws when it holds a code point that cannot be encoded. */
    fun punycode(s: String): String =
        utf32ToPunycode(s.codePoints().toArray()) ?: error("not encodable")

    /**
     * Digits 0-25 are 'a'-'z' and 26-35 are '0'-'9'; digitValue below is the inverse and returns
     * -1 for uppercase letters.
     */
    private fun digitChar(d: Int): Char = (if (d < 26) d + 'a'.code else d - 26 + '0'.code).toChar()

    private fun digitValue(c: Char): Int = when (c) {
        in 'a'..'z' -> c - 'a'
        in '0'..'9' -> c - '0' + 26
        else -> -1
    }

    /** Growable int array. */
    private class IntArrayBuilder(cap: Int) {
        /**
         * Capacity starts at 4 or more and doubles when full; toArray copies exactly size
         * elements.
         */
        private var buffer = IntArray(maxOf(4, cap)); private var size = 0
        fun add(v: Int) { if (size == buffer.size) buffer = buffer.copyOf(buffer.size * 2); buffer[size++] = v }
        fun toArray() = buffer.copyOf(size)
    }

    /**
     * Classpath location read by data; if it is missing, the first table lookup throws.
     */
    private const val RESOURCE = "webfilter/idna_ada_2_9_2.txt"
}
