/*
 * Checks GSBaseHTTPConnector against a local MockWebServer: a GET returns its body and type, a 404
 * and a closed port both end in failed, and a second call on a busy connector gets only
 * connectorIsBusying.
 */
package com.melvolix.game20160714123013;

import static org.junit.Assert.assertEquals;

import com.melvolix.game20160714123013.GSBaseHTTPConnector.kConnectionState;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class GSBaseHTTPConnectorTest {

    private final MockWebServer _server = new MockWebServer();

    @After
    public void tearDown() throws Exception
    {
        _server.shutdown();
    }

    @Test
    public void getGivesBodyAndType() throws Exception
    {
        _server.enqueue(new MockResponse().setBody("hello").setHeader("Content-Type", "text/plain"));
        GSBaseTestHandler handler = new GSBaseTestHandler();
        // true runs the request on a new thread; the handler was made on the test thread and
        // receives the queued messages when awaitFinal idles the main looper.
        new GSBaseHTTPConnector().getToURLWithHandler(_server.url("/a").toString(), handler, true);

        assertEquals(kConnectionState.completed.value(), handler.awaitFinal());
        GSBaseHTTPResponse response = (GSBaseHTTPResponse)handler.lastObj();
        assertEquals("hello", new String(response.contentBytes, "UTF-8"));
        assertEquals("text/plain", response.getContentType());
        assertEquals("GET", _server.takeRequest().getMethod());
    }

    @Test
    public void errorStatusAndClosedPortFail() throws Exception
    {
        _server.enqueue(new MockResponse().setResponseCode(404).setBody("missing"));
        // One URL gets the queued 404 from the server and the other reaches no listener at all.
        for (String url : new String[]{_server.url("/").toString(), GSBaseTestHandler.closedPortURL()})
        {
            GSBaseTestHandler handler = new GSBaseTestHandler();
            new GSBaseHTTPConnector().getToURLWithHandler(url, handler, true);
            // Passing url as the assertion message names the case that failed.
            assertEquals(url, kConnectionState.failed.value(), handler.awaitFinal());
        }
    }

    @Test
    public void secondCallWhileRunningIsBusy() throws Exception
    {
        // The 300 ms header delay keeps the first request running while the second call is made.
        _server.enqueue(new MockResponse().setBody("slow").setHeadersDelay(300, TimeUnit.MILLISECONDS));
        GSBaseHTTPConnector connector = new GSBaseHTTPConnector();
        GSBaseTestHandler first = new GSBaseTestHandler();
        GSBaseTestHandler second = new GSBaseTestHandler();
        connector.getToURLWithHandler(_server.url("/").toString(), first, true);
        connector.getToURLWithHandler(_server.url("/").toString(), second, true);

        // The busy message is sent from the test thread, which owns the handler's looper, so it is
        // recorded at once.
        assertEquals(kConnectionState.connectorIsBusying.value(), second.awaitFinal());
        assertEquals(kConnectionState.completed.value(), first.awaitFinal());
        // Exactly one message proves that the second handler never receives the first request's
        // result.
        assertEquals(1, second.whats.size());
    }

}
