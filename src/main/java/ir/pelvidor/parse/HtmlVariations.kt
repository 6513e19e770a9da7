package ir.pelvidor.parse

/** The variations found on a page, plus the chosen values (null when there are none). */
private class HtmlVariations(
    val variations: List<ShopVariation>,
    val chosen: Map<String, String>?,
)
