/*
 * A stand-in for the Nativo SDK's section adapter callbacks (the SDK is not available here).
 */
package net.nativo.sdk.ntvcore;

import android.view.View;

import net.nativo.sdk.ntvadtype.NtvBaseInterface;

public interface NtvSectionAdapter {
    void onReceiveAd(String sectionUrl, NtvAdData ad);

    void onFail(String sectionUrl);

    Class<?> registerLayoutClassForIndex(int index, NtvAdData.NtvAdTemplateType templateType);

    void hasbuiltView(View view, NtvBaseInterface ntvBaseInterface, NtvAdData ad);

    boolean shouldPlaceAdAtIndex(String sectionUrl, int index);

    void needsDisplayClickOutURL(String sectionUrl, String clickOutUrl);

    void needsDisplayLandingPage(String sectionUrl, int adId);
}
