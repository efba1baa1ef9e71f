/*
 * Checks the download action against Robolectric's DownloadManager. A request is enqueued with a
 * cleaned file name, the caller's headers followed by the cookie stored for the URL, and a
 * destination under Download/TelroNor, and getDownloadStatus then reads its progress back by id.
 * Further tests check that the caller's own Cookie header replaces the stored one, and that bad
 * URLs, bad headers and unknown ids are refused without enqueuing anything.
 */
package com.telronor.nativebridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.net.Uri;
import android.util.Pair;
import android.webkit.CookieManager;

import com.telronor.Host;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private final Host host = new Host();
    private final DownloadManager manager = host.activity.getSystemService(DownloadManager.class);

    private Host.Message download(JSONObject request) {
        return host.call("TelroNorNative", "download", request);
    }

    @Test
    public void downloadIsHandedToDownloadManagerAndReported() throws Exception {
        // Robolectric's DownloadManager hands out id 0 first, which is no valid id.
        manager.enqueue(new DownloadManager.Request(Uri.parse("https://files.example/first")));
        // The cookie stored for the download URL, which is expected after the caller's X-Token as
        // a Cookie header.
        CookieManager.getInstance().setCookie("https://files.example/report.pdf", "sid=42");
        Host.Message answer = download(new JSONObject().put("url", "https://files.example/report.pdf")
                .put("fileName", "a/b:c.pdf").put("mimeType", "application/pdf")
                .put("headers", new JSONObject().put("X-Token", "t1")));
        assertTrue(answer.ok());
        long id = answer.json().getLong("id");
        String name = answer.json().getString("fileName");
        // The slash and colon in a/b:c become underscores, and an underscore plus eight hex digits
        // comes before the extension, giving a_b_c_ then the suffix then .pdf.
        assertTrue(name, name.matches("a_b_c_[0-9a-f]{8}\\.pdf"));
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(manager).getRequest(id));
        assertEquals(name, request.getTitle().toString());
        assertEquals("application/pdf", request.getMimeType().toString());
        // The returned name serves both as the title and as the file name under Download/TelroNor.
        assertTrue(request.getDestination().getPath().endsWith("/Download/TelroNor/" + name));
        assertEquals(List.of(Pair.create("X-Token", "t1"), Pair.create("Cookie", "sid=42")),
                request.getRequestHeaders());

        // Progress set on the shadow request must come back from getDownloadStatus: running, 10 of
        // 40 bytes.
        request.setStatus(DownloadManager.STATUS_RUNNING);
        request.setBytesSoFar(10);
        request.setTotalSize(40);
        JSONObject status = host.call("TelroNorNative", "getDownloadStatus", id).json();
        assertEquals(id, status.getLong("id"));
        assertEquals("running", status.getString("status"));
        assertEquals(10, status.getLong("downloaded"));
        assertEquals(40, status.getLong("total"));
    }

    @Test
    public void givenCookieHeaderIsTheOnlyCookieSent() throws Exception {
        CookieManager.getInstance().setCookie("https://files.example/a", "sid=42");
        Host.Message answer = download(new JSONObject().put("url", "https://files.example/a")
                .put("headers", new JSONObject().put("cookie", "mine=1")));
        DownloadManager.Request request = shadowOf(manager).getRequest(answer.json().getLong("id"));
        // The header name is matched in any letter case: a lower-case cookie header keeps sid=42
        // out and is passed on with its own spelling.
        assertEquals(List.of(Pair.create("cookie", "mine=1")), shadowOf(request).getRequestHeaders());
        // An empty name becomes a timestamp with an extension, still with its random suffix.
        assertTrue(answer.json().getString("fileName").matches("TelroNor_\\d{8}_\\d{6}_\\d{3}_[0-9a-f]{8}\\.bin"));
    }

    @Test
    public void invalidRequestsAreRefused() throws Exception {
        // An ftp URL and an https URL carrying user:pw are both refused with INVALID_DOWNLOAD_URL.
        for (String url : new String[] {"ftp://files.example/a", "https://user:pw@files.example/a"}) {
            Host.Message answer = download(new JSONObject().put("url", url));
            assertFalse(answer.ok());
            assertEquals(url, "INVALID_DOWNLOAD_URL", answer.json().getString("code"));
        }
        // A header name with a space, and a value whose CR LF would start a second header line,
        // both give INVALID_DOWNLOAD_HEADERS.
        for (JSONObject headers : new JSONObject[] {new JSONObject().put("Bad Name", "x"),
                new JSONObject().put("X-Split", "a\r\nX-Other: b")}) {
            Host.Message answer = download(new JSONObject().put("url", "https://files.example/a").put("headers", headers));
            assertEquals("INVALID_DOWNLOAD_HEADERS", answer.json().getString("code"));
        }
        // None of the refused requests reached DownloadManager.
        assertEquals(0, shadowOf(manager).getRequestCount());
        // Nothing was enqueued in this test, so neither id 0 nor 99 names a download.
        for (long id : new long[] {0, 99}) {
            Host.Message answer = host.call("TelroNorNative", "getDownloadStatus", id);
            assertEquals("DOWNLOAD_NOT_FOUND", answer.json().getString("code"));
        }
    }
}
