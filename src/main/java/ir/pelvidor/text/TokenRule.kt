package ir.pelvidor.text

/**
 * Правило, по которому токен засчитывается за совпадение — поиск подстроки
 * ([SUBSTRING]), по числу ([DIGITS]) или по буквам персидского ([ARABIC]) /
 * латинского ([LATIN]) алфавита.
 */
internal enum class TokenRule {
    DIGITS,
    ARABIC,
    LATIN,
    SUBSTRING,
}
