/*
 * Detects two short volume-key presses in quick succession and invokes a listener. Both key
 * handlers return false so the system still changes the volume. handleKeyDown records when a hold
 * starts, and handleKeyUp measures it and passes on only holds of at most 200 ms. onQuickPress
 * counts quick presses that come within 600 ms of the previous one and fires the listener on the
 * second. A reset posted to the main looper after each first press lets a lone press expire.
 * cleanup drops the listener and any pending reset.
 */
package com.fennolio.global_android.util

import android.os.Handler
import android.os.Looper
import android.view.KeyEvent

/**
 * 音量鍵快速雙擊處理器
 * 通過快速雙擊音量鍵來觸發版本切換
 */
class VolumeKeyHandler {

    // 配置
    private val doubleClickWindow = 600L // 600ms 內兩次快速釋放算作雙擊
    /**
     * A longer hold, such as 350 ms, is ignored: it neither counts as a press nor cancels a
     * pending reset.
     */
    private val maxSinglePressTime = 200L // 單次按壓最大時間

    // 狀態
    private var clickCount: Int = 0
    private var lastReleaseTime = 0L
    private var pressStartTime: Long = 0
    private var resetRunnable: Runnable? = null
    /**
     * Bound to the main looper, so scheduled resets run on the main thread.
     */
    private val resetHandler = Handler(Looper.getMainLooper())

    // 是否有音量鍵處於按下狀態
    private var keyPressed = false

    // 點擊回調
    private var onDoubleClickListener: (() -> Unit)? = null

    /**
     * 設置音量鍵快速雙擊的回調
     */
    fun setOnDoubleClickListener(listener: () -> Unit) {
        this.onDoubleClickListener = listener
    }

    /**
     * 設置音量鍵快速雙擊的回調 (Runnable)
     */
    fun setOnDoubleClickListener(listener: Runnable) {
        this.onDoubleClickListener = { listener.run() }
    }

    /**
     * 處理按鍵按下事件
     */
    fun handleKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN -> {
                // Key auto-repeat sends more down events during a hold, and only the first sets
                // the start time, so the duration covers the whole hold.
                if (pressStartTime == 0L) { // 防止重複按下
                    pressStartTime = System.currentTimeMillis()
                    keyPressed = true
                }
                return false // 讓系統繼續處理音量調節
            }
        }
        return false
    }

    /**
     * 處理按鍵釋放事件
     */
    fun handleKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN -> {
                // An up with no recorded down is ignored, for example when a reset cleared
                // pressStartTime while the key was still held.
                if (keyPressed && pressStartTime > 0) {
                    val pressDuration = System.currentTimeMillis() - pressStartTime

                    // 如果按壓時間很短，檢查是否為雙擊
                    if (pressDuration <= maxSinglePressTime) {
                        onQuickPress()
                    }

                    pressStartTime = 0
                    keyPressed = false
                }
                return false // 讓系統繼續處理音量調節
            }
        }
        return false
    }

    /**
     * 處理快速點擊（雙擊檢測）
     */
    private fun onQuickPress() {
        val now = System.currentTimeMillis()

        // 取消之前的重置定時器
        resetRunnable?.let { resetHandler.removeCallbacks(it) }

        // Example: after a reset, lastReleaseTime is 0, so the first press at t=1000 starts a new
        // count at 1. A press at t=1400 is 400 ms later, below 600, so the count reaches 2 and the
        // listener fires. At t=1700 the reset posted for t=1600 has already cleared the state, so
        // counting starts again at 1.
        if (now - lastReleaseTime < doubleClickWindow) {
            // 在雙擊時間窗口內
            clickCount++

            if (clickCount >= 2) {
                // 雙擊成功！
                Logger.log("🔧 檢測到音量鍵快速雙擊，觸發版本切換")
                // The listener runs on the caller's thread before the state is cleared.
                onDoubleClickListener?.invoke()
                resetCombo()
                return
            }
        } else {
            // 重新開始計算
            clickCount = 1
        }

        lastReleaseTime = now

        // 設置重置定時器
        resetRunnable = Runnable {
            resetCombo()
        }
        // Fires 600 ms after this press to clear a lone press. A later quick press removes it
        // before it can run.
        resetHandler.postDelayed(resetRunnable!!, doubleClickWindow)
    }

    /**
     * 重置組合狀態
     */
    private fun resetCombo() {
        clickCount = 0
        lastReleaseTime = 0
        pressStartTime = 0
        keyPressed = false

        // Removing the pending reset stops it from firing into a new sequence.
        resetRunnable?.let { resetHandler.removeCallbacks(it) }
        resetRunnable = null
    }

    /**
     * 清理資源
     */
    fun cleanup() {
        // Clears the pending reset so the main-looper handler no longer holds a runnable for this
        // object.
        resetCombo()
        onDoubleClickListener = null
    }
}
