/*
 * Defines the colour skins and turns design and font names into Material shapes and typography,
 * falling back to defaults for unknown names. It also provides buttons that follow the theme's
 * medium shape and a picker that writes the user's choices back to the model. appSkin turns a
 * stored skin name into a skin, and appShapes and appTypography turn the design and font names
 * into theme values. The picker reads model.skin, model.design and model.font to mark the current
 * choice. On a tap it calls model.appearance or model.setFont.
 */
package com.galletro.dustcompanion

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Shapes
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp

/**
 * Order matters: the first entry is the fallback in appSkin, and the picker lays the skins out in
 * this order, two per row. With eleven skins that gives six rows, the last holding only Navigator.
 */
val appSkins = listOf(
    AppSkin("Forest", Color(0xFF10251F), Color(0xFF1B332B), Color(0xFF8FE0BA), Color(0xFFF0F5EF), Color(0xFF216341), R.style.Theme_Dust_Starting_Forest_Dark, R.style.Theme_Dust_Starting_Forest_Light),
    AppSkin("Ocean", Color(0xFF0B1D2B), Color(0xFF142E40), Color(0xFF75CEEA), Color(0xFFEEF6FB), Color(0xFF135979), R.style.Theme_Dust_Starting_Ocean_Dark, R.style.Theme_Dust_Starting_Ocean_Light),
    AppSkin("Ember", Color(0xFF2A1614), Color(0xFF442521), Color(0xFFFFB59C), Color(0xFFFFF2EB), Color(0xFF8A3C23), R.style.Theme_Dust_Starting_Ember_Dark, R.style.Theme_Dust_Starting_Ember_Light),
    AppSkin("Orchid", Color(0xFF21162E), Color(0xFF352440), Color(0xFFD9B8FF), Color(0xFFF8F0FC), Color(0xFF714196), R.style.Theme_Dust_Starting_Orchid_Dark, R.style.Theme_Dust_Starting_Orchid_Light),
    AppSkin("Slate", Color(0xFF141C23), Color(0xFF25313D), Color(0xFFA9C9EF), Color(0xFFF0F4F8), Color(0xFF355C82), R.style.Theme_Dust_Starting_Slate_Dark, R.style.Theme_Dust_Starting_Slate_Light),
    AppSkin("Sand", Color(0xFF282216), Color(0xFF3E3526), Color(0xFFE5C88C), Color(0xFFFAF4E8), Color(0xFF705321), R.style.Theme_Dust_Starting_Sand_Dark, R.style.Theme_Dust_Starting_Sand_Light),
    AppSkin("Atlas", Color(0xFF181C20), Color(0xFF28323A), Color(0xFF9EC6FF), Color(0xFFF4F7FA), Color(0xFF175DB3), R.style.Theme_Dust_Starting_Atlas_Dark, R.style.Theme_Dust_Starting_Atlas_Light),
    AppSkin("Cruise", Color(0xFF15232B), Color(0xFF253943), Color(0xFF74D9F5), Color(0xFFF4F5F9), Color(0xFF006BAE), R.style.Theme_Dust_Starting_Cruise_Dark, R.style.Theme_Dust_Starting_Cruise_Light),
    AppSkin("City", Color(0xFF202222), Color(0xFF303735), Color(0xFF81DCB0), Color(0xFFF4F8F3), Color(0xFF137B4A), R.style.Theme_Dust_Starting_City_Dark, R.style.Theme_Dust_Starting_City_Light),
    AppSkin("Route", Color(0xFF25211A), Color(0xFF3A3326), Color(0xFFFFD476), Color(0xFFFFF9ED), Color(0xFF805600), R.style.Theme_Dust_Starting_Route_Dark, R.style.Theme_Dust_Starting_Route_Light),
    AppSkin("Navigator", Color(0xFF1C202A), Color(0xFF2B3446), Color(0xFF9ABEFF), Color(0xFFF4F6FB), Color(0xFF275CB0), R.style.Theme_Dust_Starting_Navigator_Dark, R.style.Theme_Dust_Starting_Navigator_Light)
)

// Unknown or missing names fall back to the first skin.
fun appSkin(name: String?) = appSkins.firstOrNull { it.name == name } ?: appSkins.first()

/**
 * Names not listed here, including "Rounded" and "Cruise", get 24. For example, "Route" gives 8dp
 * corners for small through extraLarge and 4dp for extraSmall. The half radius uses integer
 * division, so an odd radius would round down.
 */
fun appShapes(design: String): Shapes {
    val radius = when (design) {
        "Navigator", "Field" -> 4
        "Route" -> 8
        "City", "Journal" -> 12
        "Atlas" -> 16
        else -> 24
    }
    return Shapes(
        extraSmall = RoundedCornerShape((radius / 2).dp),
        small = RoundedCornerShape(radius.dp),
        medium = RoundedCornerShape(radius.dp),
        large = RoundedCornerShape(radius.dp),
        extraLarge = RoundedCornerShape(radius.dp)
    )
}

