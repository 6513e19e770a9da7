/*
 * Matches a free-text vehicle query to one entry of a fixed brand table and gives a minimum price
 * by vehicle kind. The table CAR_BRANDS is turned once into NORMALIZED, where each alias is
 * normalized, split on whitespace into tokens and each token tagged with a matching rule by
 * ruleFor. resolveCarBrand normalizes the query the same way and tests every alias with occurs,
 * which uses borders to reject matches that sit inside a longer number or word. The longest alias
 * whose tokens all occur decides the result.
 */
package ir.pelvidor.text

import ir.pelvidor.wire.CrawlVehicleKind

const val MIN_CAR_PRICE_TOMAN: Long = 10_000_000
const val MIN_MOTORCYCLE_PRICE_TOMAN: Long = 1_000_000

/**
 * Any kind other than MOTORCYCLE, null included, gets the car floor, so an unknown kind is held to
 * 10,000,000 rather than 1,000,000.
 */
fun minVehiclePriceToman(kind: CrawlVehicleKind?): Long =
    if (kind == CrawlVehicleKind.MOTORCYCLE) MIN_MOTORCYCLE_PRICE_TOMAN else MIN_CAR_PRICE_TOMAN

/**
 * Entry order matters because resolveCarBrand replaces its pick only on a strictly longer matching
 * alias, so on equal lengths the earlier entry wins. Generic make entries win only when no longer
 * model alias matches, e.g. a query with dena and plus matches "dena plus" (8 chars) over "dena"
 * (4). Each entry's first argument is the alias list that matching reads, and some entries pass no
 * third argument. Alias tokens are matched independently, so "hyundai santa fe" matches wherever
 * those three words appear, in any order.
 */
