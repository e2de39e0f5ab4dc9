/*
 * Pairs a byte buffer with the count of its leading bytes that hold data; the downloader writes
 * only that many.
 */
package com.melvolix.game20160714123013;

public class GSBaseValidBytes {

    public byte[] bytes = null;
    public int    validBytesCount = 0;

    public GSBaseValidBytes()
    {
    }

    public GSBaseValidBytes(byte[] aBytes, int aBytesCount)
    {
        bytes = aBytes;
        validBytesCount = aBytesCount;
    }

}
