/*
 * Asks a server for a file's size with a HEAD request and returns it to the caller's handler as
 * the message's what value, with 0 for a failure or a rejected call. A private GLHandler receives
 * the connector's state messages on both delivery paths and forwards them to
 * didConnectionHandleMessage. That method turns completed into the response's content length and
 * connectorIsBusying, unknown or failed into 0. _fileSizeHandler keeps the caller's handler
 * between the request and the result.
 */
package com.melvolix.game20160714123013;

import android.os.Message;

public class GSBaseHTTPFileSizeGetter extends GSBaseHTTPConnector {

    //属性
    protected GLHandler _fileSizeHandler = null;
    /**
     * Handler given to the connector, built anew on each accepted request.
     */
    protected GLHandler _connectionHandler = null;

    //请求文件大小
    public void getFileSizeFromURLWithHandler(
            String fileURL//要获取文件大小的文件的网址
            ,GLHandler callbackHandler//服务器回传的文件大小将通过该句柄返回给调用者
            ,boolean shouldDoAsyncInBackgroundThread//网络消息回调是否也使用异步模式
    )
    {
        do
        {
            // An empty or null URL, or a request while one is running, gets an immediate 0 without
            // connecting, so the running request's caller keeps its result.
            if (fileURL == null || fileURL.length() < 1 || _connectionThread != null)
            {
                //不接收非法网址，也不打断正在进行的请求
                if (callbackHandler != null)
                {
                    Message msg = new Message();
                    msg.what = 0;
                    callbackHandler.sendMessageInAnyMode(msg);
                }
                break;
            }

            _fileSizeHandler = callbackHandler;

            _connectionHandler = new GLHandler(){//这个值将通过网络消息被回传，回传结果将被发给_fileSizeHandler
                // Both the queued path and the direct path forward the message, so the result
                // arrives in either delivery mode.
                @Override
                public void handleMessage(Message msg)
                {
                    super.handleMessage(msg);
                    didConnectionHandleMessage(msg);
                }
                @Override
                public void didHandleDirectMessage(Message msg)
                {
                    super.didHandleDirectMessage(msg);
                    didConnectionHandleMessage(msg);
                }
            };

            super.connect(fileURL, kRequestMethod.head, null, _connectionHandler, shouldDoAsyncInBackgroundThread);

        }while(false);
    }

    protected void didConnectionHandleMessage(Message msg)
    {
        // what is decoded to a connection state; obj is used only when it is a GSBaseHTTPResponse.
        kConnectionState connectionState = kConnectionState.valueOf(msg.what);
        GSBaseHTTPResponse response = null;
        if (msg.obj != null && msg.obj instanceof GSBaseHTTPResponse)
        {
            response = (GSBaseHTTPResponse)msg.obj;
        }
        switch (connectionState)
        {
            case completed:
            {
                // Stays 0 when no response came. Example: a Content-Length of 2048 sends what =
                // 2048.
                long fileSize = 0;
                if (connectionState == kConnectionState.completed && response != null)
                {
                    fileSize = response.getContentLength();//服务器返回的文件大小
                }

                //通知调用者文件大小
                if (_fileSizeHandler != null)
                {
                    Message fileSizeMsg = new Message();
                    fileSizeMsg.what = (int)fileSize;
                    _fileSizeHandler.sendMessageInAnyMode(fileSizeMsg);
                }
            }
            break;
            case connectorIsBusying:
            case unknown:
            case failed:
            {
                //通知调用者获取文件大小失败
                if (_fileSizeHandler != null)
                {
                    Message fileSizeMsg = new Message();
                    fileSizeMsg.what = 0;
                    _fileSizeHandler.sendMessageInAnyMode(fileSizeMsg);
                }
            }
            break;
            // Other states, such as progress, send nothing to the caller.
            default:
                break;
        }
    }

}
