package com.obdaro.android.mln.app.ui.stream.newslist

import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import com.ixrotor.android.mln.streams.adapter.ListPresenter
import com.ixrotor.android.mln.streams.adapter.StreamAdapter
import com.obdaro.mlndata.content.Category
import com.obdaro.mlndata.content.uri.MlnUri

/**
 * Shows a news list widget's [data] in its view and turns the view's taps into the places to open.
 */
class NewsListPresenter(private val data: NewsListData) : ListPresenter<NewsListPresenter.View> {
    private var view by WeakRef<View>()

    override val viewType = View::class.java

    override fun attachView(view: View) {
        this.view = view
        view.setSectionName(data.section.name, data.overrideName)
        view.setHeader(data.header)
        view.setStories(data.stories, data.articleCount)
    }

    override fun detach() {
        view = null
    }

    /** Opens the hero article, if there is one. */
    fun openHeader() {
        data.header.uri?.let { view?.openArticle(it) }
    }

    /** Opens the widget's section in its category. */
    fun openTile() {
        view?.openCategory(data.section.parent, data.section.uri)
    }

    fun openArticle(index: Int) {
        view?.openArticle(data.stories[index].uri)
    }

    interface View {
        fun setSectionName(name: String?, overrideName: String?)
        fun setHeader(header: NewsListData.Header)
        fun setStories(storyList: List<NewsListData.Story>, articleCount: Int)
        fun openCategory(category: Category, targetUri: MlnUri)
        fun openArticle(targetUri: MlnUri)
    }

    /**
     * Takes the widgets with a hero ([hasHero]) or those without.
     */
    class Factory(private val hasHero: Boolean) : StreamAdapter.PresenterFactory<NewsListData, View, NewsListPresenter> {
        override fun canCreate(data: NewsListData) = data.hasHero == hasHero

        override fun createPresenter(data: NewsListData) = NewsListPresenter(data)
    }
}