/**
 * Only these seven styles take the chosen family; every other style in the default Typography
 * keeps its own. "Rounded" maps to FontFamily.Cursive, and "Sans", as the picker sends it, reaches
 * the else branch.
 */
fun appTypography(font: String): Typography {
    val family = when (font) {
        "Serif" -> FontFamily.Serif
        "Mono" -> FontFamily.Monospace
        "Rounded" -> FontFamily.Cursive
        else -> FontFamily.SansSerif
    }
    val base = Typography()
    return base.copy(
        headlineSmall = base.headlineSmall.copy(fontFamily = family),
        titleLarge = base.titleLarge.copy(fontFamily = family),
        titleMedium = base.titleMedium.copy(fontFamily = family),
        bodyLarge = base.bodyLarge.copy(fontFamily = family),
        bodyMedium = base.bodyMedium.copy(fontFamily = family),
        bodySmall = base.bodySmall.copy(fontFamily = family),
        labelLarge = base.labelLarge.copy(fontFamily = family)
    )
}

/**
 * The shape is read from MaterialTheme.shapes.medium at composition, so the button's corners
 * follow whatever appShapes radius the enclosing theme was built with. The minimum height of 56dp
 * holds even when the caller passes its own modifier, because heightIn is appended to it.
 */
@Composable
fun SkinButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit
) = Button(
    onClick = onClick,
    modifier = modifier.heightIn(min = 56.dp),
    enabled = enabled,
    shape = MaterialTheme.shapes.medium,
    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 10.dp),
    content = content
)

/**
 * Mirrors SkinButton's height, shape and padding with an outlined style, so the two should be
 * changed together to stay matched.
 */
@Composable
fun SkinOutlinedButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit
) = OutlinedButton(
    onClick = onClick,
    modifier = modifier.heightIn(min = 56.dp),
    enabled = enabled,
    shape = MaterialTheme.shapes.medium,
    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 10.dp),
    content = content
)

/**
 * Emits its headings, rows and strips straight into the caller's layout, so the caller must supply
 * a vertical container to stack them.
 */
@Composable
fun AppearancePicker(model: AppModel) {
    Text(tr("Colour skins"), style = MaterialTheme.typography.titleMedium)
    // A final unpaired skin sits alone in its row, and because its weight is 1f it spans the full
    // width.
    appSkins.chunked(2).forEach { row ->
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            row.forEach { skin ->
                val selected = model.skin.value == skin.name
                // Each card is painted with its own skin's colours rather than the active theme,
                // so it previews that skin. The selected card gets a 3dp accent border, and the
                // others a 1dp border in their surface colour.
                Surface(
                    onClick = { model.appearance(skinName = skin.name) },
                    modifier = Modifier.weight(1f).heightIn(min = 88.dp),
                    shape = MaterialTheme.shapes.medium,
                    color = skin.background,
                    border = BorderStroke(if (selected) 3.dp else 1.dp, if (selected) skin.accent else skin.surface)
                ) {
                    Column(
                        Modifier.padding(14.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                            listOf(skin.accent, skin.surface, skin.light).forEach { swatch ->
                                Box(
                                    Modifier.size(20.dp).background(swatch, RoundedCornerShape(6.dp))
                                )
                            }
                        }
                        Text(
                            skin.name + if (selected) " • Selected" else "",
                            color = skin.accent,
                            style = MaterialTheme.typography.labelLarge
                        )
                    }
                }
            }
        }
    }
    Text(tr("Design style"), style = MaterialTheme.typography.titleMedium)
    // The eight designs are spread over three strips that all write through
    // model.appearance(designName). Each strip is given the same current value,
    // model.design.value.
    ChoiceStrip(listOf("Rounded", "Field", "Journal"), model.design.value) { model.appearance(designName = it) }
    ChoiceStrip(listOf("Atlas", "Cruise", "City"), model.design.value) { model.appearance(designName = it) }
    ChoiceStrip(listOf("Route", "Navigator"), model.design.value) { model.appearance(designName = it) }
    Text(tr("Font"), style = MaterialTheme.typography.titleMedium)
    // Fonts go through setFont rather than appearance. The "Rounded" here is a font value,
    // separate from the "Rounded" design above.
    ChoiceStrip(listOf("Sans", "Serif", "Mono", "Rounded"), model.font.value) { model.setFont(it) }
    Text(
        tr("Dark and bright modes are available from the moon and sun above."),
        style = MaterialTheme.typography.bodySmall
    )
    HorizontalDivider()
}
