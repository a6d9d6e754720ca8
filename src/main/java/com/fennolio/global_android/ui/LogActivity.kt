/*
 * Shows the contents of Logger's log file and lets the user filter it, refresh it, clear it or
 * share it. onCreate binds the views, then wires listeners, then loads the logs once, and that
 * order matters because every listener and loadLogs touch lateinit view fields. Search edits,
 * search submits, swipe-to-refresh and a confirmed clear all end in loadLogs, which re-reads the
 * file through Logger and replaces the whole text. Auto-scroll state lives only in the switch,
 * which loadLogs and the switch listener both consult.
 */
package com.fennolio.global_android.ui

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.fennolio.global_android.R
import com.fennolio.global_android.util.Logger
import com.google.android.material.switchmaterial.SwitchMaterial

class LogActivity : AppCompatActivity() {
    private lateinit var toolbar: Toolbar
    private lateinit var searchView: SearchView
    private lateinit var logTextView: TextView
    private lateinit var logScrollView: ScrollView
    private lateinit var refreshLayout: SwipeRefreshLayout
    private lateinit var autoScrollSwitch: SwitchMaterial

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_log)
        Logger.log("LogActivity onCreate")

        // initViews must run first; calling setupViews or loadLogs before the lateinit fields are
        // assigned throws UninitializedPropertyAccessException.
        initViews()
        setupViews()
        loadLogs()
    }

    private fun initViews() {
        toolbar = findViewById(R.id.toolbar)
        searchView = findViewById(R.id.searchView)
        logTextView = findViewById(R.id.logTextView)
        logScrollView = findViewById(R.id.logScrollView)
        refreshLayout = findViewById(R.id.refreshLayout)
        autoScrollSwitch = findViewById(R.id.autoScrollSwitch)

        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setTitle(getString(R.string.log_viewer_title))
        }
    }

    private fun setupViews() {
        // Both callbacks ignore their argument and let loadLogs read searchView.query itself, so
        // each keystroke re-reads and re-filters the full log file.
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                loadLogs()
                return true
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                loadLogs()
                return true
            }
        })

        // Set before the listener is attached, so this initial check does not trigger a scroll;
        // auto-scroll starts enabled.
        autoScrollSwitch.isChecked = true
        // Turning the switch on jumps to the end at once; turning it off leaves the current
        // position.
        autoScrollSwitch.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                scrollToBottom()
            }
        }

        refreshLayout.setOnRefreshListener {
            loadLogs()
        }
    }

    private fun scrollToBottom() {
        // Posting defers the scroll until after the pending layout pass, so fullScroll measures
        // the newly set text rather than the old content height.
        logScrollView.post {
            logScrollView.fullScroll(View.FOCUS_DOWN)
        }
    }

    private fun loadLogs() {
        // A null or empty query takes the unfiltered path, e.g. clearing the search box shows the
        // whole file again.
        val searchQuery = searchView.query?.toString() ?: ""
        val logs = if (searchQuery.isEmpty()) {
            Logger.getLogs()
        } else {
            Logger.searchLogs(searchQuery)
        }

        logTextView.text = logs
        // Reset for every caller, not only swipe refreshes; setting it false when no refresh is
        // running has no visible effect.
        refreshLayout.isRefreshing = false

        if (autoScrollSwitch.isChecked) {
            scrollToBottom()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_log, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The up arrow enabled in initViews closes this screen.
            android.R.id.home -> {
                finish()
                true
            }
            R.id.action_clear -> {
                showClearConfirmation()
                true
            }
            R.id.action_share -> {
                shareLogs()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun showClearConfirmation() {
        AlertDialog.Builder(this)
            .setTitle(R.string.clear_logs_title)
            .setMessage(R.string.clear_logs_message)
            .setPositiveButton(R.string.clear) { _, _ ->
                Logger.clearLogs()
                // Reloads so the view shows whatever the file holds after Logger.clearLogs, which
                // can be just the clear marker line.
                loadLogs()
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun shareLogs() {
        // Takes the displayed text, so an active search shares only the matching lines.
        val logs = logTextView.text.toString()
        Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, getString(R.string.log_share_subject))
            putExtra(Intent.EXTRA_TEXT, logs)
        }.run {
            // A chooser lets the user pick the receiving app each time instead of reusing a
            // default.
            startActivity(Intent.createChooser(this, getString(R.string.share_logs)))
        }
    }
}
