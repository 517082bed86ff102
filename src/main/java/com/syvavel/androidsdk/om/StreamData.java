package com.syvavel.androidsdk.om;

/**
 * The stream the API answers when a game starts or a stream is read: the same keys as Stream.
 */
public class StreamData extends Stream {
}
