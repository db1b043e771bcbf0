/*
 * Single launch activity that hands its whole screen to the Compose App() content and holds no
 * state itself.
 */
package com.mirivo.app

import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { com.mirivo.app.ui.App() }
    }
}
