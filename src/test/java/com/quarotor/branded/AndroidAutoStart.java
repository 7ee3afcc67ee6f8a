package com.quarotor.branded;

import static com.quarotor.branded.AndroidHost.*;

import android.support.v4.media.MediaBrowserCompat;

import com.quarotor.branded.service.AndroidAutoService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (mvn -q test -Dtest=AndroidAutoStart): binds AndroidAutoService as Android Auto would,
 * prints its browse tree over the saved playlists, then plays an episode and Listen Live from their
 * media ids and prints what the started services play.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidAutoStart {

    @Test
    public void start() throws Exception {
        reset();
        savePlaylists();
        AndroidAutoService service = Robolectric.buildService(AndroidAutoService.class).create().get();
        MediaBrowserCompat browser = connect(service);
        print(browser, browser.getRoot(), "");
        for (String mediaId : new String[] {"e2", "listenLiveMediaId"}) {
            sessionCallback(service).onPlayFromMediaId(mediaId, null);
            System.out.println(runStartedService().getClass().getSimpleName() + " plays " + played());
        }
    }

    private static void print(MediaBrowserCompat browser, String parentId, String indent) {
        for (String child : children(browser, parentId)) {
            System.out.println(indent + child);
            if (child.endsWith("/")) print(browser, child.substring(0, child.indexOf('=')), indent + "  ");
        }
    }
}
