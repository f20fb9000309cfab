package com.example.sprintmeasurmentapp.ui.test

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.sprintmeasurmentapp.data.settings.StartMode
import com.example.sprintmeasurmentapp.ui.settings.RecordRed

/**
 * Shows exactly one main button per phase. Settings appears only in Idle and Finished, so it is
 * never reachable while Armed, Counting or Racing. The caller's modifier goes on the Surface, so
 * the dark background reaches behind the navigation bar while the Column padding keeps the buttons
 * above it.
 */
@Composable
fun ControlPanel(
    startMode: StartMode,
    phase: ControlPhase,
    onStart: () -> Unit,
    onStop: () -> Unit,
    onCancel: () -> Unit,
    onNextRun: () -> Unit,
    onSettings: () -> Unit,
    modifier: Modifier = Modifier
) {
    // 현재 페이즈가 대기(Idle) 또는 완료(Finished) 상태인지 확인하여 설정 버튼 등 부가 기능 표시 여부 결정
    val isIdle = phase == ControlPhase.Idle || phase == ControlPhase.Finished

    // 하단 제어 패널 전체를 감싸는 서피스 컨테이너 (예: 안드로이드 네비게이션 바 영역까지 배경색 확장 및 적용)
    Surface(
        modifier = modifier.fillMaxWidth(),
        color = Color(0xFF0D0D0D)
    ) {
        // 수직 컬럼 배치 방향 (위에서 아래로 요소 나열)
        Column(
            modifier = Modifier
                .fillMaxWidth()
                // 시스템 하단 네비게이션 바와 겹치지 않도록 패딩 추가
                .navigationBarsPadding()
                .padding(start = 12.dp, top = 10.dp, end = 12.dp, bottom = 16.dp),
            // 콘텐츠를 패널의 최상단부터 배치
            verticalArrangement = Arrangement.Top,
            // 요소들을 수평상 중앙으로 정렬
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // 현재 측정 시작 모드 안내 텍스트
            val modeText = when (startMode) {
                // This when has no else branch, so adding a StartMode value will not compile until
                // it gets a label here. The mode changes only this text, never which buttons are
                // shown.
                StartMode.COUNTDOWN -> "MODE: BUTTON + COUNTDOWN"
                StartMode.BUTTON -> "MODE: BUTTON (INSTANT)"
                StartMode.LINE_CROSS -> "MODE: LINE CROSS"
                StartMode.SOUND_DETECT -> "MODE: SOUND DETECT"
            }
            Text(
                // 화면에 렌더링할 모드 텍스트 출력
                text = modeText,
                // 텍스트 색상 설정 (화이트 계열 60% 투명도 적용)
                color = Color.White.copy(alpha = 0.6f),
                // 텍스트 사이즈 설정
                fontSize = 12.sp,
                // 글꼴 두께 설정
                fontWeight = FontWeight.Medium,
                // 텍스트 정렬 방식 중앙 정렬
                textAlign = TextAlign.Center
            )

            // 안내 텍스트와 하단 버튼 간의 간격
            Spacer(Modifier.height(6.dp))

            // 대기 상태(Idle) 또는 완료 상태(Finished)일 때만 설정 버튼(텍스트 버튼) 표시
            if (isIdle) {
                // 글자 형태 버튼 (설정 텍스트를 렌더링하는 TextButton)
                TextButton(onClick = onSettings) {
                    // 설정 텍스트 표시
                    Text("Settings")
                }
                // 설정 버튼과 그 아래 메인 버튼 간 미세 간격 추가
                Spacer(Modifier.height(4.dp))
            }

            // 실행 중인 페이즈(Phase)에 따라 중앙 하단 메인 컨트롤 버튼을 다르게 렌더링하는 when 구문
            when (phase) {
                // 현재 경주가 진행 중인 상태(Racing) -> 타이머를 중단하는 STOP 버튼 노출
                ControlPhase.Racing -> {
                    // Racing shows STOP, wired to onStop, with Settings hidden.
                    PrimaryActionButton(
                        label = "STOP",
                        containerColor = RecordRed,
                        onClick = onStop
                    )
                }
                // 카운트다운(Counting) 상태 -> 조작 비활성화 및 대기 문구 버튼 노출
                ControlPhase.Counting -> {
                    // While counting down, the button is disabled and its click does nothing, so
                    // this panel offers no way to cancel or stop the countdown.
                    PrimaryActionButton(
                        label = "READY…",
                        containerColor = Color(0xFF333333),
                        enabled = false,
                        onClick = {}
                    )
                }
                // 측정 대기 상태(Armed) -> 측정을 취소할 수 있는 CANCEL 버튼 노출
                ControlPhase.Armed -> {
                    // Armed offers only CANCEL. No start or stop callback is reachable until the
                    // phase changes.
                    PrimaryActionButton(
                        label = "CANCEL",
                        containerColor = RecordRed,
                        onClick = onCancel
                    )
                }
                // 측정이 종료된 상태(Finished) -> 새로운 측정을 가능하게 하는 NEXT RUN 버튼 노출
                ControlPhase.Finished -> {
                    // Finished is the only phase that shows both Settings and a main action, here
                    // onNextRun.
                    PrimaryActionButton(
                        label = "NEXT RUN",
                        containerColor = Color(0xFF4CAF50),
                        onClick = onNextRun
                    )
                }
                // 초기 대기 상태(Idle) -> 테스트 시작을 위한 START 버튼 노출
                ControlPhase.Idle -> {
                    // START uses the same red as STOP and CANCEL. Only NEXT RUN is green.
                    PrimaryActionButton(
                        label = "START",
                        containerColor = RecordRed,
                        onClick = onStart
                    )
                }
            }
        }
    }
}

// 안드로이드 컴포즈 버튼을 매번 중복해서 만들 필요가 없도록 공통 규격으로 잘라낸 컴포저블 함수 (공통 액션 버튼)
@Composable
private fun PrimaryActionButton(
    label: String,
    containerColor: Color,
    onClick: () -> Unit,
    enabled: Boolean = true
) {
    // 버튼 본체를 생성하는 Button 컴포넌트
    Button(
        // 클릭 시 콜백 액션 연결
        onClick = onClick,
        // 수평 방향 꽉 채우기 및 높이 고정 (버튼 영역 넓게 확보)
        modifier = Modifier
            .fillMaxWidth()
            .height(64.dp),
        // 활성화 가능 여부(클릭 여부) 설정
        enabled = enabled,
        // 버튼 컨테이너 배경 색상 커스텀 설정
        colors = ButtonDefaults.buttonColors(containerColor = containerColor)
    ) {
        // 버튼 안에 표시할 글자 렌더링
        Text(
            text = label,
            // 글꼴 크기 강조
            fontSize = 20.sp,
            // 글자를 굵게 설정하여 시인성 확보
            fontWeight = FontWeight.Bold
        )
    }
}
