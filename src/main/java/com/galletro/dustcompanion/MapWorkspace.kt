/*
 * Lays out a map screen with a workspace panel whose form depends on the available width: at 600dp
 * or more the map and a fixed-width rounded panel sit side by side in a Row, and below that a
 * BottomSheetScaffold slides the panel over the map. Both forms reuse two local composables:
 * panelColumn puts the summary above a scrolling details area, and mapBlock layers the actions
 * column, the attribution strip and, when narrow, a small bar over the map. The sheet state is
 * remembered before the width branch, and a collapse-key effect and a back handler act on it only
 * in the narrow form. WorkspaceHeading shows the title and status in both forms.
 */
package com.galletro.dustcompanion

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.BottomSheetScaffold
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SheetValue
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberBottomSheetScaffoldState
import androidx.compose.material3.rememberStandardBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * Shared map workspace: a side panel next to the map on wide screens, a bottom sheet over the map
 * otherwise.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MapWorkspace(
    modifier: Modifier,
    title: String,
    status: String,
    attribution: String,
    initiallyExpanded: Boolean = false,
    collapseKey: String? = null,
    map: @Composable (Modifier) -> Unit,
    summary: @Composable () -> Unit,
    details: @Composable ColumnScope.() -> Unit,
    actions: @Composable ColumnScope.() -> Unit
) {
    BoxWithConstraints(modifier.fillMaxSize()) {
        // For example, a 700dp-wide box is wide with a 300dp panel, a 1000dp box gets a 340dp
        // panel, and a 500dp box uses the bottom sheet.
        val wide = maxWidth >= 600.dp
        val panelWidth = when {
            maxWidth >= 900.dp -> 340.dp
            else -> 300.dp
        }
        // Safe-drawing insets keep the panel, buttons and handle clear of system bars and cutouts.
        val safe = WindowInsets.safeDrawing.asPaddingValues()
        // The sheet body is the height minus 200dp, but never under 180dp: 800dp tall gives 600dp,
        // and 320dp tall gives 120dp, which is raised to 180dp.
        val panelHeight = (maxHeight - 200.dp).coerceAtLeast(180.dp)
        // The initial value is read only when the state is first created, so a later change to
        // initiallyExpanded does not move the sheet.
        val sheetState = rememberStandardBottomSheetState(
            initialValue = if (initiallyExpanded) {
                SheetValue.Expanded
            } else {
                SheetValue.PartiallyExpanded
            }
        )
        val scaffoldState = rememberBottomSheetScaffoldState(sheetState)
        val scope = rememberCoroutineScope()
        // This runs on first composition and again whenever collapseKey or wide changes. A
        // non-null key on the narrow layout drops the sheet to its peek height, even right after
        // it opened expanded.
        LaunchedEffect(collapseKey, wide) {
            if (collapseKey != null && !wide) sheetState.partialExpand()
        }
        // Back is taken over only while the narrow sheet is fully expanded. partialExpand is a
        // suspend call, so it runs in the remembered scope.
        BackHandler(!wide && sheetState.currentValue == SheetValue.Expanded) {
            scope.launch { sheetState.partialExpand() }
        }
        // For example, a 24dp bottom inset gives a 276dp peek height.
        val peek = 252.dp + safe.calculateBottomPadding()

        // Padding is computed for left-to-right, so start and end use the left and right insets,
        // each at least 12dp.
        val panelColumn: @Composable () -> Unit = {
            Column(
                modifier = Modifier.fillMaxSize().padding(
                    start = maxOf(safe.calculateStartPadding(LayoutDirection.Ltr), 12.dp),
                    top = 12.dp,
                    end = maxOf(safe.calculateEndPadding(LayoutDirection.Ltr), 12.dp),
                    bottom = 12.dp
                ),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                summary()
                // weight(1f) gives the details whatever height the summary leaves. The parent must
                // have a bounded height for this to work: fillMaxSize inside the wide Surface, or
                // panelHeight inside the sheet.
                Column(
                    modifier = Modifier.weight(1f).fillMaxWidth()
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) { details() }
            }
        }
        val mapBlock: @Composable (Modifier) -> Unit = { mod ->
            Box(mod.fillMaxSize()) {
                map(Modifier.fillMaxSize())
                // The actions sit top-left when wide, since the panel takes the right side, and
                // top-right when narrow. Both are 104dp below the top inset.
                val fabModifier = if (wide) {
                    Modifier.align(Alignment.TopStart)
                        .padding(top = 104.dp + safe.calculateTopPadding(), start = 12.dp)
                } else {
                    Modifier.align(Alignment.TopEnd)
                        .padding(top = 104.dp + safe.calculateTopPadding(), end = 12.dp)
                }
                Column(modifier = fabModifier) { actions() }
                // The translucent strip keeps the attribution legible over the map on one
                // ellipsized line.
                Surface(
                    modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth()
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    color = MaterialTheme.colorScheme.surface.copy(alpha = 0.70f),
                    shape = RoundedCornerShape(8.dp)
                ) {
                    Text(
                        attribution,
                        modifier = Modifier.padding(8.dp),
                        style = MaterialTheme.typography.labelSmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                // This bar is only drawn and has no click or drag handling.
                if (!wide) Box(
                    Modifier.align(Alignment.TopCenter).padding(top = 12.dp + safe.calculateTopPadding())
                        .size(width = 42.dp, height = 6.dp).clip(RoundedCornerShape(3.dp))
                        .background(MaterialTheme.colorScheme.outlineVariant)
                )
            }
        }

        if (wide) {
            // The test tag lets tests find the wide form.
            Row(Modifier.fillMaxSize().testTag("wide-team-layout")) {
                // The map takes all the width the fixed-width panel leaves.
                mapBlock(Modifier.weight(1f).fillMaxHeight())
                Surface(
                    modifier = Modifier.padding(
                        top = 104.dp + safe.calculateTopPadding(), end = 12.dp,
                        bottom = 12.dp + safe.calculateBottomPadding()
                    ).width(panelWidth).fillMaxHeight(),
                    shape = RoundedCornerShape(24.dp), shadowElevation = 6.dp
                ) {
                    Column(Modifier.fillMaxSize()) {
                        WorkspaceHeading(title, status)
                        HorizontalDivider()
                        panelColumn()
                    }
                }
            }
        } else {
            // The scaffold passes its own padding to the content, so the map is inset by whatever
            // the scaffold reserves.
            BottomSheetScaffold(
                scaffoldState = scaffoldState,
                sheetPeekHeight = peek,
                sheetDragHandle = {
                    Column(
                        modifier = Modifier.clickable {
                            // A tap toggles the sheet: expanded goes to partially expanded, and
                            // any other state goes to expanded.
                            scope.launch {
                                if (sheetState.currentValue == SheetValue.Expanded) sheetState.partialExpand()
                                else sheetState.expand()
                            }
                        }.semantics(mergeDescendants = true) {
                            // Merged semantics make the handle and heading read as one button that
                            // reports whether the panel is expanded.
                            role = Role.Button
                            contentDescription = "Workspace panel"
                            stateDescription = if (sheetState.currentValue == SheetValue.Expanded) "Expanded" else "Collapsed"
                        }
                    ) {
                        // When expanded the sheet shows the standard drag handle, and otherwise a
                        // primary-coloured bar that stands out more.
                        if (sheetState.currentValue == SheetValue.Expanded) BottomSheetDefaults.DragHandle()
                        else Box(Modifier.align(Alignment.CenterHorizontally).padding(12.dp).size(42.dp, 6.dp).clip(
                            RoundedCornerShape(3.dp)
                        ).background(MaterialTheme.colorScheme.primary))
                        WorkspaceHeading(title, status)
                    }
                },
                sheetShape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp),
                sheetContainerColor = MaterialTheme.colorScheme.surface,
                sheetShadowElevation = 8.dp,
                sheetContent = { Column(Modifier.height(panelHeight).fillMaxWidth()) { panelColumn() } },
                content = { padding ->
                    mapBlock(Modifier.padding(padding))
                }
            )
        }
    }
}
/**
 * Shows the title on one line and the status on up to two lines, both cut with an ellipsis. The
 * weighted column lets long text fill the row width without overflowing it.
 */
@Composable
internal fun WorkspaceHeading(title: String, status: String) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(status, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
    }
}
