package ir.pelvidor.android.onboarding

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import ir.pelvidor.android.R
import ir.pelvidor.android.data.AppLocale
import ir.pelvidor.android.ui.GlassCard
import ir.pelvidor.android.ui.GradientHeadline
import ir.pelvidor.android.ui.OutlineButton
import ir.pelvidor.android.ui.SystemBars
import ir.pelvidor.android.ui.theme.AuroraBackground
import ir.pelvidor.android.ui.theme.Brand
import ir.pelvidor.android.ui.theme.PelvidorTheme

/** The privacy policy, in the app's language, with a way back. */
class PrivacyActivity : ComponentActivity() {
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(AppLocale.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SystemBars.prepareTransparentBars(this)
        setContent {
            PelvidorTheme {
                AuroraBackground {
                    Column(
                        modifier = Modifier.fillMaxSize().systemBarsPadding().verticalScroll(rememberScrollState()).padding(20.dp),
                        verticalArrangement = Arrangement.spacedBy(16.dp),
                    ) {
                        GradientHeadline(stringResource(R.string.privacy_title))
                        GlassCard {
                            Text(stringResource(R.string.privacy_body), color = Brand.textSoft, style = MaterialTheme.typography.bodyMedium)
                        }
                        OutlineButton(stringResource(R.string.privacy_back), ::finish)
                    }
                }
            }
        }
    }
}
