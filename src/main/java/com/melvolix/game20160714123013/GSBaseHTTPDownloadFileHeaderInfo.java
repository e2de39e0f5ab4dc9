/*
 * Keeps the progress of a resumable download in a 32-byte header placed in the target file ahead
 * of the content, so an interrupted download can be resumed from the file alone. The total and
 * downloaded counts give both the byte range to request and the file offset to write at.
 * headInfoToFileWithFileOperator and headInfoFromFileWithFileOperator work at the file's current
 * pointer, so callers seek to the header before using either.
 */
package com.melvolix.game20160714123013;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

/**
 * Download-info header stored in the downloaded file itself: a fixed 32 bytes holding the total
 * byte count and the count already downloaded, followed by the content.
 */
public class GSBaseHTTPDownloadFileHeaderInfo {

    /**
     * The two longs fill 16 bytes; the rest of the header stays zero.
     */
    public static final int kHeaderLength = 32;//信息头固定长度，正文紧随其后

    /**
     * Not stored in the header, so a header that is read back has 0 here.
     */
    public long headerBeginByteIndex = 0;//信息头在文件中的位置
    public long downloadBytesCountTotal = 0;//总共要下载的字节数，0为未知
    public long downloadBytesCountDownloaded = 0;//已下载的字节数

    //是否还需要下载
    public boolean isNeedDownloaded()
    {
        // An unknown total (0) always counts as still needing download.
        return downloadBytesCountTotal == 0 || downloadBytesCountDownloaded < downloadBytesCountTotal;
    }

    //还需要下载的字节数
    public long getBytesCountNeedDownloaded()
    {
        // For example, a total of 10000 with 4096 downloaded leaves 5904.
        return downloadBytesCountTotal - downloadBytesCountDownloaded;
    }

    //下载进度，0到1
    public float getDownloadProgress()
    {
        if (downloadBytesCountTotal == 0)
        {
            return 0;
        }
        // For example, 4096 of 10000 gives 0.4096; the float cast keeps the fraction.
        return (float)downloadBytesCountDownloaded / downloadBytesCountTotal;
    }

    public void addBytesCountDownloaded(int bytesCount)
    {
        downloadBytesCountDownloaded += bytesCount;
    }

    //向服务器请求的下一个字节
    public long getDownloadNextByteIndex()
    {
        // Remote offsets start at 0, so the count already written is the index of the first
        // missing byte.
        return downloadBytesCountDownloaded;
    }

    //向服务器请求的结束字节
    public long getDownloadEndByteIndex()
    {
        return downloadBytesCountTotal;
    }

    //下一个字节在文件中的位置，位于信息头之后
    public long getFileNextByteIndexNeedDownloaded()
    {
        // For example, a header at 0 with 4096 bytes downloaded gives 32 + 4096 = 4128.
        return headerBeginByteIndex + kHeaderLength + downloadBytesCountDownloaded;
    }

    //在文件当前位置写入信息头
    public void headInfoToFileWithFileOperator(RandomAccessFile fileOperator) throws IOException
    {
        byte[] header = new byte[kHeaderLength];
        // ByteBuffer writes big-endian by default, with the total at offset 0 and the downloaded
        // count at offset 8.
        ByteBuffer.wrap(header).putLong(downloadBytesCountTotal).putLong(downloadBytesCountDownloaded);
        fileOperator.write(header);
    }

    //从文件当前位置读出信息头
    public static GSBaseHTTPDownloadFileHeaderInfo headInfoFromFileWithFileOperator(RandomAccessFile fileOperator) throws IOException
    {
        byte[] header = new byte[kHeaderLength];
        // readFully throws EOFException when fewer than 32 bytes remain.
        fileOperator.readFully(header);
        ByteBuffer headerBuffer = ByteBuffer.wrap(header);
        GSBaseHTTPDownloadFileHeaderInfo headerInfo = new GSBaseHTTPDownloadFileHeaderInfo();
        headerInfo.downloadBytesCountTotal = headerBuffer.getLong();
        headerInfo.downloadBytesCountDownloaded = headerBuffer.getLong();
        return headerInfo;
    }

}
