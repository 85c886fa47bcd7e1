/*
 * Tests CachedFetcher against a local MediationServer, with a temporary folder as the cache
 * directory. Server request counts tell disk hits apart from network fetches. The second
 * setInstructions argument acts as the freshness period here: 60 lets a second fetch skip the
 * server, and 0 sends every later fetch back to it. cacheFile rebuilds a cache file's path so
 * tests can overwrite what is on disk.
 */
package com.melravo.sdk.mediation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melravo.sdk.common.FileUtil;
import com.melravo.server.MediationServer;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CachedFetcherTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private MediationServer server;
    private CachedFetcher fetcher;
    private String url;

    @Before
    public void setUp() throws Exception {
        server = new MediationServer();
        url = server.url() + "/mi?appId=x";
        fetcher = new CachedFetcher(url, folder.getRoot().getPath(), 1024);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private String cacheFile(String prefix) {
        // The name is a one-letter prefix plus the URL's hashCode in hex. The tests overwrite the
        // F file to change the served body, and garble the C file to force a refetch.
        return FileUtil.joinPath(folder.getRoot().getPath(), prefix + Integer.toHexString(url.hashCode()));
    }

    @Test
    public void aFreshCopyIsServedFromDiskWithoutARequest() {
        server.setInstructions("{\"v\":1}", 60);
        assertEquals("{\"v\":1}", fetcher.fetch().getBody());
        CachedFetcher.CachedResponse cached = fetcher.fetch();
        assertEquals("{\"v\":1}", cached.getBody());
        // A copy served purely from disk carries no headers.
        assertFalse(cached.hasHeaders());
        // One request across two fetches shows the second was served from disk.
        assertEquals(1, server.getInstructionsRequests());
    }

    @Test
    public void anExpiredCopyIsRevalidatedWithItsEtag() throws Exception {
        server.setInstructions("{\"v\":1}", 0);
        fetcher.fetch();
        // A 304 keeps the body on disk, so a marked copy shows that no body came over the network.
        FileUtil.writeStringToFile(cacheFile("F"), "cached copy");
        CachedFetcher.CachedResponse revalidated = fetcher.fetch();
        assertEquals("cached copy", revalidated.getBody());
        assertTrue(revalidated.hasHeaders());

        server.setInstructions("{\"v\":2}", 0);
        assertEquals("{\"v\":2}", fetcher.fetch().getBody());
        // Three requests: the first fetch, the revalidation that kept the marked body, and the
        // fetch that brought v 2.
        assertEquals(3, server.getInstructionsRequests());
    }

    @Test
    public void aServerFailureFallsBackToTheStaleCopyElseThrows() {
        server.setInstructions("{\"v\":1}", 0);
        fetcher.fetch();
        server.setFailing(true);
        // With the server failing, the expired copy is returned instead of an error, and it has no
        // headers.
        CachedFetcher.CachedResponse stale = fetcher.fetch();
        assertEquals("{\"v\":1}", stale.getBody());
        assertFalse(stale.hasHeaders());

        fetcher.clearCache();
        try {
            fetcher.fetch();
            fail("no exception without a cached copy");
        } catch (Exception e) {
            // Without any cached copy, the server failure surfaces as an IOException.
            assertTrue(e.toString(), e instanceof IOException);
        }
    }

    @Test
    public void anUnreadableCacheIsDeletedAndFetchedAgain() throws Exception {
        server.setInstructions("{\"v\":1}", 60);
        fetcher.fetch();
        FileUtil.writeStringToFile(cacheFile("C"), "garbage");
        assertEquals("{\"v\":1}", fetcher.fetch().getBody());
        // Two requests even though the copy was still fresh, because the garbled file made the
        // fetcher discard its cache and go to the server.
        assertEquals(2, server.getInstructionsRequests());
    }
}
