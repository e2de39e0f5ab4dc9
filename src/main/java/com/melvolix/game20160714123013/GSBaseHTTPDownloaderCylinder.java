/*
 * Downloads a URL into a local file whose download info is stored as a header inside the same
 * file, so a later call can resume. downloadFromURLWithHandler either starts a request through the
 * parent's getToURLWithHandler, or reports completed at once when the info says nothing remains.
 * Before connecting, a Range header asks for the remaining bytes. Each received chunk is written
 * at the next needed file position, then the header is rewritten and progress is sent to the
 * callback handler. The file handle is opened on the first chunk and closed on disconnect or when
 * the response finishes; the synchronized hooks share _downloadFileHeaderInfo and
 * _objectFileOperator.
 */
package com.melvolix.game20160714123013;

import android.os.Message;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.util.Date;

public class GSBaseHTTPDownloaderCylinder extends GSBaseHTTPConnector {

    /**
     * Target path, set on each accepted download call and read when the first chunk arrives to
     * create the file and its folders.
     */
    protected String _objectFilePath = null;
    /**
     * Download info shared by every hook; each accepted call replaces it with the caller's info or
     * a fresh one, and the read method replaces it with what the file holds.
     */
    protected GSBaseHTTPDownloadFileHeaderInfo _downloadFileHeaderInfo = new GSBaseHTTPDownloadFileHeaderInfo();
    /**
     * Millisecond time and, below, downloaded byte count, both captured in
     * didHTTPURLConnectionWillConnect when this connection starts.
     */
    protected long _downloadBeginTicket = 0;
    protected long _downloadBeginBytesDownloaded = 0;
    protected File _objectFile = null;//要下载到的文件
    /**
     * Null until the first chunk of a connection arrives; disconnect and the finish hook close it
     * and set it back to null.
     */
    protected RandomAccessFile _objectFileOperator = null;//与文件关联的RandomAccessFile

    //下载文件
    public synchronized void downloadFromURLWithHandler(
            String fileURL,//要下载文件的网址
            String filePath,//要把文件下载到哪个路径
            GSBaseHTTPDownloadFileHeaderInfo downloadFileHeaderInfo,//本地已有的文件下载信息，可为null
            GLHandler connectionCallBackHandler,//下载结果回调，可为null
            boolean shouldDoAsyncInBackgroundThread//是否使用异步模式
    )
    {
        do
        {
            // A live connection thread means a request is running, so this call changes no state
            // and only reports connectorIsBusying. The running download keeps its path and info.
            if (_connectionThread != null)
            {
                if (connectionCallBackHandler != null)
                {
                    Message msg = new Message();
                    msg.what = kConnectionState.connectorIsBusying.value();
                    connectionCallBackHandler.sendMessageInAnyMode(msg);
                }
                break;
            }

            _objectFilePath = filePath;//保存要下载到哪个路径

            _downloadFileHeaderInfo = downloadFileHeaderInfo;//保存本地已有的下载信息
            if (_downloadFileHeaderInfo == null)//没有则新建一个
            {
                _downloadFileHeaderInfo = new GSBaseHTTPDownloadFileHeaderInfo();
            }

            // The Range header for the remaining bytes is added later, in
            // didHTTPURLConnectionWillConnect, from the info saved here.
            if (_downloadFileHeaderInfo.isNeedDownloaded())//当前文件尚未下载完毕
            {
                super.getToURLWithHandler(fileURL, connectionCallBackHandler, shouldDoAsyncInBackgroundThread);
            }
            else//当前文件已经下载完毕，直接按完成处理
            {
                _connectionCallBackHandler = connectionCallBackHandler;//没有连接时也要回调调用者
                // Called with shouldMessagedToHandler true and a null response, so the caller gets
                // completed without any network call.
                didRecieveResponseFinishedWithConnectionState(kConnectionState.completed, null, true);
            }

        }while(false);
    }

    //文件类：更新内部下载信息
    public void didWriteObjectFileDownloadInfoHeaderWithFileOperator(RandomAccessFile fileOperator)
    {
        if (fileOperator != null)
        {
            try {
                // Save the write position, seek to the header, write it, then seek back, so the
                // next chunk still lands after the data already written.
                long originalFilePointer = fileOperator.getFilePointer();
                fileOperator.seek(_downloadFileHeaderInfo.headerBeginByteIndex);
                _downloadFileHeaderInfo.headInfoToFileWithFileOperator(fileOperator);
                fileOperator.seek(originalFilePointer);
            } catch (Exception e) {
                GSBaseLog.error("GSBaseHTTPDownloaderCylinder 标记文件下载信息失败:\n" + e.toString());
                throw new RuntimeException(e);//文件位置已不可信，不再继续写入
            }
        }
    }

