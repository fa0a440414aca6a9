package com.midarex.screenrecorder.rtmp_livestream.rtplibrary.rtmp;

import com.midarex.screenrecorder.rtmp_livestream.simplertmp.net.ossrs.rtmp.ConnectCheckerRtmp;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;

/**
 * Part of the stand-in for the RTMP streaming library: the connection both streams share. It
 * opens a TCP connection to the ingest host and port of an rtmp:// URL (port 1935 when the URL
 * names none; the system property "rtmp.defaultPort" changes that default) and reports through
 * ConnectCheckerRtmp. It sends no media: the stand-in does not encode.
 */
class RtmpConnection {
    private final ConnectCheckerRtmp checker;
    private volatile Socket socket;
    private volatile boolean streaming;

    RtmpConnection(ConnectCheckerRtmp checker) {
        this.checker = checker;
    }

    boolean isStreaming() {
        return streaming;
    }

    void start(String url) {
        streaming = true;
        new Thread(() -> run(url), "rtmp-standin").start();
    }

    void stop() {
        streaming = false;
        close();
    }

    private void run(String url) {
        Socket s = new Socket();
        try {
            URI uri = new URI(url);
            if (!"rtmp".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null || uri.getPath().split("/").length < 3) {
                throw new IOException("Endpoint malformed, should be: rtmp://ip:port/appname/streamname");
            }
            int port = uri.getPort() != -1 ? uri.getPort() : Integer.getInteger("rtmp.defaultPort", 1935);
            s.connect(new InetSocketAddress(uri.getHost(), port), 5000);
        } catch (Exception e) {
            streaming = false;
            checker.onConnectionFailed(String.valueOf(e.getMessage()));
            return;
        }
        socket = s;
        if (!streaming) {
            close();
            return;
        }
        // Success is reported once TCP connects, with no RTMP handshake; the library reports it
        // only after the server accepts the stream.
        checker.onConnectionSuccess();
        try {
            // The session lasts until the server ends it or stop() closes the socket.
            InputStream in = s.getInputStream();
            while (in.read() != -1) {
            }
        } catch (IOException ignored) {
        }
        if (streaming) {
            streaming = false;
            close();
            checker.onDisconnect();
        }
    }

    private void close() {
        Socket s = socket;
        socket = null;
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }
}
