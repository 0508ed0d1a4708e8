/*
 * Runs AudioCacheMap under Robolectric to check eviction. With room for two items and four
 * tracked, the complete items go, oldest first, along with any file they own. The item still
 * downloading and the newly queued one stay.
 */
package com.elmemex.offline.okay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    @Test
    public void pastItsSizeTheLeastRecentlyUsedCompleteItemAndItsFileGo() throws IOException {
        List<String> deleted = new ArrayList<>();
        // The eviction callback gets the key, its path and whether a file was deleted. "recent"
        // has no download path, so its removal deletes nothing.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, gone) -> deleted.add(key + (gone ? " deleted" : " not deleted")));
        List<String> changes = new ArrayList<>();
        map.statusListener = (key, state) -> changes.add(key + " " + state);
        File old = File.createTempFile("old", ".mp3");
        map.setDownloadPath("old", old.getPath());
        map.setItemComplete("old", true);
        map.setItemState("pending", CacheItem.State.DOWNLOADING);
        // The same state set twice must be reported only once, as the expected changes show.
        map.setItemState("pending", CacheItem.State.DOWNLOADING);
        map.setItemComplete("recent", true);
        map.setItemState("new", CacheItem.State.QUEUED);

        // setItemComplete reports no status change; only the two distinct setItemState calls
        // appear.
        assertEquals("[pending DOWNLOADING, new QUEUED]", changes.toString());
        assertEquals("[old deleted, recent not deleted]", deleted.toString());
        assertFalse(old.exists());
        assertFalse(map.isTracked("old"));
        assertTrue(map.isTracked("pending"));
        assertEquals(CacheItem.State.QUEUED, map.getState("new"));
    }
}
