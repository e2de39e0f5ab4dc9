/*
 * Performs one HTTP GET or HEAD request at a time, either on the caller's thread or on a thread it
 * starts, and reports the outcome as a Message whose what is a kConnectionState value and whose
 * obj is a GSBaseHTTPResponse. connect claims the connector under its lock by setting
 * _connectionThread, and a call made while it is set only gets connectorIsBusying on its own
 * handler. connectInCurrentThread opens the connection and calls the subclass hooks in order:
 * request setup, each received chunk, then the final state. It collects the body and ends in
 * didRecieveResponseFinishedWithConnectionState, which frees the connector before sending the
 * message. disconnect may be called from another thread and turns the result into finished.
 */
package com.melvolix.game20160714123013;

import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Runs one HTTP request at a time, on the calling thread or a new one, hands each chunk of the
 * body to its subclasses and reports the final state and response to a GLHandler.
 */
public class GSBaseHTTPConnector {

    //连接状态，value()通过Message.what传给回调
    public enum kConnectionState
    {
        /**
         * Message codes are the ordinals, from unknown at 0 to failed at 5, so reordering these
         * constants changes the what values that handlers compare against.
         */
        unknown, connectorIsBusying, progress, finished, completed, failed;

        public int value()
        {
            return ordinal();
        }

        public static kConnectionState valueOf(int value)
        {
            kConnectionState[] states = values();
            // Codes outside 0..5 map to unknown instead of throwing; for example, valueOf(9) gives
            // unknown. This overloads the enum's built-in valueOf(String).
            return (value >= 0 && value < states.length) ? states[value] : unknown;
        }
    }

    //请求方式
    public enum kRequestMethod
    {
        get, head
    }

    /**
     * Non-null means busy; connect tests and sets it only under the lock, and it is cleared when
     * the final state is reported.
     */
    protected Thread _connectionThread = null;//正在进行的连接所在的线程，空闲时为null
    /**
     * Replaced on each accepted connect, so the handler of a rejected call never gets the running
     * request's messages.
     */
    protected GLHandler _connectionCallBackHandler = null;//正在进行的连接的回调
    protected HttpURLConnection _httpURLConnection = null;
    /**
     * Volatile because disconnect sets it on one thread while the read loop tests it on the
     * connection thread.
     */
    protected volatile boolean _isDisconnected = false;//连接是否被disconnect()断开

    //GET请求
    public void getToURLWithHandler(String url, GLHandler connectionCallBackHandler, boolean shouldDoAsyncInBackgroundThread)
    {
        connect(url, kRequestMethod.get, null, connectionCallBackHandler, shouldDoAsyncInBackgroundThread);
    }

    //发起连接
    public void connect(
            final String url,//网址
            final kRequestMethod method,//请求方式
            final byte[] body,//要发送的正文，可为null
            GLHandler connectionCallBackHandler,//结果回调，可为null
            boolean shouldDoAsyncInBackgroundThread//是否在新线程中连接
    )
    {
        // The do/while(false) lets break skip the synchronous connect below, both when the
        // connector is busy and after a background thread has been started.
        do
        {
            synchronized (this)
            {
                //同一时间只处理一个连接，正在连接的回调不变
                if (_connectionThread != null)
                {
                    if (connectionCallBackHandler != null)
                    {
                        Message msg = new Message();
                        msg.what = kConnectionState.connectorIsBusying.value();
                        // The busy message carries no obj and goes only to the rejected caller's
                        // handler.
                        connectionCallBackHandler.sendMessageInAnyMode(msg);
                    }
                    break;
                }

                _connectionCallBackHandler = connectionCallBackHandler;
                // Reset for each request so that a disconnect of an earlier request does not end
                // this one.
                _isDisconnected = false;
                // Marks the connector busy before the lock is released, also for synchronous
                // requests where the caller's own thread does the work.
                _connectionThread = Thread.currentThread();
                if (shouldDoAsyncInBackgroundThread)
                {
                    _connectionThread = new Thread(new Runnable() {
                        @Override
                        public void run()
                        {
                            connectInCurrentThread(url, method, body);
                        }
                    });
                    // Runs before start, while settings such as daemon status, which Thread only
                    // accepts before start, can still be changed.
                    didInitialConnectionThreadProperties(_connectionThread);
                    _connectionThread.start();
                    break;
                }
            }

            // Runs outside the lock, so disconnect and other connect calls are not blocked while
            // the request waits on the network.
            connectInCurrentThread(url, method, body);

        }while(false);
    }

