package com.obrozo.thinkgear;

import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The app's handler in tests, which records each message as "what:arg1" or "what:[obj]". */
final class Readings implements Handler.Callback
{
    final List<String> received = new ArrayList<>();
    final Handler handler = new Handler(Looper.getMainLooper(), this);

    public boolean handleMessage(Message m)
    {
        received.add(m.what + ":" + (m.obj == null ? m.arg1 : Arrays.toString((int[])m.obj)));
        return true;
    }

    /** Waits up to 15 s for this many messages. */
    List<String> await(int count) throws InterruptedException
    {
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 1500 && received.size() < count; i++)
        {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return received;
    }

    /** 0xAA 0xAA, the length, the payload and its checksum. */
    static byte[] packet(int... payload)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0xAA);
        out.write(0xAA);
        out.write(payload.length);
        int sum = 0;
        for (int b : payload)
        {
            out.write(b);
            sum += b;
        }
        out.write(~sum);
        return out.toByteArray();
    }
}
