/*
 * Checks that GSBaseHTTPFileSizeGetter sends a HEAD request and delivers the size as the what of a
 * single message, and that an empty, null, 404 or unreachable URL yields 0.
 */
package com.melvolix.game20160714123013;

import static org.junit.Assert.assertEquals;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GSBaseHTTPFileSizeGetterTest {

    private final MockWebServer _server = new MockWebServer();

    @After
    public void tearDown() throws Exception
    {
        _server.shutdown();
    }

    @Test
    public void headReportsSize() throws Exception
    {
        // The size exists only in the header, since the response has no body.
        _server.enqueue(new MockResponse().setHeader("Content-Length", 1234));
        GSBaseTestHandler handler = new GSBaseTestHandler();
        // false runs the request on the test thread, so the single message is recorded directly
        // before the call returns.
        new GSBaseHTTPFileSizeGetter().getFileSizeFromURLWithHandler(_server.url("/f").toString(), handler, false);

        assertEquals(1234, handler.awaitFinal());
        assertEquals(1, handler.whats.size());
        assertEquals("HEAD", _server.takeRequest().getMethod());
    }

    @Test
    public void badURLsReportZero() throws Exception
    {
        _server.enqueue(new MockResponse().setResponseCode(404));
        // Only the third URL reaches the server; the null entry also makes the assertion message
        // read "null".
        for (String url : new String[]{"", null, _server.url("/").toString(), GSBaseTestHandler.closedPortURL()})
        {
            GSBaseTestHandler handler = new GSBaseTestHandler();
            new GSBaseHTTPFileSizeGetter().getFileSizeFromURLWithHandler(url, handler, true);
            assertEquals(url, 0, handler.awaitFinal());
            assertEquals(1, handler.whats.size());
        }
        // The empty and null URLs never reach the server, and the closed port reaches no server at
        // all.
        assertEquals(1, _server.getRequestCount());
    }

}
