/*
 * Lists the kinds of stream, including trailer, VOD, live, replay and live start-over.
 */
package com.quanora.Utils;

public enum StreamType
{
    TRAILER,
    VOD,
    D2GO,
    LIVE_STREAM,
    REPLAY,
    LIVE_START_OVER_STREAM
}
