package com.example.unitv.activities

import androidx.appcompat.app.AppCompatActivity

// A screen of the larger program; SplashActivity only starts it.
class ErrorActivity : AppCompatActivity()
