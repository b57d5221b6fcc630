package com.mivorio.dev137436.app448512;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's SHOUTcast status page, /7.html on the stream's host and port, whose body
 * is "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle".
 * A failure reports the page's body and a status: -1 the server answered with an error, -2 no
 * answer, -3 a body that is not a status line.
 */
class RemoteTrackInfoTask extends TrackInfoTask<String, StreamMetadata> {
    interface OnShoutcastMetadataReceivedListener {
        void onTrackInfoLoaded(StreamMetadata result);

        void onTrackInfoFailed(String htmlBody, int status);
    }

    final OnShoutcastMetadataReceivedListener listener;
    private String failedBody;
    private int failedStatus = -2;

    RemoteTrackInfoTask(OnShoutcastMetadataReceivedListener listener, Runnable onFailure) {
        super(onFailure);
        this.listener = listener;
    }

    @Override
    StreamMetadata load(String uri) throws Exception {
        URL stream = new URL(uri);
        HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
        // SHOUTcast answers a player with the stream itself, and a browser with the page.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try {
            int code = connection.getResponseCode();
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                FileTransfer.copy(in, body);
            }
            failedBody = body.toString("ISO-8859-1");
            failedStatus = (code == HttpURLConnection.HTTP_OK) ? -3 : -1;
            return (code == HttpURLConnection.HTTP_OK) ? parse(failedBody) : null;
        } finally {
            connection.disconnect();
        }
    }

    /** The status line of a 7.html body, or null when the body holds none. */
    static StreamMetadata parse(String html) {
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        StreamMetadata metadata = new StreamMetadata();
        try {
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.streamStatus = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        metadata.songTitle = fields[6];
        return metadata;
    }

    @Override
    void deliver(StreamMetadata result) {
        listener.onTrackInfoLoaded(result);
    }

    @Override
    void fail() {
        listener.onTrackInfoFailed(failedBody, failedStatus);
        super.fail();
    }
}
