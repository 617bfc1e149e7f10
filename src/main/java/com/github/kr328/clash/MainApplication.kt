package com.github.kr328.clash

import android.app.Application

class MainApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        application = this
    }

    companion object {
        lateinit var application: MainApplication
    }
}
