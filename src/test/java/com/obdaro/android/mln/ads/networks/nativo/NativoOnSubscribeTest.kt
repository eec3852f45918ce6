/*
 * Checks requestAd against the stub server, where each subscription completes after exactly one
 * ad. A section with an ad returns it filled in from the server after a single GET. A section
 * without an ad still returns one, of UNKNOWN type and with no title, that keeps the section URL.
 */
package com.obdaro.android.mln.ads.networks.nativo

import com.obdaro.android.mln.testing.StationServerRule
import net.nativo.sdk.ntvcore.NtvAdData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NativoOnSubscribeTest {
    @get:Rule
    val station = StationServerRule()

    @Test
    fun requestAdEmitsTheSectionsAdOnceAndCompletes() {
        val subscriber = requestAd(LOCAL)

        subscriber.assertCompleted()
        val ad = subscriber.onNextEvents.single()
        assertEquals(NtvAdData.NtvAdType.NATIVE, ad.adType)
        assertEquals(LOCAL, ad.sectionUrl)
        assertEquals("Five ways to keep a garden green through a dry summer", ad.title)
        assertEquals("Valley Garden Supply", ad.authorName)
        // The section URL is percent-encoded as one query value, and the whole-list equality shows
        // that no other request was made.
        assertEquals(listOf("GET /nativo/ads?section=http%3A%2F%2Fnews.example.com%2Flocal"), station.server.requests)
    }

    @Test
    fun aSectionWithoutAdGivesAnEmptyAdCarryingItsUrl() {
        val subscriber = requestAd(NO_ADS)

        subscriber.assertCompleted()
        val ad = subscriber.onNextEvents.single()
        assertEquals(NO_ADS, ad.sectionUrl)
        assertNull(ad.title)
        assertEquals(NtvAdData.NtvAdType.UNKNOWN, ad.adType)
    }
}
