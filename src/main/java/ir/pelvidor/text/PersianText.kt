package ir.pelvidor.text

import kotlin.text.Regex

/** Characters removed entirely — tatweel, Arabic combining marks, invisible bidi marks, and the ZWJ. */
private val DROPPED = Regex("[\u0640\u064b-\u065f\u0670\u061c\u200d-\u200f]")

/** ZWNJ separates compound parts; it is replaced with a space. */
private const val ZWNJ = '\u200c'

/**
 * Digits are listed in code-point order, so each index equals the digit's value: the Persian three
 * sits at index 3 and becomes '3'.
 */
private const val PERSIAN_DIGITS = "\u06f0\u06f1\u06f2\u06f3\u06f4\u06f5\u06f6\u06f7\u06f8\u06f9"
private const val ARABIC_DIGITS = "\u0660\u0661\u0662\u0663\u0664\u0665\u0666\u0667\u0668\u0669"

// Arabic letter forms mapped to their Persian canonical forms, index-aligned: ي→ی ى→ی ك→ک ة→ه ۀ→ه أ→ا إ→ا ٱ→ا آ→ا
private const val ARABIC_LETTERS = "\u064a" + "\u0649" + "\u0643" + "\u0629" + "\u06c0" + "\u0623" + "\u0625" + "\u0671" + "\u0622"
/**
 * Must stay index-aligned with ARABIC_LETTERS; each position here replaces the letter at the same
 * position there.
 */
private const val PERSIAN_LETTERS = "\u06cc" + "\u06cc" + "\u06a9" + "\u0647" + "\u0647" + "\u0627" + "\u0627" + "\u0627" + "\u0627"

/** A character class of the whitespace characters JavaScript's `\s` matches. */
const val JS_WHITESPACE_CLASS = "[ \\t\\n\\u000B\\u000C\\r\\u00A0\\u1680\\u2000-\\u200A\\u2028\\u2029\\u202F\\u205F\\u3000\\uFEFF]"

/** [JS_WHITESPACE_CLASS] for use inside another character class, as `[$JS_WS]`. */
const val JS_WS = JS_WHITESPACE_CLASS

/** One or more JavaScript whitespace characters. */
val JS_WHITESPACE = Regex("$JS_WHITESPACE_CLASS+")

/**
 * Normalize Persian/Arabic text: drop marks, turn ZWNJ into a space, map Persian and Arabic digits
 * to ASCII and Arabic letter forms to Persian ones, then lowercase.
 */
fun normalize(s: String): String {
  val stripped = DROPPED.replace(s, "")
  // Lowercasing comes last and only affects cased scripts, so the mapped Persian output passes
  // through unchanged.
  return buildString(stripped.length) {
    for (ch in stripped) {
      when {
        // A space here lets tokenize split compound parts into separate tokens.
        ch == ZWNJ -> append(' ')
        PERSIAN_DIGITS.indexOf(ch) >= 0 -> append('0' + PERSIAN_DIGITS.indexOf(ch))
        ARABIC_DIGITS.indexOf(ch) >= 0 -> append('0' + ARABIC_DIGITS.indexOf(ch))
        ARABIC_LETTERS.indexOf(ch) >= 0 -> append(PERSIAN_LETTERS[ARABIC_LETTERS.indexOf(ch)])
        else -> append(ch)
      }
    }
  }.lowercase()
}

/** Split a query into weighted tokens: drop 1-char fragments, dedupe, weight digit-bearing tokens 2, others 1. */
fun tokenize(query: String): List<Token> =
  normalize(query).split(JS_WHITESPACE)
    .filter { it.length >= 2 }
    .toSet()
    .map { t -> Token(t, if (t.any { it in '0'..'9' }) 2 else 1) }

/** Sum of token weights for those contained in the normalized [name]. */
fun relevance(tokens: List<Token>, name: String): Int {
  // The name is normalized like the tokens, and matching is by substring, so "ab" scores inside
  // "abc".
  val n = normalize(name)
  return tokens.sumOf { if (n.contains(it.text)) it.weight else 0 }
}
