package ir.pelvidor.android.ui.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ir.pelvidor.android.R
import ir.pelvidor.android.ui.Badge
import ir.pelvidor.android.ui.MutedCard
import ir.pelvidor.android.ui.SectionLabel
import ir.pelvidor.android.ui.clickableIf
import ir.pelvidor.android.ui.rememberNumberFormat
import ir.pelvidor.android.ui.theme.Brand
import ir.pelvidor.android.ui.theme.ChatType
import ir.pelvidor.wire.Attachment
import ir.pelvidor.wire.ServiceProvider
import ir.pelvidor.wire.ServiceRate
import ir.pelvidor.wire.ServiceRateCard
import java.text.NumberFormat

/**
 * Service provider listings: an optional rate card, then the providers. Each provider row with a
 * link opens it through [onOpen]. The providers arrive without prices — the section says so.
 */
@Composable
fun ServiceProvidersPanel(
    attachment: Attachment.ServiceProviders,
    onOpen: (url: String) -> Unit,
    modifier: Modifier = Modifier,
) {
    MutedCard(modifier = modifier) {
        Column {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                SectionLabel(attachment.title ?: stringResource(R.string.services_title))
                attachment.city?.let { Badge(it, color = Brand.textMuted) }
            }
            // Price guidance first (when present), before the providers.
            attachment.rateCard?.let { RateCardBlock(it, onOpen) }
            // With no providers, both the no-price note and the list are left out.
            if (attachment.providers.isNotEmpty()) {
                Text(
                    text = stringResource(R.string.services_no_price_note),
                    style = ChatType.meta,
                    color = Brand.textMuted,
                    modifier = Modifier.padding(vertical = 4.dp),
                )
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    attachment.providers.forEach { ProviderRow(it, onOpen) }
                }
            }
            // partial is nullable, so null counts the same as false and shows no warning.
            if (attachment.partial == true) {
                Text(
                    text = stringResource(R.string.services_partial),
                    style = ChatType.meta,
                    color = Brand.warning,
                    modifier = Modifier.padding(top = 6.dp),
                )
            }
        }
    }
}

/** One provider row: the title on top, then location, post time and site. The whole row is the
 *  tap target; a provider with a blank link renders inert. */
@Composable
private fun ProviderRow(provider: ServiceProvider, onOpen: (String) -> Unit) {
    // The click sits before the padding, so the padded area is part of the tap target too.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickableIf(provider.url.isNotBlank()) { onOpen(provider.url) }
            .padding(vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Text(provider.title, style = ChatType.cardTitle, maxLines = 2, overflow = TextOverflow.Ellipsis, color = Brand.text)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            provider.location?.let { Text(it, style = ChatType.meta, color = Brand.textMuted) }
            provider.postedAt?.let { Text(it, style = ChatType.meta, color = Brand.textMuted) }
            // The site badge always shows, even when location and post time are absent.
            Badge(provider.site, color = Brand.textMuted)
        }
    }
}

/** Price guidance for a service: the service name and its guide (tappable when the card has a
 *  link), an optional headline band, the per-task rates, then a caveat. */
@Composable
private fun RateCardBlock(card: ServiceRateCard, onOpen: (String) -> Unit) {
    val format = rememberNumberFormat()
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // The service name + the guide's site — the whole line opens the guide.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickableIf(card.url.isNotBlank()) { onOpen(card.url) },
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(card.service, style = ChatType.cardTitle, color = Brand.text)
            Text(stringResource(R.string.services_guide_by, card.site), style = ChatType.meta, color = Brand.accent)
        }
        // The headline band, shown only when both ends are known; the per-task rows follow.
        val low = card.bandLow
        val high = card.bandHigh
        // The band is skipped when either end is null, so a one-sided band never renders. Copying
        // the ends into locals lets the null check smart-cast them.
        if (low != null && high != null) {
            Text(
                stringResource(R.string.services_band, "${format.format(low)} – ${format.format(high)}"),
                style = ChatType.cardTitle,
                color = Brand.text,
            )
        }
        card.rates.forEach { rate ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                // With fill = false the task text takes only the width it needs, so a long task
                // wraps and ellipsizes while the figure keeps its room.
                Text(rate.task, style = ChatType.meta, color = Brand.textMuted, maxLines = 2, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f, fill = false))
                // Copied to a local so the null check smart-casts it; a null unit leaves the bare
                // range, e.g. "300 – 500" rather than "300 – 500 / hour".
                val unit = rate.unit
                val figure = if (unit != null) "${range(format, rate)} / $unit" else range(format, rate)
                Text(figure, style = ChatType.meta, color = Brand.text)
            }
        }
        Text(stringResource(R.string.services_guide_caveat), style = ChatType.meta, color = Brand.textMuted)
    }
}

/**
 * Collapses to one figure when both ends match, so low 500 and high 500 give "500" rather than
 * "500 – 500"; 300 and 500 give "300 – 500".
 */
private fun range(format: NumberFormat, rate: ServiceRate): String =
    if (rate.low == rate.high) format.format(rate.low) else "${format.format(rate.low)} – ${format.format(rate.high)}"