    //文件类：获取内部下载信息
    public void didReadObjectFileDownloadInfoHeaderWithFileOperator(RandomAccessFile fileOperator)
    {
        if (fileOperator != null)
        {
            try {
                // Seeks using the current info's headerBeginByteIndex, then replaces the whole
                // info object. On failure this is only logged and the old info stays.
                long originalFilePointer = fileOperator.getFilePointer();
                fileOperator.seek(_downloadFileHeaderInfo.headerBeginByteIndex);
                _downloadFileHeaderInfo = GSBaseHTTPDownloadFileHeaderInfo.headInfoFromFileWithFileOperator(fileOperator);
                fileOperator.seek(originalFilePointer);
            } catch (Exception e) {
                GSBaseLog.error("GSBaseHTTPDownloaderCylinder 获取文件下载信息失败:\n" + e.toString());
            }
        }
    }

    //更新下载进度
    public synchronized void didUpdateDownloadProgress(GSBaseHTTPDownloadFileHeaderInfo fileDownloadInfo)
    {
        do
        {
            // No message is sent without info or without a handler to receive it.
            if (fileDownloadInfo == null)
            {
                break;
            }

            if (_connectionCallBackHandler == null)
            {
                //没有接收进度更新通知的对象
                break;
            }

            //回调
            Message msg = new Message();
            // The response carries the connection and the progress value but no bytes; the handler
            // receives it under the progress state.
            GSBaseHTTPResponse response = new GSBaseHTTPResponse(_httpURLConnection, fileDownloadInfo.getDownloadProgress(), null);
            msg.what = kConnectionState.progress.value();
            msg.obj = response;
            _connectionCallBackHandler.sendMessageInAnyMode(msg);

        }while(false);
    }

    @Override
    protected synchronized void didInitialConnectionThreadProperties(Thread connectionThread)
    {
        super.didInitialConnectionThreadProperties(connectionThread);
        // The parent sets its properties first, then the thread is dropped to the lowest priority.
        if (connectionThread != null)
        {
            connectionThread.setPriority(Thread.MIN_PRIORITY);//设置为最低优先级
        }
    }

    @Override
    protected synchronized void didHTTPURLConnectionWillConnect(HttpURLConnection httpURLConnection)
    {
        do
        {
            if (httpURLConnection == null)
            {
                break;
            }

            // Marks the start of this connection's transfer: the current time and the bytes
            // already counted from earlier runs.
            _downloadBeginTicket = new Date().getTime();
            _downloadBeginBytesDownloaded = _downloadFileHeaderInfo.downloadBytesCountDownloaded;

            // Range is set only when bytes remain. Example: next index 500 and end index 999 give
            // "bytes=500-999"; when begin is not below end, the value set above is sent instead.
            if (_downloadFileHeaderInfo.getBytesCountNeedDownloaded() > 0)//还没下载完毕
            {
                long beginByteIndex = _downloadFileHeaderInfo.getDownloadNextByteIndex();
                long endByteIndex = _downloadFileHeaderInfo.getDownloadEndByteIndex();
                String headerValue = "bytes=-0";
                if (beginByteIndex < endByteIndex)
                {
                    headerValue = "bytes=" + String.valueOf(beginByteIndex) + "-" + String.valueOf(endByteIndex);
                }

                // HTTP header names are case-insensitive, so the lowercase "range" is accepted.
                httpURLConnection.setRequestProperty("range", headerValue);//设置requestHeader，使请求发送出去时带有Range
            }

        }while(false);
    }

    @Override
    public synchronized void disconnect()
    {
        try {
            // After the parent disconnects, the file is closed, so a chunk arriving later stops at
            // the _isDisconnected check. A failure here is only logged.
            super.disconnect();
            if (_objectFileOperator != null)
            {
                _objectFileOperator.close();
                _objectFileOperator = null;
            }
        } catch (Exception e) {
            GSBaseLog.error("GSBaseHTTPDownloaderCylinder 断开连接时发生错误:\n" + e.toString());
        }
    }