val CAR_BRANDS: List<CarBrand> = listOf(
    CarBrand(listOf("پراید", "praid", "pride"), "pride", listOf("pride")),
    CarBrand(listOf("تیبا", "tiba"), "tiba", listOf("saipa", "tiba")),
    CarBrand(listOf("ساینا", "saina"), "saina", listOf("saipa", "saina")),
    CarBrand(listOf("کوییک", "quick"), "quick", listOf("saipa", "quick")),
    CarBrand(listOf("شاهین", "shahin"), "shahin", listOf("saipa", "shahin")),
    CarBrand(listOf("اطلس", "atlas"), "atlas", listOf("saipa", "atlas")),
    CarBrand(listOf("سمند", "samand"), "samand", listOf("irankhodro", "samandlx")),
    CarBrand(listOf("دنا پلاس", "dena plus"), "dena", listOf("irankhodro", "denaplus")),
    CarBrand(listOf("دنا", "dena"), "dena", listOf("irankhodro", "dena")),
    CarBrand(listOf("رانا", "rana", "runna"), "runna", listOf("irankhodro", "runna")),
    CarBrand(listOf("تارا", "tara"), "tara", listOf("irankhodro", "tara")),
    CarBrand(listOf("سورن", "soren"), "samand", listOf("irankhodro", "soren")),
    CarBrand(listOf("پژو 206", "پژو۲۰۶", "peugeot 206", "206"), "peugeot", listOf("irankhodro", "peugeot206")),
    CarBrand(listOf("پژو 207", "پژو۲۰۷", "peugeot 207", "207"), "peugeot", listOf("irankhodro", "peugeot207")),
    CarBrand(listOf("پژو 405", "پژو۴۰۵", "peugeot 405", "405"), "peugeot", listOf("irankhodro", "peugeot405")),
    CarBrand(listOf("پژو پارس", "pars", "peugeot pars"), "peugeot", listOf("irankhodro", "peugeotpars")),
    CarBrand(listOf("پژو", "peugeot", "پژو 2008"), "peugeot", listOf("peugeot")),
    CarBrand(listOf("تندر 90", "ال 90", "ال۹۰", "l90", "logan", "تندر"), "renault", listOf("renault", "renaulttondar90")),
    CarBrand(listOf("ساندرو", "sandero"), "renault", listOf("renault", "sanderoparskhodro")),
    CarBrand(listOf("رنو", "renault"), "renault", listOf("renault")),
    CarBrand(listOf("سانتافه", "سانتا فه", "هیوندا سانتافه", "هیوندا سانتا فه", "santafe", "santa fe", "hyundai santafe", "hyundai santa fe"), "hyundai", listOf("hyundai", "santafe")),
    CarBrand(listOf("توسان", "هیوندا توسان", "tucson", "hyundai tucson"), "hyundai", listOf("hyundai", "tucson")),
    CarBrand(listOf("النترا", "الانترا", "هیوندا النترا", "هیوندا الانترا", "elantra", "hyundai elantra"), "hyundai", listOf("hyundai", "elantra")),
    CarBrand(listOf("سوناتا", "هیوندا سوناتا", "sonata", "hyundai sonata"), "hyundai", listOf("hyundai", "sonata")),
    CarBrand(listOf("اکسنت", "هیوندا اکسنت", "accent", "hyundai accent"), "hyundai", listOf("hyundai", "accentkermanmotor")),
    CarBrand(listOf("آزرا", "گرنجور", "گرندجور", "هیوندا آزرا", "هیوندا گرنجور", "azera", "grandeur", "hyundai azera"), "hyundai", listOf("hyundai", "azera")),
    CarBrand(listOf("i20", "هیوندا i20", "hyundai i20"), "hyundai"),
    CarBrand(listOf("i30", "هیوندا i30", "hyundai i30"), "hyundai", listOf("hyundai", "i30")),
    CarBrand(listOf("ورنا", "هیوندا ورنا", "verna", "hyundai verna"), "hyundai", listOf("hyundai", "vernakermanmotor")),
    CarBrand(listOf("کرتا", "هیوندا کرتا", "creta", "hyundai creta"), "hyundai", listOf("hyundai", "creta")),
    CarBrand(listOf("جنسیس", "هیوندا جنسیس", "genesis", "hyundai genesis"), "hyundai", listOf("hyundai", "genesis")),
    CarBrand(listOf("سراتو", "cerato"), "kia", listOf("saipa", "kiacerato")),
    CarBrand(listOf("اسپورتیج", "اسپرتیج", "sportage"), "kia", listOf("kia", "sportage")),
    CarBrand(listOf("سورنتو", "sorento"), "kia", listOf("kia", "sorento")),
    CarBrand(listOf("اپتیما", "optima"), "kia", listOf("kia", "optima")),
    CarBrand(listOf("کیا ریو", "kia rio"), "kia"),
    CarBrand(listOf("پیکانتو", "picanto"), "kia", listOf("kia", "picanto")),
    CarBrand(listOf("کادنزا", "cadenza"), "kia", listOf("kia", "cadenza")),
    CarBrand(listOf("موهاوی", "mohave"), "kia", listOf("kia", "mohave")),
    CarBrand(listOf("کارناوال", "carnival"), "kia", listOf("kia", "carnival")),
    CarBrand(listOf("کمری", "تویوتا کمری", "camry", "toyota camry"), "toyota", listOf("toyota", "camry")),
    CarBrand(listOf("کرولا", "تویوتا کرولا", "corolla", "toyota corolla"), "toyota", listOf("toyota", "corolla")),
    CarBrand(listOf("کرولا کراس", "تویوتا کرولا کراس", "corolla cross", "toyota corolla cross"), "toyota", listOf("toyota", "corolla cross")),
    CarBrand(listOf("راو4", "راوفور", "تویوتا راو4", "تویوتا راوفور", "rav4", "toyota rav4"), "toyota", listOf("toyota", "rav4")),
    CarBrand(listOf("پرادو", "تویوتا پرادو", "prado", "toyota prado"), "toyota", listOf("toyota", "prado4door")),
    CarBrand(listOf("لندکروز", "لند کروز", "لندکروزر", "land cruiser", "landcruiser"), "toyota", listOf("toyota", "landcruiser")),
    CarBrand(listOf("یاریس", "تویوتا یاریس", "yaris", "toyota yaris"), "toyota", listOf("toyota", "yaris")),
    CarBrand(listOf("هایلوکس", "hilux", "toyota hilux"), "toyota"),
    CarBrand(listOf("آریون", "تویوتا آریون", "aurion", "toyota aurion"), "toyota", listOf("toyota", "aurion")),
    CarBrand(listOf("پریوس", "تویوتا پریوس", "prius", "toyota prius"), "toyota", listOf("toyota", "prius")),
    CarBrand(listOf("فورچونر", "فرچونر", "تویوتا فرچونر", "fortuner"), "toyota", listOf("toyota", "furtuner")),
    CarBrand(listOf("c-hr", "toyota c-hr"), "toyota", listOf("toyota", "chr")),
    CarBrand(listOf("ماکسیما", "maxima", "nissan maxima"), "nissan", listOf("nissan", "maximaparskhodro")),
    CarBrand(listOf("مورانو", "murano", "nissan murano"), "nissan", listOf("nissan", "murano")),
    CarBrand(listOf("قشقایی", "qashqai"), "nissan", listOf("nissan", "qashqai")),
    CarBrand(listOf("ایکس تریل", "ایکستریل", "x-trail", "xtrail", "nissan xtrail"), "nissan", listOf("nissan", "xtrail")),
    CarBrand(listOf("نیسان جوک", "juke", "nissan juke"), "nissan", listOf("nissan", "juke")),
    CarBrand(listOf("پاترول", "patrol", "nissan patrol"), "nissan"),
    CarBrand(listOf("نیسان سانی", "nissan sunny"), "nissan", listOf("nissan", "sunny")),
    CarBrand(listOf("تیانا", "نیسان تیانا", "teana", "nissan teana"), "nissan", listOf("nissan", "teana")),
    CarBrand(listOf("آکورد", "هوندا آکورد", "accord"), "honda", listOf("honda", "accord")),
    CarBrand(listOf("سیویک", "هوندا سیویک", "civic", "honda civic"), "honda", listOf("honda", "civic")),
    CarBrand(listOf("cr-v", "crv", "honda cr-v", "honda crv"), "honda", listOf("honda", "crv")),
    CarBrand(listOf("پاجرو", "میتسوبیشی پاجرو", "pajero", "mitsubishi pajero"), "mitsubishi"),
    CarBrand(listOf("اوتلندر", "میتسوبیشی اوتلندر", "outlander", "mitsubishi outlander"), "mitsubishi", listOf("mitsubishi", "outlander")),
    CarBrand(listOf("لنسر", "میتسوبیشی لنسر", "lancer", "mitsubishi lancer"), "mitsubishi", listOf("mitsubishi", "lancer")),
    CarBrand(listOf("asx", "mitsubishi asx"), "mitsubishi", listOf("mitsubishi", "asx")),
    CarBrand(listOf("تیگو", "tiggo"), "fownix", listOf("fownix")),
    CarBrand(listOf("چری تیگو", "chery tiggo"), "chery", listOf("chery")),
    CarBrand(listOf("تیگو 5", "تیگو5", "tiggo 5", "tiggo5"), "chery", listOf("modirankhodro", "tiggo5")),
    CarBrand(listOf("تیگو 7", "تیگو7", "tiggo 7", "tiggo7"), "chery", listOf("modirankhodro", "cherytiggo7")),
    CarBrand(listOf("تیگو 7 پرو", "تیگو7 پرو", "tiggo 7 pro", "tiggo7 pro"), "fownix", listOf("fownix", "tiggo 7 pro(f7)")),
    CarBrand(listOf("تیگو 8", "تیگو 8 پرو", "تیگو8", "tiggo 8", "tiggo 8 pro", "tiggo8"), "fownix", listOf("fownix", "tiggo 8 pro(f8)")),
    CarBrand(listOf("آریزو", "arrizo"), "chery", listOf("chery")),
    CarBrand(listOf("آریزو 5", "آریزو5", "arrizo 5", "arrizo5"), "chery", listOf("modirankhodro", "cheryarizo5")),
    CarBrand(listOf("آریزو 5 fl", "آریزو 5 فیس لیفت", "آریزو 5t", "آریزو 5 اسپرت", "arrizo 5 fl", "arrizo 5t"), "chery", listOf("modirankhodro", "arrizo 5fl")),
    CarBrand(listOf("آریزو 6", "آریزو6", "arrizo 6", "arrizo6"), "chery", listOf("modirankhodro", "arizzio 6")),
    CarBrand(listOf("آریزو 6 پرو", "arrizo 6 pro"), "fownix", listOf("fownix", "arrizo 6 pro(z6)")),
    CarBrand(listOf("آریزو 6 جی تی", "آریزو 6 gt", "arrizo 6 gt"), "fownix", listOf("fownix", "arrizo 6 gt(z6gt)")),
    CarBrand(listOf("آریزو 8", "آریزو8", "arrizo 8", "arrizo8"), "fownix", listOf("fownix", "arrizo 8")),
    CarBrand(listOf("x22", "mvm x22", "ام وی ام x22"), "mvm", listOf("modirankhodro", "mvmx22")),
    CarBrand(listOf("x33", "x33 cross", "x33 کراس", "mvm x33", "ام وی ام x33"), "mvm", listOf("modirankhodro", "x33 cross")),
    CarBrand(listOf("x33s", "mvm x33s"), "mvm", listOf("modirankhodro", "mvmx33s")),
    CarBrand(listOf("x55", "x55 pro", "x55 پرو", "mvm x55", "ام وی ام x55"), "mvm", listOf("modirankhodro", "x55 pro")),
    CarBrand(listOf("مگان", "megane", "megan", "renault megane", "renault megan"), "renault"),
    CarBrand(listOf("کولیوس", "koleos", "renault koleos"), "renault", listOf("renault", "koleos")),
    CarBrand(listOf("داستر", "duster", "renault duster"), "renault", listOf("renault", "duster")),
    CarBrand(listOf("کپچر", "captur", "renault captur"), "renault", listOf("renault", "captur")),
    CarBrand(listOf("سیمبل", "symbol", "renault symbol"), "renault", listOf("renault", "symbol")),
    CarBrand(listOf("پرشیا", "پژو پرشیا", "persia", "peugeot persia"), "peugeot", listOf("irankhodro", "peugeotpars")),
    CarBrand(listOf("پیکان", "وانت پیکان", "paykan", "peykan"), "peykan", listOf("irankhodro", "peykan")),
    CarBrand(listOf("آریسان", "arisan", "arisun"), "arisun", listOf("irankhodro", "arisun 2")),
    CarBrand(listOf("زامیاد", "وانت نیسان", "zamyad"), "zamyad", listOf("saipa", "zamyadpickup")),
    CarBrand(listOf("پادرا", "زامیاد پادرا", "padra"), "zamyad", listOf("saipa", "padera")),
    CarBrand(listOf("آریو", "زوتی آریو", "ario"), "zotye", listOf("saipa", "arios300")),
    CarBrand(listOf("z300", "زوتی z300"), "zotye", listOf("zotye", "zotyez300")),
    CarBrand(listOf("زوتی", "zotye"), "zotye", listOf("zotye")),
    CarBrand(listOf("کیا", "kia"), "kia", listOf("kia")),
    CarBrand(listOf("هیوندای", "هیوندا", "hyundai"), "hyundai", listOf("hyundai")),
    CarBrand(listOf("تویوتا", "toyota"), "toyota", listOf("toyota")),
    CarBrand(listOf("چری", "chery"), "chery", listOf("chery")),
    CarBrand(listOf("ام وی ام", "mvm"), "mvm", listOf("mvm")),
    CarBrand(listOf("جک", "jac"), "jac", listOf("jac")),
    CarBrand(listOf("فونیکس", "fownix", "fonix"), "fownix", listOf("fownix")),
    CarBrand(listOf("بسترن", "besturn"), "besturn", listOf("besturn")),
    CarBrand(listOf("بی ام و", "bmw"), "bmw", listOf("bmw")),
    CarBrand(listOf("بنز", "مرسدس", "benz", "mercedes"), "mercedesbenz", listOf("mercedesbenz")),
    CarBrand(listOf("بی وای دی", "بایدی", "byd"), "byd", listOf("byd")),
    CarBrand(listOf("چانگان", "changan"), "changan", listOf("changan")),
    CarBrand(listOf("جیلی", "امگرند", "geely", "emgrand"), "geely", listOf("geely")),
    CarBrand(listOf("ام جی", "mg"), "mg", listOf("mg")),
    CarBrand(listOf("هاوال", "haval"), "haval", listOf("greatwall")),
    CarBrand(listOf("گریت وال", "great wall", "greatwall"), "greatwall", listOf("greatwall")),
    CarBrand(listOf("هایما", "haima"), "haima", listOf("haima")),
    CarBrand(listOf("لیفان", "lifan"), "lifan", listOf("lifan")),
    CarBrand(listOf("برلیانس", "brilliance"), "brilliance", listOf("brilliance")),
    CarBrand(listOf("بایک", "baic"), "baic", listOf("baic")),
    CarBrand(listOf("بیجینگ", "beijing"), "beijing", listOf("beijing")),
    CarBrand(listOf("دانگ فنگ", "dongfeng"), "dongfeng", listOf("dongfeng")),
    CarBrand(listOf("کی ام سی", "kmc"), "kmc", listOf("kmc")),
    CarBrand(listOf("لاماری", "lamari"), "lamari", listOf("lamari")),
    CarBrand(listOf("اکستریم", "xtrim"), "xtrim", listOf("xtrim")),
    CarBrand(listOf("لوکانو", "lucano"), "lucano", listOf("lucano")),
    CarBrand(listOf("تیگارد", "tigard"), "tigardmotor", listOf("tigard")),
    CarBrand(listOf("مزدا", "mazda"), "mazda", listOf("mazda")),
    CarBrand(listOf("نیسان", "nissan"), "nissan", listOf("nissan")),
    CarBrand(listOf("فولکس", "فولکس واگن", "volkswagen", "vw"), "volkswagen", listOf("volkswagen")),
    CarBrand(listOf("سوزوکی", "suzuki"), "suzuki", listOf("suzuki")),
    CarBrand(listOf("هوندا", "honda"), "honda", listOf("honda")),
    CarBrand(listOf("میتسوبیشی", "mitsubishi"), "mitsubishi", listOf("mitsubishi")),
    CarBrand(listOf("لکسوس", "lexus"), "lexus", listOf("lexus")),
    CarBrand(listOf("ولوو", "volvo"), "volvo", listOf("volvo")),
    CarBrand(listOf("آئودی", "آودی", "audi"), "audi", listOf("audi")),
    CarBrand(listOf("سانگ یانگ", "ssangyong"), "ssangyong", listOf("ssangyong")),
)