    //在当前线程中连接、接收正文并回报最终状态
    private void connectInCurrentThread(String url, kRequestMethod method, byte[] body)
    {
        kConnectionState lastState = kConnectionState.failed;
        HttpURLConnection connection = null;
        ByteArrayOutputStream contentBytes = new ByteArrayOutputStream();
        try
        {
            connection = (HttpURLConnection)new URL(url).openConnection();
            connection.setRequestMethod(method.name().toUpperCase());
            _httpURLConnection = connection;
            // Called before any output or response call, the last point at which request headers
            // and timeouts can still be set.
            didHTTPURLConnectionWillConnect(connection);

            if (body != null)
            {
                connection.setDoOutput(true);
                OutputStream outputStream = connection.getOutputStream();
                outputStream.write(body);
                outputStream.close();
            }

            // Any 2xx code, including 206 for a range, reads the body; other codes and any
            // exception leave lastState at failed.
            if (connection.getResponseCode() / 100 == 2)//只接收成功状态的正文
            {
                InputStream inputStream = connection.getInputStream();
                // HEAD expects 0 bytes, so it completes despite its Content-Length header.
                // getContentLengthLong gives -1 when the length is unknown, so a chunked body
                // completes at any count.
                long bytesCountExpected = (method == kRequestMethod.head) ? 0 : connection.getContentLengthLong();//-1为未知
                long bytesCountRecieved = 0;
                byte[] buffer = new byte[4096];
                int count = 0;
                // The flag is tested before each read, so a disconnect stops the loop at the next
                // chunk; a read already blocked ends when the connection is closed, usually with
                // an exception caught below.
                while (_isDisconnected == false && (count = inputStream.read(buffer)) != -1)
                {
                    bytesCountRecieved += count;
                    // The read buffer is reused by the next read, so a subclass must copy whatever
                    // it keeps. Returning null drops the chunk from the body, although
                    // bytesCountRecieved still counts it.
                    GSBaseValidBytes validBytes = didProcessBytesRecivedFromServer(connection, new GSBaseValidBytes(buffer, count));
                    if (validBytes != null)
                    {
                        contentBytes.write(validBytes.bytes, 0, validBytes.validBytesCount);
                    }
                }
                inputStream.close();
                // For example, a Content-Length of 10000 with the stream ending cleanly at 4096
                // leaves the state at failed.
                if (bytesCountRecieved >= bytesCountExpected)//不足Content-Length说明服务器中途断开
                {
                    lastState = kConnectionState.completed;
                }
            }
        }
        catch (Exception e)
        {
            // Errors are logged and not rethrown; connection is still null here when the URL could
            // not be opened.
            GSBaseLog.error("GSBaseHTTPConnector 连接失败:\n" + e.toString());
        }

        if (_isDisconnected)//被disconnect()提前结束
        {
            // Overrides both completed and failed, since closing the connection usually makes the
            // pending read throw.
            lastState = kConnectionState.finished;
        }

        kConnectionState finalState = didGetFinalConnectionStateFromLastConnectionState(lastState);
        // The int argument is 1 only for completed and 0 otherwise; contentBytes holds whatever
        // was collected, even on failure.
        GSBaseHTTPResponse response = new GSBaseHTTPResponse(connection, finalState == kConnectionState.completed ? 1 : 0, contentBytes.toByteArray());
        didRecieveResponseFinishedWithConnectionState(finalState, response, true);
    }

    //断开正在进行的连接
    public synchronized void disconnect()
    {
        // A call made before connectInCurrentThread has stored a connection does nothing, and the
        // request runs on.
        if (_connectionThread != null && _httpURLConnection != null)
        {
            _isDisconnected = true;
            _httpURLConnection.disconnect();
        }
    }

    //子类：连接线程启动前设置其属性
    protected void didInitialConnectionThreadProperties(Thread connectionThread)
    {
    }

    //子类：连接前设置请求
    protected void didHTTPURLConnectionWillConnect(HttpURLConnection httpURLConnection)
    {
    }

    //子类：处理收到的字节，返回的字节被加入最终的正文
    protected GSBaseValidBytes didProcessBytesRecivedFromServer(HttpURLConnection connection, GSBaseValidBytes bytesNeedToBeProcessed)
    {
        return bytesNeedToBeProcessed;
    }

    //子类：修改最终状态
    protected kConnectionState didGetFinalConnectionStateFromLastConnectionState(kConnectionState lastState)
    {
        return lastState;
    }

    //回报最终状态
    protected void didRecieveResponseFinishedWithConnectionState(
            kConnectionState finalConnectionState,
            GSBaseHTTPResponse response,
            boolean shouldMessagedToHandler
    )
    {
        // Cleared before sending because a handler on this same thread receives the message
        // directly and may call connect at once, which would otherwise see the connector as busy.
        _connectionThread = null;//先清除，回调中可以发起下一个连接
        if (shouldMessagedToHandler && _connectionCallBackHandler != null)
        {
            Message msg = new Message();
            msg.what = finalConnectionState.value();
            msg.obj = response;
            _connectionCallBackHandler.sendMessageInAnyMode(msg);
        }
    }

}
