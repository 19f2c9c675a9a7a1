/*
 * Draws a voice-call status panel in Compose: a header pill, an animated canvas orb, partner or
 * search text, and a row of voice activity badges. The isWaitingForRealPartner flag splits every
 * section into a queue/search layout or a matched-call layout. Raw audio levels are clamped to
 * 0..1 and smoothed by short tweens. They then drive the glow size, the ring radius and alpha, the
 * bar length and the core size. One shared infinite transition supplies a rotating wave phase and
 * an idle pulse. A priority chain on waiting, mutual match and partner gender picks two colours,
 * used by the canvas and by the header and badge borders.
 */
package com.example.ui.components

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Female
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.Male
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.Radar
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.example.data.local.AgeGroup
import com.example.data.local.PartnerGender
import com.example.ui.theme.CoralHeart
import com.example.ui.theme.ElectricCyan
import com.example.ui.theme.ElectricTeal
import com.example.ui.theme.MidnightGlass
import com.example.ui.theme.SoftViolet
import com.example.ui.theme.WarmAmber
import kotlin.math.cos
import kotlin.math.sin

/**
 * Stateless apart from its animations: every visual comes from the parameters on each
 * recomposition. The call timer, queue count and audio levels must be pushed in by the caller for
 * the display to change. targetGender and targetAgeGroup are read only in the waiting layout, and
 * partnerGender, partnerAge, sessionCode and callSeconds only in the matched layout.
 */
