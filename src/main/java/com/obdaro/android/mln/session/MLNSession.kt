package com.obdaro.android.mln.session

import android.content.Context
import com.obdaro.mlndata.content.Category
import com.obdaro.mlndata.content.impl.MediaItem
import timber.log.Timber

/**
 * The app's usage session: the events the app records are kept here, in order, and logged.
 */
class MLNSession private constructor(private val application: Context) {
    private val recorded = mutableListOf<Event>()

    val events: List<Event>
        get() = recorded

    val eventFactory = EventFactory()

    fun recordEvent(event: Event) {
        recorded.add(event)
        Timber.i("Session event %s %s", event.type, event.attributes)
    }

    /**
     * A recorded event: what happened ([type]) and what it concerned.
     */
    data class Event(val type: String, val attributes: Map<String, String>)

    class EventFactory {
        fun createCategoryOpenEvent(category: Category) =
            Event("category_open", mapOf("category" to category.name))

        fun createMediaViewEvent(
            categoryName: String,
            subcategoryName: String,
            title: String,
            url: String,
            type: MediaItem.MediaType
        ) = Event(
            "media_view",
            mapOf("category" to categoryName, "subcategory" to subcategoryName, "title" to title, "url" to url, "type" to type.name)
        )
    }

    companion object {
        private var instance: MLNSession? = null

        /**
         * The application's session, begun on first use.
         */
        @JvmStatic
        @Synchronized
        fun getExistingInstance(context: Context): MLNSession = context.applicationContext.let { app ->
            instance?.takeIf { it.application === app } ?: MLNSession(app).also { instance = it }
        }
    }
}
