/*
 * Draws a centered, dark, rounded banner showing the track-start call for countdown phases 0 and
 * 1, and draws nothing for any other phase. One when block picks the text, color and font size for
 * the phase, and a single Box-and-Text layout draws them.
 */
package com.example.sprintmeasurmentapp.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * トラック競技スタートのカウントダウン表示。
 *
 * @param countdownPhase -1=非表示, 0="ON YOUR MARKS", 1="SET", 2=GO（即消去）
 * @param visible falseの場合は表示しない
 */
@Composable
fun TrackStartCountdown(
    countdownPhase: Int,
    visible: Boolean,
    modifier: Modifier = Modifier,
) {
    // Returning early emits no UI, so a hidden banner, a negative phase or phase 2 leaves the
    // layout empty, even when visible is true.
    if (!visible || countdownPhase < 0 || countdownPhase == 2) return

    val text: String
    val textColor: Color
    val fontSize: TextUnit

    // Every branch assigns each val exactly once, which Kotlin needs before the later reads. Phase
    // 1 gets larger yellow text than phase 0.
    when (countdownPhase) {
        0 -> {
            text = "ON YOUR MARKS"
            textColor = Color.White
            fontSize = 36.sp
        }
        1 -> {
            text = "SET"
            textColor = Color(0xFFFFD600)
            fontSize = 64.sp
        }
        else -> {
            text = ""
            textColor = Color.White
            fontSize = 36.sp
        }
    }

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The banner spans 70% of the column's width at a fixed 80 dp height. Clip comes before
        // background so that the fill follows the rounded corners.
        Box(
            modifier = Modifier
                .fillMaxWidth(0.7f)
                .height(80.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(Color(0xFF1A1A1A)),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = text,
                color = textColor,
                fontSize = fontSize,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}