@Composable
fun AcousticEqualizerOrb(
    isWaitingForRealPartner: Boolean,
    onlineQueueCount: Int,
    targetGender: PartnerGender,
    targetAgeGroup: AgeGroup,
    partnerGender: PartnerGender,
    partnerAge: Int,
    sessionCode: String,
    partnerAudioLevel: Float,
    userAudioLevel: Float,
    isMuted: Boolean,
    isCallConnecting: Boolean,
    isPartnerInCallRoom: Boolean,
    isMutualMatch: Boolean,
    callSeconds: Int,
    modifier: Modifier = Modifier
) {
    // Both infinite animations below hang off this one transition, so they keep running for as
    // long as the composable stays in composition.
    val infiniteTransition = rememberInfiniteTransition(label = "orb_pulse")
    
    // Animate continuous smooth wave phase
    val wavePhase by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = (2f * Math.PI).toFloat(),
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 3200, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "wave_phase"
    )

    // Idle pulsating scale applied to the rings
    val baseIdlePulseScale by infiniteTransition.animateFloat(
        initialValue = 0.93f,
        targetValue = 1.07f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1400, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "idle_pulse"
    )

    // Smooth out volume absolute signals to produce clean interactive visual vibrations
    val smoothedPartnerLevel by animateFloatAsState(
        targetValue = partnerAudioLevel.coerceIn(0f, 1f),
        animationSpec = tween(durationMillis = 90),
        label = "partner_voice_smooth"
    )

    // Each new level retargets the tween from the current animated value, so a jumpy meter reading
    // eases over about 80–90 ms instead of snapping. Because the targets are clamped first, the
    // smoothed values stay within 0..1.
    val smoothedUserLevel by animateFloatAsState(
        targetValue = userAudioLevel.coerceIn(0f, 1f),
        animationSpec = tween(durationMillis = 80),
        label = "user_voice_smooth"
    )

    // Order matters: waiting wins over a mutual match, and a mutual match wins over gender. A
    // waiting FEMALE-partner state is still cyan, and a matched mutual pair is coral whatever the
    // gender.
    val sexColorPrimary = when {
        isWaitingForRealPartner -> ElectricCyan
        isMutualMatch -> CoralHeart
        partnerGender == PartnerGender.FEMALE -> SoftViolet
        else -> ElectricCyan
    }

    // The secondary colour has no mutual-match branch, so a mutual match with a male partner pairs
    // a coral primary with a teal secondary.
    val sexColorSecondary = when {
        isWaitingForRealPartner -> ElectricTeal
        partnerGender == PartnerGender.FEMALE -> CoralHeart
        else -> ElectricTeal
    }

    // Stacks the header, the 230 dp orb, the descriptive text and the badge row top to bottom,
    // separated by fixed spacers.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Call Status Header
        Surface(
            modifier = Modifier.border(1.dp, sexColorPrimary.copy(alpha = 0.45f), RoundedCornerShape(50)),
            color = MidnightGlass,
            shape = RoundedCornerShape(50)
        ) {
            Row(
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 7.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // An 8 dp status dot, amber while queued and teal once a partner is assigned.
                Box(
                    modifier = Modifier
                        .size(8.dp)
                        .clip(CircleShape)
                        .background(if (!isWaitingForRealPartner) ElectricTeal else WarmAmber)
                )
                Spacer(modifier = Modifier.width(8.dp))
                if (isWaitingForRealPartner) {
                    // The count is floored at 1, so a reported 0 or a negative count still reads
                    // as one person searching.
                    Text(
                        text = "Онлайн-очередь • В поиске: ${onlineQueueCount.coerceAtLeast(1)}",
                        color = MaterialTheme.colorScheme.onBackground,
                        style = MaterialTheme.typography.labelLarge
                    )
                } else {
                    // Shows the call timer as MM:SS through formatCallDuration, followed by the
                    // room code.
                    Text(
                        text = formatCallDuration(callSeconds),
                        color = MaterialTheme.colorScheme.onBackground,
                        style = MaterialTheme.typography.labelLarge
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    Text(
                        text = "• Комната $sessionCode",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelMedium
                    )
                }
            }
        }

        Spacer(modifier = Modifier.height(18.dp))

        // Interactive Dynamic Voice Canvas Orb
        Box(
            modifier = Modifier.size(230.dp),
            contentAlignment = Alignment.Center
        ) {
            // Background Glow & Spring Waves
            Canvas(modifier = Modifier.fillMaxSize()) {
                // The canvas fills the 230 dp box, so every length below is a fraction of its
                // smaller side. The base radius is 0.27 of that side, about 62 dp here.
                val center = Offset(size.width / 2f, size.height / 2f)
                val baseRadiusPx = size.minDimension * 0.27f

                // Draw radiating glow sphere reacting to the user's outgoing voice
                val scaledGlowRadius = baseRadiusPx * (1f + smoothedUserLevel * 0.42f)
                // The glow alpha is 0.28 × (level + 0.3): 0.084 when the user is silent, 0.364 at
                // full level. The glow radius runs from 1.75 × base up to 1.75 × 1.42 ≈ 2.49 ×
                // base at level 1.
                drawCircle(
                    brush = Brush.radialGradient(
                        colors = listOf(
                            ElectricCyan.copy(alpha = 0.28f * (smoothedUserLevel + 0.3f)),
                            Color.Transparent
                        ),
                        center = center,
                        radius = scaledGlowRadius * 1.75f
                    ),
                    radius = scaledGlowRadius * 1.75f,
                    center = center
                )

                // Draw breathing inner circle ring
                for (i in 1..3) {
                    // The partner counts fully and the user at half weight, and the growth is
                    // multiplied by i, so outer rings swell more. When silent, the radii are 1.16,
                    // 1.32 and 1.48 × base. With both levels at 1, ring 3 reaches 1 + 0.48 + 1.5 ×
                    // 0.25 × 3 = 2.605 × base, before the 0.93–1.07 pulse.
                    val ringRadius = baseRadiusPx * (1f + i * 0.16f + (smoothedPartnerLevel + smoothedUserLevel * 0.5f) * 0.25f * i)
                    // The alpha falls off as 1/i. When silent, ring 1 gets 0.38 × 0.45 = 0.171 and
                    // ring 3 gets 0.057, which the clamp raises to 0.06. With both levels at 1,
                    // ring 1 gets 0.513, so the 0.7 cap is not reached. The stroke width also
                    // thins per ring: 2.8, 2.1 and 1.4 dp.
                    val alpha = 0.38f / i * (0.45f + (smoothedPartnerLevel + smoothedUserLevel) * 0.45f)
                    // Drawing order is glow, rings, bars, then core, so each later layer paints
                    // over the earlier ones.
                    drawCircle(
                        color = sexColorPrimary.copy(alpha = alpha.coerceIn(0.06f, 0.7f)),
                        radius = ringRadius * baseIdlePulseScale,
                        center = center,
                        style = Stroke(width = (3.5f - i * 0.7f).dp.toPx())
                    )
                }

                // Draw Waveform Acoustic Equalizer Bars radiating from the center orb
                val barCount = 36
                // The bars start at 1.12 × base, about 0.30 of the canvas side. The longest bar
                // adds 0.03 + 0.11 of the side, so its end sits near 0.44, inside the 0.5
                // half-width.
                val waveInnerRadius = baseRadiusPx * 1.12f
                
                // The level is floored at 0.06, so even silence leaves short moving bars. Silent
                // bars are 0.03 + 0.11 × 0.06 × (0.35..1), roughly 0.032–0.037 of the side. With
                // the partner at full volume the sum is 0.8 and the bars range from 0.03 + 0.031
                // to 0.03 + 0.088 of the side. Any combined level above 1 is clamped to 1.
                for (i in 0 until barCount) {
                    // The 36 bars sit 10° apart. The whole ring also turns by 0.5 × wavePhase, so
                    // one 3200 ms phase cycle rotates it by π: 18 bars, an even count, and the wave
                    // below a whole number of cycles, so the restart lines up with the last frame.
                    val angle = (i.toFloat() / barCount) * 2f * Math.PI.toFloat() + wavePhase * 0.5f
                    
                    // Sine modulator per individual bar
                    val waveMod = (sin(angle * 4f + wavePhase) + 1f) / 2f
                    
                    // Audio amplitude contribution sum (partner + user volume)
                    val dynamicWaveLevel = ((smoothedPartnerLevel * 0.8f) + (smoothedUserLevel * 0.75f)).coerceIn(0.06f, 1f)
                    
                    // Bar length is highly driven by dynamic wave variation and voice signal level
                    val maxBarLen = size.minDimension * 0.11f * dynamicWaveLevel * (0.35f + 0.65f * waveMod)
                    // The fixed 0.03 part keeps every bar visible even when the modulated part is
                    // tiny.
                    val barLen = size.minDimension * 0.03f + maxBarLen

                    // Start and end share the same angle, so each bar is a radial segment pointing
                    // out from the centre.
                    val startX = center.x + cos(angle) * waveInnerRadius
                    val startY = center.y + sin(angle) * waveInnerRadius

                    val endX = center.x + cos(angle) * (waveInnerRadius + barLen)
                    val endY = center.y + sin(angle) * (waveInnerRadius + barLen)

                    // Even-indexed bars take the primary colour and odd ones the secondary,
                    // alternating round the ring.
                    val barHue = when {
                        i % 2 == 0 -> sexColorPrimary
                        else -> sexColorSecondary
                    }

                    // Because the cap is round, each bar's visible length grows by half the 3 dp
                    // stroke at each end.
                    drawLine(
                        color = barHue,
                        start = Offset(startX, startY),
                        end = Offset(endX, endY),
                        strokeWidth = 3.dp.toPx(),
                        cap = StrokeCap.Round
                    )
                }

                // Inner solid core sphere
                drawCircle(
                    brush = Brush.linearGradient(
                        colors = listOf(
                            sexColorPrimary.copy(alpha = 0.88f),
                            sexColorSecondary.copy(alpha = 0.68f)
                        )
                    ),
                    radius = baseRadiusPx * (0.96f + (0.12f * (smoothedPartnerLevel + smoothedUserLevel * 0.5f))),
                    center = center
                )
            }

            // Core Icon + Age Information layered in absolute visual center
            if (isWaitingForRealPartner) {
                // "Sonar ping" center radar graphic when waiting in queue
                Column(
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The queue layout puts a radar icon and a bold caption over the orb core
                    // instead of partner details.
                    Icon(
                        imageVector = Icons.Filled.Radar,
                        contentDescription = "Поиск собеседника",
                        tint = Color.White,
                        modifier = Modifier.size(44.dp)
                    )
                    Spacer(modifier = Modifier.height(2.dp))
                    Text(
                        text = "LIVE",
                        style = MaterialTheme.typography.labelLarge.copy(
                            fontWeight = FontWeight.Bold
                        ),
                        color = Color.White
                    )
                }
            } else {
                // Display information of matched partner inside orb center
                Column(
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Any gender other than FEMALE shows the male symbol. The spoken description
                    // comes from labelForAge on the partner's gender and age.
                    val genderSymbol = if (partnerGender == PartnerGender.FEMALE) Icons.Filled.Female else Icons.Filled.Male
                    Icon(
                        imageVector = genderSymbol,
                        contentDescription = partnerGender.labelForAge(partnerAge),
                        tint = Color.White,
                        modifier = Modifier.size(42.dp)
                    )
                    // Shows the raw age number in bold under the gender icon.
                    Text(
                        text = "$partnerAge",
                        style = MaterialTheme.typography.headlineMedium.copy(
                            fontWeight = FontWeight.Bold
                        ),
                        color = Color.White
                    )
                }
            }
        }

        // Text below the orb differs by state: a search title plus the active filter while queued,
        // or the partner label and connection status once matched.
        Spacer(modifier = Modifier.height(14.dp))

        // Text Details under the radar
        if (isWaitingForRealPartner) {
            Text(
                text = "Поиск живого собеседника…",
                style = MaterialTheme.typography.headlineMedium,
                color = MaterialTheme.colorScheme.onBackground,
                textAlign = TextAlign.Center
            )
            Spacer(modifier = Modifier.height(4.dp))
            // For AgeGroup.ANY a fixed "any age" phrase is shown. Any other group shows its label
            // followed by the word for years. The gender part always comes from filterLabel.
            Text(
                text = "Фильтр: ${targetGender.filterLabel} • ${if (targetAgeGroup == AgeGroup.ANY) "любой возраст" else "${targetAgeGroup.label} лет"} (без ботов)",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center
            )
        } else {
            // Combines the age-aware gender label with the age and the word for years.
            Text(
                text = "${partnerGender.labelForAge(partnerAge)}, $partnerAge лет",
                style = MaterialTheme.typography.headlineMedium,
                color = MaterialTheme.colorScheme.onBackground
            )
            Spacer(modifier = Modifier.height(4.dp))
            // Connecting takes priority over the partner's room presence. Only when both checks
            // pass does the live-connection line appear.
            val connectionInfo = when {
                isCallConnecting -> "Соединяемся с собеседником…"
                !isPartnerInCallRoom -> "Ожидаем, пока собеседник подключится…"
                else -> "Реальное голосовое соединение • Прямой эфир"
            }
            // The colour depends only on room presence. While connecting with the partner already
            // in the room, the "connecting" text is teal rather than amber.
            Text(
                text = connectionInfo,
                style = MaterialTheme.typography.bodyMedium,
                color = if (isPartnerInCallRoom) ElectricTeal else WarmAmber
            )
        }

        // The partner badge appears only in a call; the microphone badge is always shown.
        Spacer(modifier = Modifier.height(12.dp))

        // Spectral Waves Microphone Monitor Status Row
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Incoming Partner audio tracker
            if (!isWaitingForRealPartner) {
                // The label follows the same priority as the status line, then a 0.05 level
                // threshold separates speaking from listening. The badge lights up only when the
                // partner is in the room and above that threshold.
                VoiceWaveBadge(
                    label = when {
                        // This branch shows a connecting label even if the partner's level is
                        // high.
                        isCallConnecting -> "Подключение…"
                        // Until the partner joins, the level is ignored and the label says they
                        // are entering the room.
                        !isPartnerInCallRoom -> "Собеседник заходит в комнату"
                        // At exactly 0.05 this branch is not taken, so the label reads as
                        // listening.
                        smoothedPartnerLevel > 0.05f -> "Собеседник говорит"
                        else -> "Слушает вас"
                    },
                    isActive = isPartnerInCallRoom && smoothedPartnerLevel > 0.05f,
                    activeColor = sexColorPrimary,
                    icon = Icons.Filled.GraphicEq
                )
            }

            // Local microphone tracker
            VoiceWaveBadge(
                label = if (isMuted) "Микрофон выкл" else if (smoothedUserLevel > 0.05f) "Ваш голос звучит" else "Микрофон готов",
                isActive = !isMuted && smoothedUserLevel > 0.05f,
                activeColor = ElectricCyan,
                icon = if (isMuted) Icons.Filled.MicOff else Icons.Filled.Mic
            )
        }
    }
}

