package com.evrivo.kruvasan.stubs

import org.junit.rules.ExternalResource

/** Runs a fresh LessonsServer around each test or run, before the activity starts. */
class LessonsServerRule : ExternalResource() {
    lateinit var server: LessonsServer

    override fun before() {
        server = LessonsServer().start()
    }

    override fun after() {
        runCatching { server.stop() }
    }
}
