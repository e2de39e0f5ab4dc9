package com.melvolix.game20160714123013;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Handler that takes a message at once when it is sent on its own looper thread, and queues it
 * for handleMessage when it is sent from any other thread.
 */
public class GLHandler extends Handler {

    //在本线程中直接处理，其他线程中放入消息队列
    public void sendMessageInAnyMode(Message msg)
    {
        // On the handler's own looper thread the message goes to didHandleDirectMessage before
        // this call returns, never through handleMessage, so subclasses wanting every message
        // override both.
        if (Looper.myLooper() == getLooper())
        {
            didHandleDirectMessage(msg);
        }
        else
        {
            sendMessage(msg);
        }
    }

    //直接处理的消息，由子类覆盖
    public void didHandleDirectMessage(Message msg)
    {
    }

}