/**
 * Draws one pill badge whose four visual cues flip together on isActive: the border colour, a 20%
 * alpha fill of activeColor, the icon tint and the text colour. When inactive it falls back to a
 * faint white border, the MidnightGlass fill and onSurfaceVariant for the icon and text.
 */
@Composable
private fun VoiceWaveBadge(
    label: String,
    isActive: Boolean,
    activeColor: Color,
    icon: ImageVector
) {
    // Border and surface share the 12 dp rounded shape so the outline follows the clipped
    // background.
    Surface(
        modifier = Modifier.border(
            width = 1.dp,
            color = if (isActive) activeColor else Color.White.copy(alpha = 0.12f),
            shape = RoundedCornerShape(12.dp)
        ),
        color = if (isActive) activeColor.copy(alpha = 0.20f) else MidnightGlass,
        shape = RoundedCornerShape(12.dp)
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // The label doubles as the icon's content description, so screen readers announce the
            // current state text.
            Icon(
                imageVector = icon,
                contentDescription = label,
                tint = if (isActive) activeColor else MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.size(15.dp)
            )
            // Fixed 6 dp gap between the 15 dp icon and the label.
            Spacer(modifier = Modifier.width(6.dp))
            Text(
                text = label,
                style = MaterialTheme.typography.labelMedium,
                color = if (isActive) Color.White else MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}

/**
 * Splits the whole seconds into minutes and remainder, each zero-padded to two digits. For
 * example, 125 gives "02:05". Minutes are not folded into hours, so 3725 gives "62:05".
 */
fun formatCallDuration(seconds: Int): String {
    val min = seconds / 60
    val sec = seconds % 60
    // Uses String.format with the default locale.
    return "%02d:%02d".format(min, sec)
}
