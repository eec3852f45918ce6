package com.obdaro.mlndata.content.uri;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The address of the app's content: mln://category[/subcategory][?article=id]. A category's
 * address opens the category, a subcategory's opens it in its category, and an article filter
 * names one article of the subcategory.
 */
public final class MlnUri {
    public static final String SCHEME = "mln";
    private static final String ARTICLE = "article";

    private final Uri uri;

    private MlnUri(Uri uri) {
        this.uri = uri;
    }

    /** Throws IllegalArgumentException when [uri] is not an mln: address with a category. */
    @NonNull
    public static MlnUri parse(@NonNull String uri) {
        Uri parsed = Uri.parse(uri);
        if (!SCHEME.equals(parsed.getScheme()) || parsed.getHost() == null) {
            throw new IllegalArgumentException("Not a content address: " + uri);
        }
        return new MlnUri(parsed);
    }

    @NonNull
    public static MlnUri forContent(@NonNull String category, @Nullable String subcategory, @Nullable String article) {
        Uri.Builder builder = new Uri.Builder().scheme(SCHEME).authority(category);
        if (subcategory != null) {
            builder.appendPath(subcategory);
        }
        if (article != null) {
            builder.appendQueryParameter(ARTICLE, article);
        }
        return new MlnUri(builder.build());
    }

    @NonNull
    public String getCategory() {
        return uri.getHost();
    }

    @Nullable
    public String getSubcategory() {
        return uri.getPathSegments().isEmpty() ? null : uri.getPathSegments().get(0);
    }

    /** The id of the one article this address names, or null for a whole category or subcategory. */
    @Nullable
    public String getArticleFilter() {
        return uri.getQueryParameter(ARTICLE);
    }

    @NonNull
    public Uri toUri() {
        return uri;
    }

    @NonNull
    @Override
    public String toString() {
        return uri.toString();
    }
}