    //处理从服务器下载到的字节
    @Override
    protected synchronized GSBaseValidBytes didProcessBytesRecivedFromServer(
            HttpURLConnection connection//网络连接句柄
            ,GSBaseValidBytes bytesNeedToBeProcessed//服务器下载到的字节
    )
    {
        try
        {
            do
            {
                if (_isDisconnected)//disconnect()已关闭文件，之后到达的字节不再写入
                {
                    break;
                }

                // Only the first chunk of a connection opens the file; later chunks reuse the open
                // operator and its position.
                if (_objectFileOperator == null)
                {
                    _objectFile = new File(_objectFilePath);
                    if (_objectFile.exists() == false)
                    {
                        //如果指定目录不存在，则新建目录
                        String objectFileParentFolder = _objectFilePath.substring(0, _objectFilePath.lastIndexOf(File.separator));
                        File objectFileFolder = new File(objectFileParentFolder);
                        if (objectFileFolder != null && objectFileFolder.exists() == false)
                        {
                            objectFileFolder.mkdirs();
                        }

                        //如果文件不存在，则新建文件
                        _objectFile.createNewFile();
                    }

                    //服务器没有按Range回答206时，正文从第一个字节开始
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL)
                    {
                        // With 200 instead of 206, the body is the whole file, so the count
                        // restarts at 0 and writing starts at the first data byte.
                        _downloadFileHeaderInfo.downloadBytesCountDownloaded = 0;
                    }

                    //获取总共要下载的字节数
                    if (_downloadFileHeaderInfo.downloadBytesCountTotal == 0)
                    {
                        // The total is set only when unknown, so a resumed download keeps its
                        // stored total. Example: a Content-Length of -1 gives 0.
                        _downloadFileHeaderInfo.downloadBytesCountTotal = Math.max(connection.getContentLengthLong(), 0);//长度未知(-1)时记为0，即未知
                    }

                    //随机文件："rw"可读可写， "rws"同步写入所有内容及文件属性，"rwd"同步写入内容
                    _objectFileOperator = new RandomAccessFile(_objectFile, "rwd");
                    // A file no longer than the header holds no header yet, so one is written; a
                    // longer file keeps the header it has.
                    if (_objectFile.length() <= GSBaseHTTPDownloadFileHeaderInfo.kHeaderLength)//写入下载信息头
                    {
                        this.didWriteObjectFileDownloadInfoHeaderWithFileOperator(_objectFileOperator);
                    }

                    // Seeks to where the info says the next byte belongs, so resumed data follows
                    // what the file already stores.
                    _objectFileOperator.seek(_downloadFileHeaderInfo.getFileNextByteIndexNeedDownloaded());//跳到要下载字节处
                }

                //有效字节
                int validCount = bytesNeedToBeProcessed.validBytesCount;
                // Bytes past the known total are dropped. Example: total 1000, 990 downloaded,
                // chunk of 64 keeps only 10. An unknown total (0) drops nothing.
                if (_downloadFileHeaderInfo.downloadBytesCountTotal > 0 && _downloadFileHeaderInfo.downloadBytesCountDownloaded + validCount > _downloadFileHeaderInfo.downloadBytesCountTotal)
                {
                    validCount = (int)(_downloadFileHeaderInfo.downloadBytesCountTotal - _downloadFileHeaderInfo.downloadBytesCountDownloaded);
                }

                //写入到文件
                byte[] validBytes = new byte[validCount];
                // Only the first validCount bytes are copied, since the buffer can be longer than
                // the data it holds.
                System.arraycopy(bytesNeedToBeProcessed.bytes, 0, validBytes, 0, validCount);
                _objectFileOperator.write(validBytes);

                //更新已下载的字节数
                _downloadFileHeaderInfo.addBytesCountDownloaded(validCount);

                // The header is rewritten after each chunk so an interrupted download can resume
                // from it; reaching the total also disconnects at once.
                this.didWriteObjectFileDownloadInfoHeaderWithFileOperator(_objectFileOperator);

                //根据需求停止下载，总数未知时收到正文结束为止
                if (_downloadFileHeaderInfo.isNeedDownloaded() == false)
                {
                    // Disconnecting also closes the file, so any bytes that arrive after the total
                    // are not written.
                    this.disconnect();
                }

                // Progress is reported after every written chunk, the final one included.
                this.didUpdateDownloadProgress(_downloadFileHeaderInfo);

            }while(false);
        }
        catch (Exception e)
        {
            GSBaseLog.error("GSBaseHTTPDownloaderCylinder 写入文件失败:\n" + e.toString());
            throw new RuntimeException(e);//结束连接，以失败回报
        }

        // Returns null after a written chunk; a failed one ends the connection as failed.
        return null;
    }

    @Override
    protected synchronized kConnectionState didGetFinalConnectionStateFromLastConnectionState(kConnectionState lastState)
    {
        // finished becomes completed only when the info says nothing remains; any other state
        // passes to the parent unchanged.
        if (lastState == kConnectionState.finished)//服务器把所有要下载的字节都成功发送过来了
        {
            if (_downloadFileHeaderInfo.isNeedDownloaded() == false)//且文件已下载完毕
            {
                lastState = kConnectionState.completed;
            }
        }
        return super.didGetFinalConnectionStateFromLastConnectionState(lastState);
    }

    @Override
    protected synchronized void didRecieveResponseFinishedWithConnectionState(
            kConnectionState finalConnectionState,
            GSBaseHTTPResponse response,
            boolean shouldMessagedToHandler
    )
    {
        //关闭文件操作权
        if (_objectFileOperator != null)
        {
            // The file is closed before the parent's finish handling runs. A close failure is
            // logged and the finish still goes on.
            try {
                _objectFileOperator.close();
                _objectFileOperator = null;
            } catch (Exception e) {
                GSBaseLog.error("GSBaseHTTPDownloaderCylinder 关闭文件失败:\n" + e.toString());
            }
        }

        super.didRecieveResponseFinishedWithConnectionState(finalConnectionState, response, shouldMessagedToHandler);
    }

}
