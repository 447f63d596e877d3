/*
 * Maps each looked-up host name to a Verdict by checking it in a fixed priority order. The order
 * is: the canary and self-check probe names, essential hosts, the enabled switch, active
 * extra-time domain grants, the routine callback, custom allow and block lists, blocked categories
 * and finally the unknown-domain switch. Sets of domains are matched by walking the name's dotted
 * parent suffixes, so one entry also covers all of its subdomains. The companion also turns
 * user-typed text into validated lower-case ASCII domains, the form that the matching helpers
 * compare against.
 */
package com.melrelia.messagingapp.vpn

import java.security.MessageDigest

/**
 * Decides, per looked-up domain name, whether it is forwarded, answered locally,
 * allowed or blocked. The decision combines the bundled category seed list,
 * the custom allow/block rules and the active extra-time grants.
 */
class WebFilterPolicy(
    val rules: WebRules,
    private val grants: List<WebException> = emptyList(),
    /** Returns a block reason when a routine currently restricts the domain, else null. */
    private val routine: (domain: String, category: String?, now: Long) -> String? = { _, _, _ -> null },
    /** Secret mixed into the answers for [SELF_CHECK_SUFFIX] probes. */
    private val selfCheckSecret: ByteArray = ByteArray(0),
) {
    // Volatile so that a value written on one thread is seen by readers on other threads without
    // further locking.
    @Volatile
    var owner: String? = null
        internal set

    // Order decides precedence. A domain grant beats a routine, and a routine beats the allow list
    // unless a category grant is active. The allow list beats the block list, and an explicit
    // domain block still beats a category grant.
    fun decide(name: String, now: Long): Verdict {
        // The canary is checked before everything else, so it gets this local verdict even though
        // it is also listed in INFRASTRUCTURE.
        if (name == CANARY) return Verdict.Local(3)
        if (name.endsWith(SELF_CHECK_SUFFIX)) {
            // For example, "abc.dnscheck.parental-backend.example" gives nonce "abc". "x.y" plus
            // the suffix is rejected, and so is the bare suffix with a leading label that is
            // empty.
            val nonce = name.removeSuffix(SELF_CHECK_SUFFIX)
            // Only a single label directly under the suffix is a valid probe.
            if (nonce.isNotEmpty() && !nonce.contains('.')) {
                // The answer depends only on the secret and the nonce, so the same probe always
                // gets the same bytes.
                return Verdict.Local(0, selfCheckAnswer(selfCheckSecret, nonce))
            }
            // Names that end with the suffix but are not valid probes get the same local verdict
            // as the canary and are never forwarded.
            return Verdict.Local(3)
        }
        // Essential hosts are checked before the enabled switch and every rule, so no rule or
        // grant can affect them.
        if (matches(name, ESSENTIAL)) return Verdict.Forward
        // With filtering off, every other name is forwarded without being categorised.
        if (!rules.enabled) return Verdict.Forward

        // This is computed once and reused for reporting in every Allow and Block below, including
        // the ones where category is null.
        val category = categoryOf(name)
        // A grant whose endsAt equals now is already treated as expired.
        val active = grants.filter { it.endsAt > now }
        for (grant in active) {
            // A grant for "youtube.com" also covers "m.youtube.com", because matches walks the
            // parent suffixes.
            if (grant.domain != null && matches(name, setOf(grant.domain))) {
                return Verdict.Allow(category, "extra_time")
            }
        }
        // Category grants only apply when the seed list gives the name a category. Uncategorised
        // names can only be lifted by a domain grant.
        val categoryGranted = category != null && active.any { it.category == category }

        // An active category grant also lifts routine restrictions.
        if (!categoryGranted) {
            // The routine is consulted only here, after the domain grants, so a matching domain
            // grant bypasses it completely.
            val routineReason = routine(name, category, now)
            if (routineReason != null) {
                return Verdict.Block(registrable(name), category, BlockReason.ROUTINE, routineReason)
            }
        }
        // Being on the allow list overrides both the block list and the blocked categories that
        // come after it.
        if (matches(name, rules.allowedDomains)) return Verdict.Allow(category, "allowed")
        // The block reports the matching list entry. For "a.bad.com" blocked through "bad.com",
        // that is "bad.com" and not the looked-up name.
        val blocked = matchOf(name, rules.blockedDomains)
        if (blocked != null) return Verdict.Block(blocked, category, BlockReason.DOMAIN_RULE, blocked)
        // A category grant lets the name through here, ahead of the category block, but only after
        // the explicit block list has had its say.
        if (categoryGranted) return Verdict.Allow(category, "extra_time")
        if (category != null && category in rules.blockedCategories) {
            return Verdict.Block(registrable(name), category, BlockReason.CATEGORY_RULE, category)
        }
        // This only fires when no seed suffix matched. Names with a category never reach this
        // check unless their category is not blocked.
        if (rules.blockUnknown && category == null) {
            return Verdict.Block(registrable(name), null, BlockReason.UNKNOWN_DOMAIN, "uncategorized")
        }
        // This verdict is reached when no rule or routine applies. category may be null here when
        // blockUnknown is off.
        return Verdict.Allow(category, "default")
    }

    companion object {
        /** Always forwarded to the real resolver, whatever the rules say. */
        val ESSENTIAL: Set<String> = setOf(
            "parental-backend.example",
            "fcm.googleapis.com",
            "mtalk.google.com",
            "android.clients.google.com",
            "connectivitycheck.gstatic.com",
            "connectivitycheck.android.com",
            "clients3.google.com",
            "time.android.com",
            "pool.ntp.org",
        )

        /** Platform and infrastructure domains, including [ESSENTIAL]. */
        val INFRASTRUCTURE: Set<String> = ESSENTIAL + setOf(
            "googleapis.com",
            "gstatic.com",
            "gvt1.com",
            "gvt2.com",
            "gvt3.com",
            "android.com",
            "googlezip.net",
            "app-measurement.com",
            "crashlytics.com",
            "firebaseio.com",
            "firebaseinstallations.googleapis.com",
            "googleusercontent.com",
            "ggpht.com",
            "doubleclick.net",
            "googlesyndication.com",
            "google-analytics.com",
            "googletagmanager.com",
            "ntp.org",
            "use-application-dns.net",
        )

        /** Browser DoH opt-out canary; answered with NXDOMAIN. */
        const val CANARY = "use-application-dns.net"

        /** Single-label probes under this suffix are answered with [selfCheckAnswer]. */
        const val SELF_CHECK_SUFFIX = ".dnscheck.parental-backend.example"

        /** Bundled domain → category id list. */
        val SEED_CATEGORIES: Map<String, String> = buildMap {
            // Because put overwrites, a domain seeded under two categories keeps the one from the
            // later seed call.
            fun seed(category: String, vararg domains: String) {
                for (domain in domains) {
                    put(domain, category)
                }
            }

            seed(
                "adult",
                "pornhub.com",
                "xvideos.com",
                "xnxx.com",
                "redtube.com",
                "youporn.com",
                "onlyfans.com",
                "chaturbate.com",
                "livejasmin.com",
                "stripchat.com",
                "camsoda.com",
                "brazzers.com",
                "xhamster.com",
            )
            seed(
                "gambling",
                "bet365.com",
                "pokerstars.com",
                "williamhill.com",
                "888poker.com",
                "888casino.com",
                "draftkings.com",
                "fanduel.com",
                "stake.com",
                "betway.com",
                "bovada.lv",
                "betfair.com",
                "paddypower.com",
                "unibet.com",
                "ladbrokes.com",
                "national-lottery.co.uk",
            )
            seed(
                "social_media",
                "facebook.com",
                "instagram.com",
                "tiktok.com",
                "twitter.com",
                "x.com",
                "snapchat.com",
                "reddit.com",
                "pinterest.com",
                "tumblr.com",
                "threads.net",
                "linkedin.com",
                "vk.com",
                "weibo.com",
                "fbcdn.net",
                "cdninstagram.com",
                "tiktokcdn.com",
                "tiktokv.com",
                "byteoversea.com",
                "twimg.com",
                "sc-cdn.net",
                "redd.it",
                "redditmedia.com",
            )
            seed(
                "streaming",
                "youtube.com",
                "youtu.be",
                "netflix.com",
                "spotify.com",
                "twitch.tv",
                "disneyplus.com",
                "hulu.com",
                "primevideo.com",
                "vimeo.com",
                "dailymotion.com",
                "soundcloud.com",
                "deezer.com",
                "crunchyroll.com",
                "googlevideo.com",
                "ytimg.com",
                "nflxvideo.net",
                "ttvnw.net",
            )
            seed(
                "gaming",
                "roblox.com",
                "minecraft.net",
                "steampowered.com",
                "steamcommunity.com",
                "epicgames.com",
                "ea.com",
                "riotgames.com",
                "blizzard.com",
                "battle.net",
                "playstation.com",
                "xbox.com",
                "nintendo.com",
                "itch.io",
                "poki.com",
                "rbxcdn.com",
            )
            seed("dating", "tinder.com", "bumble.com", "hinge.co", "badoo.com", "match.com", "okcupid.com", "grindr.com", "plentyoffish.com", "pof.com")
            seed("chat", "omegle.com", "chatroulette.com", "emeraldchat.com", "chathub.cam", "bazoocam.org", "tinychat.com")
            seed(
                "vpn_proxy",
                "cloudflare-dns.com",
                "one.one.one.one",
                "dns.google",
                "dns.quad9.net",
                "quad9.net",
                "doh.opendns.com",
                "dns.adguard.com",
                "dns.adguard-dns.com",
                "doh.cleanbrowsing.org",
                "dns.nextdns.io",
                "nextdns.io",
                "mullvad.net",
                "nordvpn.com",
                "expressvpn.com",
                "protonvpn.com",
                "surfshark.com",
                "hide.me",
                "windscribe.com",
                "torproject.org",
                "psiphon.ca",
            )
        }

        private val SCHEME = Regex("^[a-zA-Z][a-zA-Z0-9+.-]*://")
        private val IPV4 = Regex("^(?:25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]\\d|\\d)(?:\\.(?:25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]\\d|\\d)){3}$")
        private val IPV6 = Regex("^([0-9a-fA-F]{0,4}:){2,7}[0-9a-fA-F]{0,4}$")
        /**
         * A label is 1 to 63 characters of lower-case letters, digits and hyphens, and it may not
         * start or end with a hyphen.
         */
        private val LABEL = Regex("^[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?$")

        /**
         * The most specific suffix is checked first, so an entry for a subdomain would take
         * precedence over one for its parent.
         */
        fun categoryOf(name: String): String? {
            for (suffix in suffixes(name)) {
                val category = SEED_CATEGORIES[suffix]
                if (category != null) return category
            }
            return null
        }

        /**
         * True if [name] is exactly, or is a subdomain of (at any depth) any
         * entry in [set]. Walks up one label at a time via [suffixes].
         */
        fun matches(name: String, set: Set<String>): Boolean = matchOf(name, set) != null

        /** As [matches], but returns the matching entry — used to report *which* rule fired. */
        fun matchOf(name: String, set: Set<String>): String? {
            // This shortcut skips walking the suffixes when the list is empty, for example when
            // there are no custom rules.
            if (set.isEmpty()) return null
            for (suffix in suffixes(name)) {
                if (suffix in set) return suffix
            }
            return null
        }

        /** [name] and each parent domain that still contains a dot. */
        fun suffixes(name: String): Sequence<String> =
            generateSequence(name) { current ->
                val dot = current.indexOf('.')
                // For "a.b.example.com" the sequence is "a.b.example.com", "b.example.com",
                // "example.com". Then "com" stops it, because takeWhile drops dotless names. As a
                // result, single-label entries never match anything, and a dotless name yields
                // nothing.
                if (dot < 0) null else current.substring(dot + 1)
            }.takeWhile { it.contains('.') }

        /** The registrable domain of [name], or [name] itself when none is known. */
        fun registrable(name: String): String = PublicSuffixList.registrable(name) ?: name

        /**
         * The secret bytes are followed by the nonce bytes and hashed with SHA-256. Only the first
         * three digest bytes are used.
         */
        fun selfCheckAnswer(secret: ByteArray, nonce: String): ByteArray {
            val digest = MessageDigest.getInstance("SHA-256").digest(secret + nonce.toByteArray())
            // The first byte is fixed. The second is 18 or 19 depending on the low bit of
            // digest[0], and the last two are digest[1] and digest[2].
            return byteArrayOf(198.toByte(), (18 + (digest[0].toInt() and 1)).toByte(), digest[1], digest[2])
        }

        /**
         * Strips scheme, path, query, fragment and port from a typed domain and
         * validates the rest with [validateDomain]; null when it is invalid.
         */
        fun normaliseDomain(raw: String): String? {
            val lower = raw.trim().lowercase()
            val host = lower
                .removePrefix("http://")
                .removePrefix("https://")
                .substringBefore('/')
                .substringBefore('?')
                .substringBefore('#')
                .substringBefore(':')
            // Every failure reason is collapsed to null here. Call validateDomain directly when
            // the reason is needed.
            return validateDomain(host).getOrNull()
        }

        private fun bad(reason: String): Result<String> =
            Result.failure(IllegalArgumentException(reason))

        /**
         * Validates a typed domain and returns its ASCII (punycode) form.
         * A leading `*.` or `.` is dropped; any other `*` is rejected.
         */
        fun validateDomain(raw: String): Result<String> {
            // The text is trimmed with the JavaScript whitespace set, and any such character left
            // inside is rejected below.
            var s = raw.jsTrim()
            if (s.isEmpty()) return bad("empty")
            // Length is checked once on the raw input here, and again after IDN conversion,
            // because the punycode form can be longer.
            if (s.length > 253) return bad("too_long")
            if (SCHEME.containsMatchIn(s) || s.startsWith("//")) return bad("scheme")
            // This rejects the characters '/', '\\', '?', '#', '@' and ':', which makes any URL
            // part, userinfo or port an error instead of stripping it.
            if ("/\\?#@:".any { it in s }) return bad("path_port_or_query")
            if (s.any { it.isJsWhitespace() }) return bad("whitespace")

            // Only one leading wildcard or dot is removed, so "*.example.com" and ".example.com"
            // both become "example.com".
            when {
                s.startsWith("*.") -> s = s.substring(2)
                s.startsWith(".") -> s = s.substring(1)
                s.startsWith("*") -> return bad("wildcard_position")
            }
            // This catches a wildcard anywhere after the prefix, such as "a.*.com", or a second
            // "*." as in "*.*.com".
            if (s.contains('*')) return bad("wildcard_position")

            // One trailing dot of a fully qualified name is dropped. The input "." ends up empty
            // and fails on the next line.
            val unfqdn = s.removeSuffix(".")
            if (unfqdn.isEmpty()) return bad("empty")

            // The text is lower-cased before ASCII conversion. An empty result is treated as an
            // invalid IDN.
            val ascii = Idna.domainToAscii(JsLowerCase.apply(unfqdn))
            if (ascii.isEmpty()) return bad("invalid_idn")

            // An IP address is not a domain.
            if (IPV4.matches(ascii) || IPV6.matches(ascii)) return bad("ip_address")

            // For example, "example.com" gives two labels and passes, while "localhost" fails as
            // "single_label".
            val labels = ascii.split('.')
            if (labels.size < 2) return bad("single_label")
            // Every label must also satisfy LABEL, so underscores, upper case and leading or
            // trailing hyphens are all rejected.
            for (l in labels) if (l.isEmpty() || l.length > 63 || !LABEL.matches(l)) return bad("invalid_label")

            if (ascii.length > 253) return bad("too_long")
            // A name ending in "local" is rejected with the "public_suffix" reason.
            if (labels.last() == "local") return bad("public_suffix")

            // The whole domain is a public suffix.
            if (PublicSuffixList.isPublicSuffix(ascii)) return bad("public_suffix")
            return Result.success(ascii)
        }

        /** Characters JavaScript treats as whitespace. */
        private fun Char.isJsWhitespace(): Boolean = when (this) {
            '\t', '\n', 0x0B.toChar(), 0x0C.toChar(), '\r', ' ', 0xA0.toChar(), 0x1680.toChar(),
            0x2028.toChar(), 0x2029.toChar(), 0x202F.toChar(), 0x205F.toChar(), 0x3000.toChar(), 0xFEFF.toChar() -> true
            else -> this in '\u2000'..'\u200A'
        }

        /** Trims the same characters as JavaScript's String.prototype.trim(). */
        private fun String.jsTrim(): String = trim { it.isJsWhitespace() }
    }
}
