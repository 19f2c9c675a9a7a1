/*
 * Draws the app's only screen from VoiceFeedViewModel's uiState and userPrefs plus the call
 * StateFlows, and sends every user action back as a view model call. The live tab is a vertical
 * pager whose settled page goes to the view model through PageSettledCollector. Because
 * VoiceFeedScreen owns the pager state, the page survives a switch to the matches tab. Stored enum
 * names from prefs and matches pass through enumOrDefault, so an unknown value shows a default
 * instead of crashing. The params sheet and the incoming-call dialog sit above both tabs, and
 * uiState alone decides when they appear.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.VerticalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeDown
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.PersonOutline
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.layout
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.R
import com.example.data.local.AgeGroup
import com.example.data.local.MatchedPartnerEntity
import com.example.data.local.PartnerGender
import com.example.data.local.UserPrefsEntity
import com.example.ui.components.AcousticEqualizerOrb
import com.example.ui.components.formatCallDuration
import com.example.ui.theme.CoralHeart
import com.example.ui.theme.ElectricCyan
import com.example.ui.theme.ElectricTeal
import com.example.ui.theme.ErrorRed
import com.example.ui.theme.MidnightGlass
import com.example.ui.theme.MidnightSurfaceVariant
import com.example.ui.theme.TextMuted
import com.example.ui.theme.WarmAmber
import com.example.ui.viewmodel.ActiveCallUiState
import com.example.ui.viewmodel.IncomingDirectCallInvite
import com.example.ui.viewmodel.VoiceFeedViewModel
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/** The live feed and matches tabs, with the profile sheet and the incoming-call offer on top. */
@Composable
fun VoiceFeedScreen(viewModel: VoiceFeedViewModel, onRequestMicPermission: () -> Unit) {
    // collectAsStateWithLifecycle stops collecting while the activity is below STARTED, so nothing
    // recomposes in the background.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val prefs by viewModel.userPrefs.collectAsStateWithLifecycle()

    // Held here, not in the live tab, so a visit to the matches tab keeps the page.
    val pagerState = rememberPagerState { uiState.totalFeedSlots }
    // Keyed on pagerState, so the collector starts once. The pager's page count comes from
    // uiState.totalFeedSlots on each read. snapshotFlow emits settledPage only when it changes,
    // which happens once a swipe or a programmatic scroll comes to rest, not during a drag.
    LaunchedEffect(pagerState) {
        snapshotFlow { pagerState.settledPage }.collect(PageSettledCollector(viewModel))
    }

    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(Modifier.fillMaxSize().safeDrawingPadding()) {
            // activeTab is clamped to 0..1, so any other value still picks one of the two tabs: 5
            // shows matches and -1 shows live.
            val tab = uiState.activeTab.coerceIn(0, 1)
            TabRow(tab, containerColor = MaterialTheme.colorScheme.background, contentColor = ElectricCyan) {
                listOf(R.string.feed_tab_live, R.string.feed_tab_matches).forEachIndexed { index, title ->
                    Tab(tab == index, { viewModel.setActiveTab(index) }, text = { Text(stringResource(title)) })
                }
            }
            // The banner's button calls the activity's permission request, the same one used on
            // first launch.
            if (!uiState.hasMicPermission) {
                Banner(stringResource(R.string.mic_permission_banner), WarmAmber) {
                    TextButton(onClick = onRequestMicPermission) { Text(stringResource(R.string.mic_permission_allow)) }
                }
            }
            // Banners stack in a fixed order (microphone, error, mutual match) and each takes
            // height from the tab below.
            uiState.errorBanner?.let { Banner(it, ErrorRed) }
            if (uiState.showMutualMatchToast) Banner(stringResource(R.string.mutual_match_banner), CoralHeart)
            // Only the selected tab is composed. Leaving the live tab does not lose its page,
            // because pagerState is held above.
            if (tab == 0) LiveTab(viewModel, uiState, prefs, pagerState) else MatchesTab(viewModel)
        }
    }

    // Drawn after the Surface, so the sheet and the dialog cover the whole screen whichever tab is
    // shown.
    if (uiState.showMyParamsSheet) MyParamsSheet(viewModel, prefs)
    uiState.incomingDirectCall?.let { IncomingCallDialog(viewModel, it) }
}

