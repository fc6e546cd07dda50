package com.obrozo.thinkgear;

import android.os.Handler;

/**
 * Takes the headset's stream one byte at a time: 0xAA 0xAA, a payload length, the payload and its
 * checksum. Each row of a payload whose checksum matched is posted to the handler, if there is one.
 */
final class PacketParser
{
    private Handler handler;
    private boolean enableRaw;
    private PacketState state;
    private byte payload[] = new byte[256];
    private int payloadIndex;
    // 0 waits for a sync byte, 1 for the second one, 2 for the length, 3 reads the payload, 4
    // waits for the checksum, and 5 ends a packet whose checksum matched.
    private int stage = 0;

    public PacketParser(TGDevice owner, Handler handler, boolean enableRaw)
    {
        this.handler = handler;
        this.enableRaw = enableRaw;
        state = new PacketState(owner, (byte)0);
    }

    public final int parse(byte b)
    {
        int value = b & 0xFF;
        switch (stage)
        {
        case 1:
            stage = value == 0xAA ? 2 : 0;
            break;
        case 2:
            // A length of 0xAA is one more sync byte, and a packet with a longer one is dropped.
            if (value > 0xAA)
                stage = 0;
            else if (value < 0xAA)
            {
                state.payloadLength = (short)value;
                state.checksum = 0;
                payloadIndex = 0;
                stage = value == 0 ? 4 : 3;
            }
            break;
        case 3:
            payload[payloadIndex++] = b;
            state.checksum += value;
            if (payloadIndex == state.payloadLength)
                stage = 4;
            break;
        case 4:
            stage = (~state.checksum & 0xFF) == value ? 5 : 0;
            if (stage == 5)
                parsePayload();
            break;
        default:
            stage = value == 0xAA ? 1 : 0;
        }
        return stage;
    }

    /** Rows: any 0x55 bytes, a code, then one value byte below 0x80, or a length and values. */
    private void parsePayload()
    {
        int i = 0;
        while (i < state.payloadLength)
        {
            int code = payload[i++] & 0xFF;
            if (code == 0x55)
                continue;
            int length = 1;
            if (code >= 0x80)
                length = i < state.payloadLength ? payload[i++] & 0xFF : 0;
            if (i + length > state.payloadLength)
                return;
            int value = payload[i] & 0xFF;
            switch (code)
            {
            case 0x02:
                state.lastSignalQuality = (short)value;
                post(TGDevice.MSG_POOR_SIGNAL, value, null);
                break;
            case 0x04:
                state.lastAttention = (short)value;
                post(TGDevice.MSG_ATTENTION, value, null);
                break;
            case 0x05:
                state.lastMeditation = (short)value;
                post(TGDevice.MSG_MEDITATION, value, null);
                break;
            case 0x16:
                state.lastBlink = (short)value;
                post(TGDevice.MSG_BLINK, value, null);
                break;
            case 0x80:
                state.lastEeg = (short)(value << 8 | payload[i + 1] & 0xFF);
                if (enableRaw)
                    post(TGDevice.MSG_RAW_DATA, state.lastEeg, null);
                break;
            case 0x83:
                int powers[] = new int[8];
                for (int k = 0; k < 8; k++)
                    powers[k] = (payload[i + 3 * k] & 0xFF) << 16 | (payload[i + 3 * k + 1] & 0xFF) << 8
                            | payload[i + 3 * k + 2] & 0xFF;
                post(TGDevice.MSG_EEG_POWER, 0, powers);
                break;
            }
            i += length;
        }
    }

    private void post(int what, int arg1, Object obj)
    {
        if (handler != null)
            handler.obtainMessage(what, arg1, 0, obj).sendToTarget();
    }
}