/**
 * Picks how strictly a single alias token must match, from its characters alone.
 */
private fun ruleFor(token: String): TokenRule {
    // Only ASCII digits count here, so a token in another digit script falls through to the checks
    // below. Tokens reach this function already filtered to non-empty, so first() below cannot
    // throw.
    if (token.all { it.code in '0'.code..'9'.code }) return TokenRule.DIGITS
    // Tokens of three or more characters that are not all digits match as plain substrings, e.g.
    // "x22", "tiggo" or "c-hr".
    if (token.length > 2) return TokenRule.SUBSTRING
    // For one- or two-character tokens only the first character's script decides, e.g. "mg" and
    // "vw" become LATIN and each word of "ام جی" becomes ARABIC. A token that starts with neither
    // script, such as punctuation, stays SUBSTRING.
    val first = token.first().code
    return when (Character.UnicodeScript.of(first)) {
        Character.UnicodeScript.ARABIC -> TokenRule.ARABIC
        Character.UnicodeScript.LATIN -> TokenRule.LATIN
        else -> TokenRule.SUBSTRING
    }
}

/**
 * As a top-level property this is computed once when the file's properties initialize, in textual
 * order, so it must stay below CAR_BRANDS, which it reads.
 */
private val NORMALIZED: List<NormalizedBrand> = CAR_BRANDS.map { brand ->
    NormalizedBrand(
        brand,
        brand.aliases.map { alias ->
            val tokens = normalize(alias).split(JS_WHITESPACE).filter { it.isNotEmpty() }
                .map { AliasToken(it, ruleFor(it)) }
            // The length counts token characters only, without the whitespace between them, so
            // "land cruiser" and "landcruiser" both score 11 and tie.
            val len = tokens.joinToString("") { it.text }.length
            NormalizedAlias(tokens, len)
        },
    )
}

