/*
 * A stand-in for the Nativo SDK's ad data (the SDK is not available here): the ad's JSON, read
 * through getters named after its keys. The section URL is kept in the JSON too, so an ad passed
 * on as getRawContent().toString() comes back whole.
 */
package net.nativo.sdk.ntvcore;

import org.json.JSONException;
import org.json.JSONObject;

public class NtvAdData {
    public enum NtvAdType { NATIVE, CLICK_OUT, UNKNOWN }

    public enum NtvAdTemplateType { NATIVE, LANDING_PAGE }

    private final JSONObject content;

    private NtvAdData(JSONObject content) {
        this.content = content;
    }

    /** An ad of the given JSON; null gives an empty ad. */
    public static NtvAdData initWithAdContent(JSONObject content) {
        return new NtvAdData(content != null ? content : new JSONObject());
    }

    public JSONObject getRawContent() {
        return content;
    }

    /** UNKNOWN when the JSON names no type this SDK knows. */
    public NtvAdType getAdType() {
        try {
            return NtvAdType.valueOf(content.optString("adType"));
        } catch (IllegalArgumentException e) {
            return NtvAdType.UNKNOWN;
        }
    }

    public String getSectionUrl() {
        return content.optString("sectionUrl", null);
    }

    public void setSectionUrl(String sectionUrl) {
        try {
            content.put("sectionUrl", sectionUrl);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getTitle() {
        return content.optString("title", null);
    }

    public String getPreviewText() {
        return content.optString("previewText", null);
    }

    public String getPreviewImageURL() {
        return content.optString("previewImageURL", null);
    }

    public String getAuthorName() {
        return content.optString("authorName", null);
    }

    public String getAuthorImageURL() {
        return content.optString("authorImageURL", null);
    }

    public String getSponsoredArticleURL() {
        return content.optString("sponsoredArticleURL", null);
    }
}