/**
 * The live tab shows the filters, a pager whose current page alone holds the orb, the topic card,
 * the call controls and a hint.
 */
@Composable
private fun LiveTab(viewModel: VoiceFeedViewModel, uiState: ActiveCallUiState, prefs: UserPrefsEntity, pagerState: PagerState) {
    val isMuted by viewModel.isMuted.collectAsStateWithLifecycle()
    val isSpeakerOn by viewModel.isSpeakerOn.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()

    Column(Modifier.fillMaxSize()) {
        Filters(viewModel, prefs)
        // Only the current page composes LiveOrb, so a single orb collects the level flows.
        // Neighbouring pages seen mid-swipe show a plain placeholder icon.
        VerticalPager(pagerState, Modifier.weight(1f).fillMaxWidth()) { page ->
            if (page == pagerState.currentPage) {
                LiveOrb(viewModel, uiState, prefs)
            } else {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Icon(Icons.Filled.GraphicEq, null, Modifier.size(56.dp), tint = TextMuted)
                }
            }
        }

        val topics = viewModel.icebreakerTopics
        Card(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
            colors = CardDefaults.cardColors(containerColor = MidnightGlass)
        ) {
            Column(Modifier.padding(start = 16.dp, end = 8.dp, bottom = 10.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    val labelStyle = MaterialTheme.typography.labelMedium
                    Text(stringResource(R.string.topic_card_label), Modifier.weight(1f), WarmAmber, style = labelStyle)
                    // The next-topic button only asks the view model. The card then shows whatever
                    // index uiState reports back.
                    TextButton(onClick = viewModel::nextIcebreakerTopic) { Text(stringResource(R.string.next_topic_btn)) }
                }
                // An index outside the list falls back to the first topic, and an empty list shows
                // an empty string, so the lookup never throws.
                Text(
                    topics.getOrNull(uiState.currentTopicIndex) ?: topics.firstOrNull().orEmpty(),
                    Modifier.padding(end = 8.dp),
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }

        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            val liked = uiState.isLikedByMe
            val likeIcon = if (liked) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder
            // The heart fills and takes the coral accent while uiState says this user has liked
            // the current partner.
            RoundIconButton(likeIcon, R.string.like_partner_cd, liked, CoralHeart) { viewModel.toggleLikeCurrentPartner() }
            RoundIconButton(if (isMuted) Icons.Filled.MicOff else Icons.Filled.Mic, R.string.mute_mic_cd, isMuted, ErrorRed) {
                viewModel.toggleMute()
            }
            val speakerIcon = if (isSpeakerOn) Icons.AutoMirrored.Filled.VolumeUp else Icons.AutoMirrored.Filled.VolumeDown
            RoundIconButton(speakerIcon, R.string.speaker_toggle_cd, isSpeakerOn, ElectricCyan) { viewModel.toggleSpeaker() }
            Spacer(Modifier.weight(1f))
            // Launched in the composition's coroutine scope because pager scrolling suspends. The
            // page it settles on is then reported by the collector in VoiceFeedScreen, just as
            // after a swipe.
            Button(onClick = { scope.launch { pagerState.scrollToNextPage() } }) {
                Text(stringResource(R.string.next_partner_btn))
            }
        }
        // A fixed hint under the controls, which takes no state.
        Text(
            stringResource(R.string.swipe_up_hint),
            Modifier.fillMaxWidth().padding(bottom = 8.dp),
            TextMuted,
            style = MaterialTheme.typography.labelMedium,
            textAlign = TextAlign.Center
        )
    }
}

