/*
 * Holds per-stream parser state: checksum and payload length, two 512-entry short buffers sharing
 * one index, and last-seen fields that start at -1, with flags and scaled value starting at zero.
 */
package com.obrozo.thinkgear;

final class PacketState
{
    short checksum;
    short payloadLength;
    private short rawBuffer[];
    private short filteredBuffer[]; 
    private int bufferIndex;
    short lastSignalQuality;
    short lastAttention;
    short lastMeditation;
    short lastBlink;
    short lastEeg;
    private short lastSpectrum;
    private short stateFlagA;
    private short stateFlagB;
    private short stateFlagC;
    private double scaledValue;

    private PacketState(TGDevice owner)
    {
        checksum = 0;
        payloadLength = 0;
        rawBuffer = new short[512];
        filteredBuffer = new short[512];
        bufferIndex = 0;
        lastSignalQuality = -1;
        lastAttention = -1;
        lastMeditation = -1;
        lastBlink = -1;
        lastEeg = -1;
        lastSpectrum = -1;
        stateFlagA = 0;
        stateFlagB = 0;
        stateFlagC = 0;
        scaledValue = 0.0D;
    }

    /**
     * The byte argument is ignored; it only selects this package-visible overload of the private
     * constructor.
     */
    PacketState(TGDevice owner, byte unused)
    {
        this(owner);
    }

}
