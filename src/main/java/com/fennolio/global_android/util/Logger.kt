/*
 * Sends log messages to Logcat and, when isDebug is set, also appends timestamped lines to a
 * capped file in app storage. log puts lines on a concurrent queue, and processLogQueue starts one
 * background thread that drains it into the file. currentEntryCount tracks lines in the file, and
 * when it passes MAX_LOG_ENTRIES the file is emptied and restarted with a marker line. getLogs and
 * searchLogs read the file directly, so they show only lines already flushed.
 */
package com.fennolio.global_android.util

import android.content.Context
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentLinkedQueue

object Logger {
    private const val TAG = "WebApp"
    private const val MAX_LOG_ENTRIES = 5000
    private var isDebug = false
    private var logFile: File? = null
    private val logQueue = ConcurrentLinkedQueue<String>()
    private var isProcessing = false
    /**
     * Seeded in initialize from the existing file, so the cap covers lines kept from earlier
     * launches.
     */
    private var currentEntryCount = 0

    @Synchronized
    fun initialize(context: Context) {
        isDebug = false
        val file = File(context.filesDir, "app_log.txt")
        logFile = file
        currentEntryCount = try {
            file.readLines().size
        } catch (e: Exception) {
            // A missing or unreadable file counts as empty.
            0
        }
    }
    
    fun log(message: String) {
        log(null, message)
    }
    
    fun log(context: Context?, message: String) {
        // With isDebug false the message goes to Logcat only, and the file, queue and counter are
        // untouched.
        if (!isDebug) {
            Log.d(TAG, message)
            return
        }
        
        val timestamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()).format(Date())
        val logMessage = "[$timestamp] $message"
        
        // 記錄到系統日誌
        Log.d(TAG, message)
        
        // 將日誌添加到隊列中
        logQueue.offer(logMessage)
        
        // 更新計數器並檢查是否達到上限
        currentEntryCount++
        if (currentEntryCount > MAX_LOG_ENTRIES) {
            // Example: the 5001st counted line triggers a reset, after which the file holds only
            // the marker and the count is 1.
            clearLogsAndRestart()
        } else {
            processLogQueue()
        }
    }
    
    @Synchronized
    private fun clearLogsAndRestart() {
        try {
            // 清空日誌檔案
            logFile?.writeText("")
            
            // 重置計數器
            currentEntryCount = 0
            
            // 清空日誌隊列
            logQueue.clear()
            
            // 寫入清理標記
            val timestamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()).format(Date())
            val clearMessage = "[$timestamp] Log cleared due to size limit (${MAX_LOG_ENTRIES} entries)"
            logFile?.appendText("$clearMessage\n")
            // The marker is the first line of the fresh file, so counting restarts at 1 rather
            // than 0.
            currentEntryCount++ // 計入清理標記
            
            Log.d(TAG, "Logs cleared and restarted")
        } catch (e: Exception) {
            Log.e(TAG, "Error clearing logs", e)
        }
    }
    
    @Synchronized
    private fun processLogQueue() {
        // Keeps at most one writer thread; with no file set, messages stay queued until a later
        // call finds one.
        if (isProcessing || logFile == null) return
        
        isProcessing = true
        Thread {
            try {
                // Polls until empty, so messages offered while the thread runs are written by the
                // same thread.
                while (logQueue.isNotEmpty()) {
                    logQueue.poll()?.let { message ->
                        // 寫入到文件
                        logFile?.appendText("$message\n")
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error writing to log file", e)
            } finally {
                isProcessing = false
            }
        }.start()
    }
    
    fun getLogs(): String {
        return try {
            // A null file gives a fixed message, and a read failure gives text that includes the
            // exception message.
            logFile?.readText() ?: "日誌尚未初始化"
        } catch (e: Exception) {
            "讀取日誌錯誤: ${e.message}"
        } ?: "沒有可用的日誌"
    }
    
    fun clearLogs() {
        // Outside debug mode clearing does nothing, so the viewer keeps the same content after
        // reloading.
        if (!isDebug) return
        clearLogsAndRestart()
    }
    
    fun searchLogs(keyword: String): String {
        return try {
            // Matching is a case-insensitive substring test per line, and the matching lines keep
            // their file order joined by newlines.
            logFile?.readLines()
                ?.filter { it.contains(keyword, ignoreCase = true) }
                ?.joinToString("\n") ?: "日誌尚未初始化"
        } catch (e: Exception) {
            "搜索日誌錯誤: ${e.message}"
        } ?: "沒有可用的日誌"
    }
}