/**
 * Whether [c] would extend a token of [rule]: a digit for digit tokens, otherwise a letter of the
 * token's script (Arabic or Latin).
 */
private fun borders(c: Char?, rule: TokenRule): Boolean {
    // A start or end of the query never blocks a match.
    if (c == null) return false
    // Digit tokens are blocked only by a neighbouring ASCII digit, so "206" is rejected inside
    // "2060", but a letter or space beside it does not block it.
    if (rule == TokenRule.DIGITS) return c.code in '0'.code..'9'.code
    // For ARABIC and LATIN tokens a non-letter neighbour such as a space, punctuation or a digit
    // never blocks, so in a normalized query containing mg5 the token "mg" still matches.
    if (!c.isLetter()) return false
    // Only a letter of the token's own script blocks it: "mg" is rejected inside "amg", but an
    // Arabic letter right beside a Latin token does not stop it.
    val s = Character.UnicodeScript.of(c.code)
    return if (rule == TokenRule.ARABIC) s == Character.UnicodeScript.ARABIC
    else s == Character.UnicodeScript.LATIN
}

/** Substring tokens match anywhere; other tokens need an occurrence not bordered by chars of their kind. */
private fun occurs(q: String, token: String, rule: TokenRule): Boolean {
    // Substring tokens ignore their neighbours entirely, so "x22" also matches inside "x220".
    if (rule == TokenRule.SUBSTRING) return q.contains(token)
    var from = 0
    while (true) {
        // Each search starts one character past the previous hit, so every occurrence is tried,
        // overlapping ones included. For "206" in "12060 206" the hit at index 1 is bordered by
        // '1', the search resumes at 2, finds index 6 with a space before and the end after, and
        // returns true.
        val i = q.indexOf(token, from)
        if (i == -1) return false
        // Both sides must be free of bordering characters; getOrNull turns positions before the
        // start or past the end into null, which borders treats as free.
        if (!borders(q.getOrNull(i - 1), rule) && !borders(q.getOrNull(i + token.length), rule)) return true
        from = i + 1
    }
}

/** Brand of the longest alias whose tokens all occur in `query`, or null. */
fun resolveCarBrand(query: String): CarBrand? {
    // The query goes through the same normalize call as the aliases in NORMALIZED, so both sides
    // are compared in one form.
    val q = normalize(query)
    var best: CarBrand? = null
    // Starting below zero lets the first matching alias always be taken, since every alias that
    // reaches the comparison has at least one non-empty token and so a length of at least one.
    var bestLen = -1
    for (nb in NORMALIZED) {
        for (alias in nb.aliases) {
            // An alias that normalizes to no tokens would pass the all() test vacuously and match
            // every query, so it is skipped.
            if (alias.tokens.isEmpty()) continue
            // Every token of the alias must occur, each checked on its own with no order or
            // adjacency, and the strict comparison keeps the earlier alias on a tie. For the query
            // "tiggo 7 pro", "tiggo 7 pro" (9 chars) replaces "tiggo 7" (6) and "tiggo" (5),
            // whichever entry matched first.
            if (alias.tokens.all { occurs(q, it.text, it.rule) } && alias.len > bestLen) {
                best = nb.brand
                bestLen = alias.len
            }
        }
    }
    // Null when no alias of any brand had all its tokens occur in the query.
    return best
}
