/*
 * Checks GSBaseHTTPDownloaderCylinder against a MockWebServer serving 10000 seeded random bytes;
 * the target file must hold the 32-byte header followed by exactly those bytes. The cases are a
 * fresh download into missing folders with rising progress, a 404 with a busy second call, and
 * resuming from the file's header after a server cut-off or a disconnect. They also cover a
 * chunked body without a length, an unwritable path and a header that is already complete.
 */
package com.melvolix.game20160714123013;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Message;

import com.melvolix.game20160714123013.GSBaseHTTPConnector.kConnectionState;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class GSBaseHTTPDownloaderCylinderTest {

    @Rule
    public TemporaryFolder _folder = new TemporaryFolder();

    private final MockWebServer _server = new MockWebServer();
    private final byte[] _content = new byte[10000];
    {
        // Seed 7 makes the content identical on every run.
        new Random(7).nextBytes(_content);
    }
    /**
     * JUnit builds a new instance for each test, so each test gets its own downloader; the resume
     * cases reuse it for their second request.
     */
    private final GSBaseHTTPDownloaderCylinder _downloader = new GSBaseHTTPDownloaderCylinder();

    @After
    public void tearDown() throws Exception
    {
        _server.shutdown();
    }

    //从beginByteIndex开始的正文，不从0开始时按Range回答206
    private MockResponse contentResponse(int beginByteIndex)
    {
        // For example, contentResponse(4096) serves bytes 4096..9999 with status 206; the stub
        // decides this from its argument, not from the request's Range header.
        return new MockResponse().setResponseCode(beginByteIndex > 0 ? 206 : 200).setBody(new Buffer().write(Arrays.copyOfRange(_content, beginByteIndex, _content.length)));
    }

    //信息头之后是下载到的字节
    private void assertFileBodyIsContent(File file) throws Exception
    {
        byte[] fileBytes = Files.readAllBytes(file.toPath());
        // Skips the 32 header bytes; a single extra or missing byte makes the arrays differ.
        assertArrayEquals(_content, Arrays.copyOfRange(fileBytes, GSBaseHTTPDownloadFileHeaderInfo.kHeaderLength, fileBytes.length));
    }

    //文件内容：信息头说明已全部下载，之后是下载到的字节
    private void assertFileHoldsContent(File file) throws Exception
    {
        assertFileBodyIsContent(file);
        // The saved header must show the download as finished.
        assertFalse(readHeader(file).isNeedDownloaded());
    }

    private GSBaseHTTPDownloadFileHeaderInfo readHeader(File file) throws Exception
    {
        RandomAccessFile fileOperator = new RandomAccessFile(file, "r");
        GSBaseHTTPDownloadFileHeaderInfo headerInfo = GSBaseHTTPDownloadFileHeaderInfo.headInfoFromFileWithFileOperator(fileOperator);
        fileOperator.close();
        return headerInfo;
    }

    @Test
    public void downloadsIntoNewFolderWithProgress() throws Exception
    {
        _server.enqueue(contentResponse(0));
        // Neither folder exists yet, so the downloader has to create them.
        File file = new File(_folder.getRoot(), "new/folder/file.bin");
        GSBaseTestHandler handler = new GSBaseTestHandler();
        _downloader.downloadFromURLWithHandler(_server.url("/file.bin").toString(), file.getPath(), null, handler, true);

        assertEquals(kConnectionState.completed.value(), handler.awaitFinal());
        assertFileHoldsContent(file);
        float lastProgress = 0;
        // Every message except the last must be a progress message, and progress may never
        // decrease.
        for (int i = 0; i < handler.whats.size() - 1; i++)
        {
            assertEquals(kConnectionState.progress.value(), (int)handler.whats.get(i));
            float progress = ((GSBaseHTTPResponse)handler.objs.get(i)).downloadProgress;
            assertTrue(progress >= lastProgress);
            lastProgress = progress;
        }
        // If no progress message arrived, lastProgress would stay 0 and this would fail, so at
        // least one is required and the last must reach exactly 1.
        assertEquals(1f, lastProgress, 0);
        // A fresh download must send no Range header.
        assertEquals(null, _server.takeRequest().getHeader("Range"));
    }

    @Test
    public void errorStatusFailsAndSecondCallIsBusy() throws Exception
    {
        // The delay keeps the first download busy when the second call arrives.
        _server.enqueue(new MockResponse().setResponseCode(404).setHeadersDelay(300, TimeUnit.MILLISECONDS));
        String path = new File(_folder.getRoot(), "file.bin").getPath();
        GSBaseTestHandler handler = new GSBaseTestHandler();
        GSBaseTestHandler busyHandler = new GSBaseTestHandler();
        _downloader.downloadFromURLWithHandler(_server.url("/").toString(), path, null, handler, true);
        _downloader.downloadFromURLWithHandler(_server.url("/").toString(), path, null, busyHandler, true);

        assertEquals(kConnectionState.connectorIsBusying.value(), busyHandler.awaitFinal());
        assertEquals(kConnectionState.failed.value(), handler.awaitFinal());
    }

    //从文件的信息头继续下载，请求从下一个缺少的字节开始；服务器不支持Range时回答200和全部正文
    private void resumeFromFileHeader(File file, boolean serverHonoursRange) throws Exception
    {
        GSBaseHTTPDownloadFileHeaderInfo headerInfo = readHeader(file);
        long downloaded = headerInfo.downloadBytesCountDownloaded;
        // Precondition: the first attempt left a partial count in the header.
        assertTrue(downloaded > 0 && downloaded < _content.length);

        // With false, the server answers 200 with the whole body from byte 0, and the file must
        // still end up identical to the content.
        _server.enqueue(contentResponse(serverHonoursRange ? (int)downloaded : 0));
        GSBaseTestHandler handler = new GSBaseTestHandler();
        _downloader.downloadFromURLWithHandler(_server.url("/").toString(), file.getPath(), headerInfo, handler, true);

        assertEquals(kConnectionState.completed.value(), handler.awaitFinal());
        // Discards the first attempt's request so that the next one taken is the resume request.
        _server.takeRequest();
        // For example, 4096 downloaded gives "bytes=4096-10000"; the end value is the total, not
        // the total minus one.
        assertEquals("bytes=" + downloaded + "-" + _content.length, _server.takeRequest().getHeader("Range"));
        assertFileHoldsContent(file);
    }

    @Test
    public void resumesAfterServerCutsOff() throws Exception
    {
        // The server drops the socket partway through the body, so the download fails but the
        // header keeps the count already written.
        _server.enqueue(contentResponse(0).setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY));
        File file = new File(_folder.getRoot(), "file.bin");
        GSBaseTestHandler handler = new GSBaseTestHandler();
        _downloader.downloadFromURLWithHandler(_server.url("/").toString(), file.getPath(), null, handler, true);

        assertEquals(kConnectionState.failed.value(), handler.awaitFinal());
        resumeFromFileHeader(file, false);
    }

    @Test
    public void resumesAfterDisconnect() throws Exception
    {
        // Sending 1024 bytes every 50 ms keeps the body streaming long enough for the disconnect
        // to land partway through.
        _server.enqueue(contentResponse(0).throttleBody(1024, 50, TimeUnit.MILLISECONDS));
        File file = new File(_folder.getRoot(), "file.bin");
        GSBaseTestHandler handler = new GSBaseTestHandler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                // handleMessage runs only for messages queued from the download thread, so the
                // first one it sees is a progress message.
                super.handleMessage(msg);
                _downloader.disconnect();//收到第一个进度就断开
            }
        };
        _downloader.downloadFromURLWithHandler(_server.url("/").toString(), file.getPath(), null, handler, true);

        // A disconnect reports finished rather than failed.
        assertEquals(kConnectionState.finished.value(), handler.awaitFinal());
        resumeFromFileHeader(file, true);
    }

    //没有Content-Length（分块传输）时总字节数未知，收到的字节照样写入文件
    @Test
    public void chunkedBodyWithoutLengthIsWritten() throws Exception
    {
        // Sent in 1000-byte chunks with no Content-Length header.
        _server.enqueue(new MockResponse().setChunkedBody(new Buffer().write(_content), 1000));
        File file = new File(_folder.getRoot(), "file.bin");
        GSBaseTestHandler handler = new GSBaseTestHandler();
        _downloader.downloadFromURLWithHandler(_server.url("/").toString(), file.getPath(), null, handler, true);

        assertEquals(kConnectionState.completed.value(), handler.awaitFinal());
        // Checks only the body, not the header's finished flag.
        assertFileBodyIsContent(file);
    }

    //文件无法建立或写入时报告失败
    @Test
    public void unwritableFileFails() throws Exception
    {
        _server.enqueue(contentResponse(0));
        // newFile creates a regular file, so no folder can be made beneath it.
        File file = new File(_folder.newFile("plain"), "file.bin");//上级路径是普通文件
        GSBaseTestHandler handler = new GSBaseTestHandler();
        _downloader.downloadFromURLWithHandler(_server.url("/").toString(), file.getPath(), null, handler, true);

        assertEquals(kConnectionState.failed.value(), handler.awaitFinal());
    }

    @Test
    public void nothingLeftCompletesWithoutRequest() throws Exception
    {
        GSBaseHTTPDownloadFileHeaderInfo headerInfo = new GSBaseHTTPDownloadFileHeaderInfo();
        headerInfo.downloadBytesCountTotal = 10;
        // All 10 of the 10 bytes are already downloaded.
        headerInfo.downloadBytesCountDownloaded = 10;
        GSBaseTestHandler handler = new GSBaseTestHandler();
        _downloader.downloadFromURLWithHandler(_server.url("/").toString(), new File(_folder.getRoot(), "f").getPath(), headerInfo, handler, true);

        assertEquals(kConnectionState.completed.value(), handler.awaitFinal());
        // Nothing is left to fetch, so the server must see no request at all.
        assertEquals(0, _server.getRequestCount());
    }

}
