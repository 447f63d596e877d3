package com.melrelia.messagingapp.vpn

/**
 * Offline Public Suffix List used for registrable-domain derivation.
 * Rules ship as an app resource; a `sha256=` comment line in it is exposed
 * as [sha256]. Labels with non-ASCII letters are converted to punycode so
 * the tables match the ASCII domain form.
 */
object PublicSuffixList {
    const val VERSION = ""

    private const val RESOURCE = "webfilter/public_suffix_rules.txt"

    private class Rules(
        val exact: Set<String>,
        val wildcardParents: Set<String>,
        val exceptions: Set<String>,
        val sha256: String?,
    )

    private val rules: Rules by lazy { loadRules() }

    val sha256: String? get() = rules.sha256

    private fun loadRules(): Rules {
        val stream = PublicSuffixList::class.java.classLoader?.getResourceAsStream(RESOURCE)
            ?: throw IllegalStateException("Public suffix rules missing from the build ($RESOURCE)")
        val exact = HashSet<String>(12000)
        val wild = HashSet<String>()
        val exceptions = HashSet<String>()
        var pin: String? = null
        stream.bufferedReader(Charsets.UTF_8).useLines { lines ->
            for (raw in lines) {
                val line = raw.trim()
                if (line.startsWith("//")) {
                    if (line.contains(" sha256=")) pin = line.substringAfter("sha256=").trim()
                    continue
                }
                if (line.isEmpty()) continue
                val rule = ascii(line)
                when {
                    rule.startsWith("!") -> exceptions.add(rule.substring(1))
                    rule.startsWith("*.") -> wild.add(rule.substring(2))
                    else -> exact.add(rule)
                }
            }
        }
        check(exact.size > 5000) { "Public suffix rules look truncated (${exact.size})" }
        return Rules(exact, wild, exceptions, pin)
    }

    private fun ascii(rule: String): String {
        if (rule.all { it.code < 128 }) return rule.lowercase()
        val exception = rule.startsWith("!")
        val body = rule.removePrefix("!").split('.')
            .joinToString(".") { label -> if (label == "*") label else if (label.any { it.code >= 128 }) "${Idna.punycode(label)}" else label }
        return if (exception) "!$body" else body
    }

    /** Count of trailing labels that form the public suffix of [domain] (lowercased ASCII). */
    fun suffixLabels(domain: String): Int {
        val labels = domain.split('.')
        val n = labels.size
        val r = rules
        for (i in 0 until n) {
            val suffix = labels.subList(i, n).joinToString(".")
            if (suffix in r.exceptions) return n - i - 1
            if (suffix in r.exact || suffix in r.wildcardParents) return n - i
            if (i + 1 < n && labels.subList(i + 1, n).joinToString(".") in r.wildcardParents) return n - i
        }
        return 1 // implicit "*" rule
    }

    fun isPublicSuffix(domain: String): Boolean =
        suffixLabels(domain) >= domain.split('.').size

    /** registrable = suffix labels + 1 more; null when [domain] is itself a public suffix */
    fun registrable(domain: String): String? {
        val labels = domain.split('.')
        val suffix = suffixLabels(domain)
        if (suffix >= labels.size) return null
        return labels.takeLast(suffix + 1).joinToString(".")
    }
}
