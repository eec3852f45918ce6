/*
 * A stand-in for the Nativo SDK's landing-page interface (the SDK is not available here): what a
 * sponsored article page gives the SDK (its views and layout) and the SDK's page events.
 */
package net.nativo.sdk.ntvadtype.landing;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import net.nativo.sdk.ntvadtype.NtvBaseInterface;

import java.util.Date;

public interface NtvLandingPageInterface extends NtvBaseInterface {
    void contentWebViewOnPageFinished();

    void contentWebViewOnReceivedError(String error);

    View getAdContainerView();

    ImageView getPreviewImageView();

    boolean contentWebViewShouldScroll();

    TextView getTitleLabel();

    ImageView getAuthorImageView();

    TextView getAuthorNameLabel();

    String formatDate(Date date);

    WebView getContentWebView();

    TextView getDateLabel();

    int getLayout(Context context);

    TextView getPreviewTextLabel();

    void bindViews(View view);
}
