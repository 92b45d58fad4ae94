/*
 * Shows activity_splash, then after SPLASH_TIME (2000 ms) opens MainActivity and finishes itself,
 * so back does not return here. The launch is posted on handler as a delayed runnable.
 */
package com.sm.einstein

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class SplashActivity : AppCompatActivity() {


    private lateinit var txtView: TextView
    private var progressBar: ProgressBar? = null
    private var i = 0

    private val SPLASH_TIME: Long = 2000
    private val handler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        progressBar = findViewById(R.id.progressBar)

        init()
        handler.postDelayed({
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }, SPLASH_TIME)

        i = progressBar!!.progress

        Thread(Runnable {
            }).start()

    }


    private fun init() {

    }

    override fun onDestroy() {
        // Drops the pending launch so a splash destroyed early never opens MainActivity.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
