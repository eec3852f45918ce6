package com.obdaro.android.mln.app.ui.stream.video

import android.view.MotionEvent
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import com.ixrotor.android.mln.streams.adapter.PresentableViewHolder
import com.obdaro.android.mln.app.ui.stream.video.interfaces.Playable

/**
 * A screen's one [PlayerContainer], shared by the video cells of its streams: the cell the user touches gets it
 * (to play on a tap, with sound), and the cell that had it pauses, keeping its place, and lets it go, as it does
 * when it leaves the screen. The cell stops when the screen pauses; the player, made on the first touch, ends with
 * the screen.
 */
class StreamPlayerFocus(activity: AppCompatActivity) : RecyclerView.SimpleOnItemTouchListener(), LifecycleEventObserver {
    private val container = lazy { PlayerContainer(activity) }
    private var focused: RecyclerView.ViewHolder? = null

    init {
        activity.lifecycle.addObserver(this)
    }

    /** Lets the video cells of [stream] take the player. */
    fun attach(stream: RecyclerView) {
        stream.addOnItemTouchListener(this)
        stream.addOnChildAttachStateChangeListener(object : RecyclerView.OnChildAttachStateChangeListener {
            override fun onChildViewAttachedToWindow(view: View) {
            }

            override fun onChildViewDetachedFromWindow(view: View) {
                if (focused?.itemView === view) focus(null)
            }
        })
    }

    override fun onInterceptTouchEvent(stream: RecyclerView, e: MotionEvent): Boolean {
        if (e.actionMasked == MotionEvent.ACTION_DOWN) {
            val holder = stream.findChildViewUnder(e.x, e.y)?.let(stream::getChildViewHolder)
            if (holder is Playable && holder !== focused) focus(holder)
        }
        return false
    }

    private fun focus(holder: RecyclerView.ViewHolder?) {
        (focused as? Playable)?.run {
            pauseMedia()
            removePlayer()
        }
        focused = holder
        (holder as? Playable)?.setPlayerContainer(container.value, false, false)
    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        if (event == Lifecycle.Event.ON_PAUSE) {
            (focused as? PresentableViewHolder<*, *>)?.stop()
        } else if (event == Lifecycle.Event.ON_DESTROY) {
            focus(null)
            if (container.isInitialized()) container.value.release()
        }
    }
}
