/*
 * Supplies the three test channels as parallel arrays that are built anew on each call, so index i
 * of names, urls and images always describes one channel.
 */
package com.garsavan.tvitalia;

/**
 * The channel catalogue: names, urls and images are parallel arrays, and an empty image shows the
 * launcher icon. The streams are served by the stream stand-in on this machine (stubs/streams).
 */
public class chBelarus {

    /**
     * This must match StreamServer.PORT and its loopback address, because every url and logo below
     * points at that server.
     */
    private static final String HOST = "http://127.0.0.1:18093/";

    String[] names() {
        return new String[]{"Belarus 1", "Belarus 2", "Belarus 3"};
    }

    String[] urls() {
        return new String[]{HOST + "ch1.m3u8", HOST + "ch2.m3u8", HOST + "ch3.m3u8"};
    }

    String[] images() {
        return new String[]{HOST + "logo1.png", "", HOST + "logo2.png"};
    }
}