/** One scrolling row: the "I am" chip that opens the sheet, then the looking-for chips. */
@Composable
private fun Filters(viewModel: VoiceFeedViewModel, prefs: UserPrefsEntity) {
    // Prefs store enum names as strings, and an unknown stored name shows as ANY.
    val targetGender = enumOrDefault(prefs.targetGender, PartnerGender.ANY)
    val targetAge = enumOrDefault(prefs.targetAgeGroup, AgeGroup.ANY)
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The chip reopens the params sheet. It shows the user's own gender label for their stored
        // age, with MALE assumed for an unknown stored gender.
        AssistChip(
            onClick = { viewModel.setShowMyParamsSheet(true) },
            leadingIcon = { Icon(Icons.Filled.PersonOutline, null, Modifier.size(18.dp)) },
            label = {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(stringResource(R.string.filter_i_am), color = TextMuted)
                    Text(enumOrDefault(prefs.myGender, PartnerGender.MALE).labelForAge(prefs.myAge))
                    Text("${prefs.myAge}", color = ElectricCyan)
                }
            }
        )
        Text(stringResource(R.string.filter_looking_for), color = TextMuted, style = MaterialTheme.typography.labelLarge)
        // Three target choices in a fixed order. The selected chip is found by comparing parsed
        // enums, so an unknown stored value highlights ANY.
        listOf(
            PartnerGender.ANY to R.string.gender_any,
            PartnerGender.FEMALE to R.string.gender_female,
            PartnerGender.MALE to R.string.gender_male
        ).forEach { (gender, label) ->
            FilterChip(targetGender == gender, { viewModel.selectTargetGender(gender) }, { Text(stringResource(label)) })
        }
        // One chip per AgeGroup entry in declaration order. ANY uses a localised label, and every
        // other group shows its own label text.
        AgeGroup.entries.forEach { group ->
            val label = if (group == AgeGroup.ANY) stringResource(R.string.age_any) else group.label
            FilterChip(targetAge == group, { viewModel.selectTargetAgeGroup(group) }, { Text(label) })
        }
    }
}

/** The orb of the current page, with the call status line under it while in a call. */
@Composable
private fun LiveOrb(viewModel: VoiceFeedViewModel, uiState: ActiveCallUiState, prefs: UserPrefsEntity) {
    // The level and call flags are collected here, inside the current page only, so a level change
    // recomposes the orb rather than the whole screen.
    val onlineCount by viewModel.onlineQueueCount.collectAsStateWithLifecycle()
    val userLevel by viewModel.userVoiceLevel.collectAsStateWithLifecycle()
    val partnerLevel by viewModel.partnerVoiceLevel.collectAsStateWithLifecycle()
    val isMuted by viewModel.isMuted.collectAsStateWithLifecycle()
    val isConnecting by viewModel.isCallConnecting.collectAsStateWithLifecycle()
    val isPartnerIn by viewModel.isPartnerInCallRoom.collectAsStateWithLifecycle()

    // The column is scaled to fit the page height, so a short page shrinks the orb and status line
    // together instead of cutting them off.
    Column(Modifier.fillMaxSize().scaleToFitHeight(), horizontalAlignment = Alignment.CenterHorizontally) {
        AcousticEqualizerOrb(
            isWaitingForRealPartner = uiState.isWaitingForRealPartner,
            onlineQueueCount = onlineCount,
            targetGender = enumOrDefault(prefs.targetGender, PartnerGender.ANY),
            targetAgeGroup = enumOrDefault(prefs.targetAgeGroup, AgeGroup.ANY),
            partnerGender = uiState.partnerGender,
            partnerAge = uiState.partnerAge,
            sessionCode = shortRoomCode(uiState.activeRoomId),
            partnerAudioLevel = partnerLevel,
            userAudioLevel = userLevel,
            isMuted = isMuted,
            isCallConnecting = isConnecting,
            isPartnerInCallRoom = isPartnerIn,
            isMutualMatch = uiState.isMutualMatch,
            callSeconds = uiState.callSeconds
        )
        // The status line appears only while in a call, not while waiting for a partner.
        if (!uiState.isWaitingForRealPartner) {
            // The first true branch wins: connecting or an absent partner outranks speech, and the
            // partner's speech outranks the user's. A level above 0.05 counts as speaking, so
            // partner 0.04 with user 0.3 gives status_you_speaking.
            val status = when {
                isConnecting || !isPartnerIn -> R.string.status_connecting
                partnerLevel > 0.05f -> R.string.status_partner_speaking
                userLevel > 0.05f -> R.string.status_you_speaking
                else -> R.string.status_connected
            }
            // Amber only for the connecting status; every other status is teal.
            Text(
                stringResource(status),
                Modifier.padding(top = 8.dp),
                if (status == R.string.status_connecting) WarmAmber else ElectricTeal,
                style = MaterialTheme.typography.titleMedium
            )
        }
    }
}

