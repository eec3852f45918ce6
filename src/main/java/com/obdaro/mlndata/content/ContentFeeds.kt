package com.obdaro.mlndata.content

import android.graphics.Color
import android.net.Uri
import com.obdaro.mlndata.content.impl.MediaEntry
import com.obdaro.mlndata.content.impl.MediaItem
import com.obdaro.mlndata.content.uri.MlnUri
import com.obdaro.mlndata.network.NetworkService
import org.json.JSONArray
import org.json.JSONObject
import rx.Single

/**
 * The station's content feeds at [baseUrl]: its categories, a category's subcategories and the
 * stream of a subcategory's page.
 */
class ContentFeeds(private val network: NetworkService, private val baseUrl: String) {

    fun categories(): Single<List<Category>> = network.get("$baseUrl/categories").map { json ->
        JSONObject(json).getJSONArray("categories").objects().map {
            Category(it.getString("id"), it.getString("name"), Color.parseColor(it.getString("color")))
        }
    }

    fun subcategories(category: Category): Single<List<Subcategory>> =
        network.get("$baseUrl/subcategories?category=${Uri.encode(category.id)}").map { json ->
            JSONObject(json).getJSONArray("subcategories").objects().map {
                Subcategory(it.getString("id"), it.getString("name"), category)
            }
        }

    /**
     * The items of [page]'s stream in order. A widget's section may be in another of [categories];
     * an item whose section's category is not among them is left out.
     */
    fun newsLists(page: Subcategory, categories: List<Category>): Single<List<NewsListItem>> =
        network.get("$baseUrl/newslists?subcategory=${Uri.encode("${page.parent.id}/${page.id}")}").map { json ->
            JSONObject(json).getJSONArray("items").objects().mapNotNull { item ->
                val kind = item.getString("kind")
                if (kind != NewsListItem.NEWS_LIST && kind != NewsListItem.VIDEO) {
                    return@mapNotNull NewsListItem(item.getString("id"), kind, null, null, 0, false, emptyList(),
                        item.optString("adSection").ifEmpty { null })
                }
                val category = categories.firstOrNull { it.id == item.getString("category") } ?: return@mapNotNull null
                NewsListItem(
                    item.getString("id"), kind, Subcategory(item.getString("subcategory"), item.getString("name"), category),
                    item.optString("overrideName").ifEmpty { null }, item.getInt("count"), item.getBoolean("hero"),
                    item.getJSONArray("articles").objects().map(::article)
                )
            }
        }

    private fun article(json: JSONObject) = Article(
        json.getString("id"), json.optString("title").ifEmpty { null }, json.optString("body").ifEmpty { null },
        json.getLong("pubDate"), json.optString("link").ifEmpty { null },
        json.getJSONArray("media").objects().map {
            MediaItem(
                MediaItem.MediaType.valueOf(it.getString("type")),
                listOf(MediaEntry(it.getString("url"), it.optInt("width"), it.optInt("height")))
            )
        },
        Article.ClickAction(MlnUri.forContent(json.getString("category"), json.getString("subcategory"), json.getString("id")))
    )

    private fun JSONArray.objects(): List<JSONObject> = (0 until length()).map(::getJSONObject)
}

/**
 * One item of a subcategory page's stream: a news list widget ([kind] [NEWS_LIST]) showing the
 * newest [articles] of its [section], or a slot for an ad of another [kind] (then [section] is null),
 * which may name the ads' section ([adSection]).
 */
class NewsListItem(
    val id: String,
    val kind: String,
    val section: Subcategory?,
    val overrideName: String?,
    val articleCount: Int,
    val hasHero: Boolean,
    val articles: List<Article>,
    val adSection: String? = null
) {
    companion object {
        const val NEWS_LIST = "newslist"

        /** A video cell: its one article's video, under the name of its [section]. */
        const val VIDEO = "video"
        const val MLN_AD = "mlnad"
        const val NATIVO = "nativo"
    }
}
