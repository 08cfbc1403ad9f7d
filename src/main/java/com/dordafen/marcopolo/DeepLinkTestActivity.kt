/*
 * Shows a screen whose buttons fire view intents for two fixed URIs, one with a custom scheme and
 * one with https. Each button calls a private method that builds an ACTION_VIEW intent and starts
 * it, and the system picks which activity receives it. A third button finishes this activity.
 */
package com.dordafen.marcopolo

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class DeepLinkTestActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            TestScreen()
        }
    }

    /**
     * As a member composable, its click lambdas can call this activity's private launchers and
     * finish directly.
     */
    @Composable
    fun TestScreen() {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = "Deep Link Test",
                style = MaterialTheme.typography.headlineMedium
            )

            // Test custom scheme
            Button(onClick = { testCustomScheme() }) {
                Text("Test Custom Scheme")
            }

            // Test HTTPS scheme
            Button(onClick = { testHttpsScheme() }) {
                Text("Test HTTPS Scheme")
            }

            // Back button
            Button(onClick = { finish() }) {
                Text("Back to Main App")
            }
        }
    }

    /**
     * startActivity throws ActivityNotFoundException if no activity resolves the intent, and
     * nothing here catches it.
     */
    private fun testCustomScheme() {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse("marcopolo://respond")
        startActivity(intent)
    }

    /**
     * An https link may open in a browser or a chooser rather than this app, depending on which
     * activities declare matching intent filters.
     */
    private fun testHttpsScheme() {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse("https://marcopolo.respond/polo")
        startActivity(intent)
    }
}
