/*
 * Holds what one connector message carries: the connection, a progress value and raw bytes. The
 * getters read headers from the connection, giving null or 0 when there is none; getContentLength
 * passes through -1 when the server sent no length.
 */
package com.melvolix.game20160714123013;

import java.net.HttpURLConnection;

public class GSBaseHTTPResponse {

    public HttpURLConnection httpURLConnection = null;
    public float downloadProgress = 0;
    public byte[] contentBytes = null;

    public GSBaseHTTPResponse(HttpURLConnection connection, float progress, byte[] bytes)
    {
        httpURLConnection = connection;
        downloadProgress = progress;
        contentBytes = bytes;
    }

    //获取返回的正文类型
    public String getContentType()
    {
        if (httpURLConnection != null)
        {
            return httpURLConnection.getContentType();
        }
        return null;
    }

    //获取返回的正文长度
    public long getContentLength()
    {
        if (httpURLConnection != null)
        {
            return httpURLConnection.getContentLength();
        }
        return 0;
    }

}
