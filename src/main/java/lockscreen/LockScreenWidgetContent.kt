/*
 * Renders three app widget layouts with Glance composables. Each one draws a Box that fills the
 * widget, with rounded corners and a background, and a tap on it starts MainActivity. Inside, a
 * Column holds stacked icons and texts. The integer each one receives is shown through
 * formatLocalNumber, and all three share the top-level ColorProvider values, which are built once
 * when the file is first loaded.
 */
package lockscreen

import android.content.Context
import android.content.Intent
import android.graphics.Color
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color as ComposeColor
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.action.clickable
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.appwidget.cornerRadius
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.layout.width
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import com.lorvavex.heatcouple.MainActivity
import widget.R
import widget.WidgetIcons
import java.text.NumberFormat
import java.util.Locale

/**
 * Color.parseColor throws IllegalArgumentException on a malformed string, so a bad edit here fails
 * when this file's top-level values are first initialised, not at render time.
 */
private val pinkColor = ColorProvider(ComposeColor(Color.parseColor("#F5E0E8")))
/**
 * The Long literal is ARGB with the top byte as alpha, so the 0xFF prefix makes it fully opaque;
 * dropping it would give a transparent colour.
 */
private val blackColor = ColorProvider(ComposeColor(0xFF000000))
private val slateColor = ColorProvider(ComposeColor(Color.parseColor("#414352")))
private val whiteColor = ColorProvider(ComposeColor(0xFFFFFFFF))

/**
 * The corner radius of 999.dp is larger than half of any realistic widget side, so the Box is
 * rounded into a circle or pill. Padding comes after background and clickable in the chain, so the
 * fill and the tap target cover the full size while the content is inset.
 */
@Composable
fun DiasCircularContent(context: Context, diasJuntos: Int) {
    Box(
        modifier = GlanceModifier.fillMaxSize()
            .cornerRadius(999.dp)
            .background(pinkColor)
            .clickable(actionStartActivity(Intent(context, MainActivity::class.java)))
            .padding(8.dp),
        contentAlignment = Alignment.Center,
    ) {
        // This 4dp adds to the Box's 8dp, so the content sits 12dp from the edge.
        Column(
            modifier = GlanceModifier.padding(4.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // A null contentDescription means accessibility services skip the icon, and the number
            // and label texts carry the meaning instead.
            Image(
                provider = ImageProvider(WidgetIcons.Dias),
                contentDescription = null,
                modifier = GlanceModifier.size(14.dp),
            )
            Spacer(modifier = GlanceModifier.height(4.dp))
            // The locale is read on every call, so the grouping follows the current default
            // locale. For example, 1234 renders as "1,234" under en-US and as "1.234" under de-DE.
            Text(
                text = diasJuntos.formatLocalNumber(),
                style = TextStyle(
                    color = blackColor,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold
                ),
            )
            Text(
                text = context.getString(R.string.ay_days),
                style = TextStyle(
                    color = blackColor,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium
                ),
            )
        }
    }
}

/**
 * The Box has no padding of its own, so all of the inset comes from the Column below, and
 * CenterStart places that Column against the start edge.
 */
@Composable
fun JuntosRectangularContent(context: Context, diasJuntos: Int) {
    Box(
        modifier = GlanceModifier.fillMaxSize()
            .cornerRadius(8.dp)
            .background(slateColor)
            .clickable(actionStartActivity(Intent(context, MainActivity::class.java))),
        contentAlignment = Alignment.CenterStart,
    ) {
        // The top padding is 10dp, against 12dp on the other sides, which pulls the content
        // slightly upward.
        Column(
            modifier = GlanceModifier
                .padding(
                    start = 12.dp,
                    end = 12.dp,
                    top = 10.dp,
                    bottom = 12.dp
                ),
        ) {
            Text(
                text = context.getString(R.string.ay_juntas),
                style = TextStyle(
                    color = whiteColor,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold
                ),
            )
            Spacer(modifier = GlanceModifier.height(4.dp))
            // Vertical centring lines up the 18dp icon, the 22sp number and the 11sp label on one
            // centre line rather than on their tops.
            Row(
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Image(
                    provider = ImageProvider(WidgetIcons.Juntos),
                    contentDescription = null,
                    modifier = GlanceModifier.size(18.dp),
                )
                Spacer(modifier = GlanceModifier.width(4.dp))
                Text(
                    text = diasJuntos.formatLocalNumber(),
                    style = TextStyle(
                        color = whiteColor,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.Bold
                    ),
                )
                Spacer(modifier = GlanceModifier.width(4.dp))
                Text(
                    text = context.getString(R.string.ay_days),
                    style = TextStyle(
                        color = whiteColor,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold
                    ),
                )
            }
        }
    }
}

/**
 * Uses the same circular shell as DiasCircularContent, but with no image, and the circle_love
 * label sits above the formatted count.
 */
@Composable
fun LoveCircularContent(context: Context, count: Int) {
    Box(
        modifier = GlanceModifier.fillMaxSize()
            .cornerRadius(999.dp)
            .background(pinkColor)
            .clickable(actionStartActivity(Intent(context, MainActivity::class.java)))
            .padding(8.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = GlanceModifier.padding(4.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = context.getString(R.string.circle_love),
                style = TextStyle(
                    color = blackColor,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Normal
                ),
            )
            // This gap is 2dp, while the icon in DiasCircularContent is followed by a 4dp gap.
            Spacer(modifier = GlanceModifier.height(2.dp))
            Text(
                text = count.formatLocalNumber(),
                style = TextStyle(
                    color = blackColor,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold
                ),
            )
            // Reuses the ay_days string under the count, in the same style as in
            // DiasCircularContent.
            Text(
                text = context.getString(R.string.ay_days),
                style = TextStyle(
                    color = blackColor,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium
                ),
            )
        }
    }
}

// Formats the number with the grouping rules of the default locale.
fun Int.formatLocalNumber(): String = NumberFormat.getNumberInstance(Locale.getDefault()).format(this)
