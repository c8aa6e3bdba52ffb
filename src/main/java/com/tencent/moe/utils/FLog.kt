/*
 * Filters log calls by level and passes them to android.util.Log under a tag prefixed with
 * TAG_PREFIX. Each method logs only when its own level's index is at least that of mLogLevel,
 * which is fixed at I, so v and d calls are dropped while i, w and e calls go through.
 */
package com.tencent.moe.utils

import android.util.Log

object FLog {
    private const val TAG_PREFIX = "MoeFile-"

    private val mLogLevel = Level.I

    fun d(tag: String, msg: String, e: Throwable? = null) {
        if (Level.D.index >= mLogLevel.index) {
            Log.d(TAG_PREFIX + tag, msg, e)
        }
    }

    fun e(tag: String, msg: String, e: Throwable? = null) {
        if (Level.E.index >= mLogLevel.index) {
            Log.e(TAG_PREFIX + tag, msg, e)
        }
    }

    fun i(tag: String, msg: String, e: Throwable? = null) {
        if (Level.I.index >= mLogLevel.index) {
            Log.i(TAG_PREFIX + tag, msg, e)
        }
    }

    fun v(tag: String, msg: String, e: Throwable? = null) {
        if (Level.V.index >= mLogLevel.index) {
            Log.v(TAG_PREFIX + tag, msg, e)
        }
    }

    fun w(tag: String, msg: String = "", e: Throwable? = null) {
        if (Level.W.index >= mLogLevel.index) {
            Log.w(TAG_PREFIX + tag, msg, e)
        }
    }

    /**
     * Indices rise with severity, and the threshold checks rely on that order.
     */
    enum class Level(val index: Int) {
        V(0), D(1), I(2), W(3), E(4)
    }
}