/**
 * Measures the content at its natural height and scales it down, centred, when the page is
 * shorter, so the whole orb stays in view instead of being cut.
 */
private fun Modifier.scaleToFitHeight() = layout { measurable, constraints ->
    val placeable = measurable.measure(constraints.copy(minHeight = 0, maxHeight = Constraints.Infinity))
    // The ratio of available to natural height, capped at 1 so content is never enlarged.
    // coerceAtLeast(1) avoids dividing by zero. A 600 px page with 750 px content gives 0.8; a 900
    // px page gives 1.
    val scale = (constraints.maxHeight.toFloat() / placeable.height.coerceAtLeast(1)).coerceAtMost(1f)
    // The modifier takes the full incoming size, while the child keeps its natural height.
    layout(constraints.maxWidth, constraints.maxHeight) {
        // The vertical offset centres the natural-height content: 600 and 750 give -75. The layer
        // scales around its centre, so the 0.8-scaled content then spans exactly 0..600.
        placeable.placeWithLayer(0, (constraints.maxHeight - placeable.height) / 2) {
            scaleX = scale
            scaleY = scale
        }
    }
}

@Composable
private fun MatchesTab(viewModel: VoiceFeedViewModel) {
    val matches by viewModel.savedMatches.collectAsStateWithLifecycle()
    // With no saved matches, the empty-state texts are shown and the function returns early, so
    // the LazyColumn is never composed.
    if (matches.isEmpty()) {
        Column(
            Modifier.fillMaxSize().padding(32.dp),
            Arrangement.spacedBy(8.dp, Alignment.CenterVertically),
            Alignment.CenterHorizontally
        ) {
            Text(stringResource(R.string.matches_empty_title), style = MaterialTheme.typography.titleLarge)
            Text(
                stringResource(R.string.matches_empty_subtitle),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center
            )
        }
        return
    }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Keyed by id, so each row keeps its state with its match when another row is deleted.
        items(matches, key = { it.id }) { match -> MatchRow(viewModel, match) }
    }
}

@Composable
private fun MatchRow(viewModel: VoiceFeedViewModel, match: MatchedPartnerEntity) {
    // An unknown stored gender falls back to FEMALE here, while the user's own gender falls back
    // to MALE.
    val gender = enumOrDefault(match.gender, PartnerGender.FEMALE)
    Card(colors = CardDefaults.cardColors(containerColor = MidnightGlass)) {
        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(gender.labelForAge(match.age), style = MaterialTheme.typography.titleLarge)
                Text("${match.age}", color = ElectricCyan, style = MaterialTheme.typography.titleLarge)
                Spacer(Modifier.weight(1f))
                // The saved call length, shown through formatCallDuration.
                Text(formatCallDuration(match.callDurationSeconds), color = TextMuted)
            }
            Text(match.voiceTimbre, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Text(match.moodTag, color = CoralHeart, style = MaterialTheme.typography.labelMedium)
            Text(match.favoriteTopic, style = MaterialTheme.typography.bodyMedium)
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Calling a saved match goes entirely through the view model; the row holds no
                // call state.
                Button(onClick = { viewModel.callSavedMatch(match) }) { Text(stringResource(R.string.call_again_btn)) }
                Spacer(Modifier.weight(1f))
                // Deletes by id only. The list then updates from the savedMatches flow.
                IconButton(onClick = { viewModel.deleteSavedMatch(match.id) }) {
                    Icon(Icons.Filled.DeleteOutline, stringResource(R.string.delete_match_cd), tint = TextMuted)
                }
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun MyParamsSheet(viewModel: VoiceFeedViewModel, prefs: UserPrefsEntity) {
    // The draft values are keyed on prefs: edits stay local until Done, and a new prefs object
    // resets them.
    var gender by remember(prefs) { mutableStateOf(enumOrDefault(prefs.myGender, PartnerGender.MALE)) }
    // The stored age is clamped into the slider's range, so 16 shows as 18 and 70 as 65.
    var age by remember(prefs) { mutableIntStateOf(prefs.myAge.coerceIn(18, 65)) }

    // Dismissing by swipe or outside tap closes the sheet without saving the draft.
    ModalBottomSheet({ viewModel.setShowMyParamsSheet(false) }, containerColor = MaterialTheme.colorScheme.surface) {
        Column(
            Modifier.fillMaxWidth().padding(start = 24.dp, end = 24.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text(stringResource(R.string.my_profile_sheet_title), style = MaterialTheme.typography.titleLarge)
            Text(stringResource(R.string.my_profile_sheet_subtitle), color = MaterialTheme.colorScheme.onSurfaceVariant)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                listOf(PartnerGender.MALE to R.string.my_gender_male, PartnerGender.FEMALE to R.string.my_gender_female)
                    .forEach { (option, label) ->
                        FilterChip(gender == option, { gender = option }, { Text(stringResource(label)) })
                    }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // 18..65 holds 48 whole ages: the two ends plus 46 steps between them.
                Slider(age.toFloat(), { age = it.roundToInt() }, Modifier.weight(1f), valueRange = 18f..65f, steps = 46)
                val ageStyle = MaterialTheme.typography.headlineMedium
                Text("$age", Modifier.width(48.dp), ElectricCyan, textAlign = TextAlign.End, style = ageStyle)
            }
            // Done saves gender and age together, then hides the sheet.
            Button(
                onClick = {
                    viewModel.updateMyGenderAndAge(gender, age)
                    viewModel.setShowMyParamsSheet(false)
                },
                modifier = Modifier.fillMaxWidth()
            ) {
                Text(stringResource(R.string.done_btn))
            }
        }
    }
}

@Composable
private fun IncomingCallDialog(viewModel: VoiceFeedViewModel, invite: IncomingDirectCallInvite) {
    // A tap outside does not close the offer; only accept or decline answer the caller.
    AlertDialog(
        onDismissRequest = {},
        icon = { Icon(Icons.Filled.Call, null, tint = ElectricTeal) },
        title = { Text(stringResource(R.string.incoming_call_title)) },
        text = {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The caller appears only as a gender label for their age plus the age itself;
                // nothing else identifies them.
                Text(invite.callerGender.labelForAge(invite.callerAge), style = MaterialTheme.typography.titleMedium)
                Text("${invite.callerAge}", color = ElectricCyan, style = MaterialTheme.typography.titleMedium)
            }
        },
        confirmButton = {
            Button(onClick = viewModel::acceptIncomingDirectCall) { Text(stringResource(R.string.incoming_call_accept)) }
        },
        dismissButton = {
            TextButton(onClick = viewModel::declineIncomingDirectCall) {
                Text(stringResource(R.string.incoming_call_decline), color = CoralHeart)
            }
        },
        containerColor = MaterialTheme.colorScheme.surface
    )
}

@Composable
private fun Banner(text: String, accent: Color, action: (@Composable () -> Unit)? = null) {
    // The border takes the accent at half opacity, and the text takes it at full strength.
    Surface(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
        shape = RoundedCornerShape(14.dp),
        color = MidnightGlass,
        border = BorderStroke(1.dp, accent.copy(alpha = 0.5f))
    ) {
        Row(Modifier.padding(horizontal = 14.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            // The text takes the remaining width, so the optional action keeps its natural size at
            // the right end.
            Text(text, Modifier.weight(1f), accent, style = MaterialTheme.typography.bodyMedium)
            action?.invoke()
        }
    }
}

/** A round control; its icon takes the accent colour while [active]. */
@Composable
private fun RoundIconButton(icon: ImageVector, description: Int, active: Boolean, accent: Color, onClick: () -> Unit) {
    // description is a string resource id, resolved as the icon's content description so screen
    // readers name the control.
    IconButton(onClick, colors = IconButtonDefaults.iconButtonColors(containerColor = MidnightSurfaceVariant)) {
        Icon(icon, stringResource(description), tint = if (active) accent else MaterialTheme.colorScheme.onSurface)
    }
}

/** The room's short code: the rule the view model uses when it saves a match, plus direct_. */
private fun shortRoomCode(roomId: String): String =
    roomId.removePrefix("room_").removePrefix("ready_").removePrefix("vox_").removePrefix("direct_").takeLast(6)

/** A stored enum name that is unknown falls back to the given value instead of throwing. */
private inline fun <reified T : Enum<T>> enumOrDefault(name: String, default: T): T =
    runCatching { enumValueOf<T>(name) }.getOrDefault(default)
