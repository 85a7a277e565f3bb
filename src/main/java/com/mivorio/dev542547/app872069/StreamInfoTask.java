/*
 * Fetches and parses a stream server's one-line status page. doInBackground builds the page URL,
 * fetch downloads it, and the text is split into seven fields and parsed. Any failure is recorded
 * in errorMessage and errorCode, and doInBackground then returns null. onPostExecute reads those
 * two fields and calls whichever listener the constructor set; each constructor sets one listener
 * and leaves the other null.
 */
package com.mivorio.dev542547.app872069;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from its server's status page, the stream URL's "7.html", whose
 * text is "currentlisteners,status,peak,max,unique,bitrate,songtitle" (the title may hold commas).
 * Run with execute(streamUri). The task serves either listener kind:
 * - an OnStreamInfoReceivedListener gets the StreamInfo, or StreamInfo.empty() when the page
 *   can't be read;
 * - a Listener gets onStreamInfo, or onError with a message and a code: -1 the page holds no
 *   status line, -3 a count on it is not a number (both with the page's text as the message),
 *   -2 the page could not be fetched (the message tells why).
 */
public class StreamInfoTask extends InfoTask<String, StreamInfo> {

    public interface Listener {
        void onStreamInfo(StreamInfo streamInfo);

        void onError(String errorMessage, int errorCode);
    }

    private final OnStreamInfoReceivedListener receivedListener;
    private final Listener listener;
    private String errorMessage;
    private int errorCode;

    public StreamInfoTask(OnStreamInfoReceivedListener listener) {
        this.receivedListener = listener;
        this.listener = null;
    }

    public StreamInfoTask(Listener listener) {
        this.receivedListener = null;
        this.listener = listener;
    }

    @Override
    protected StreamInfo doInBackground(String... streamUris) {
        String streamUri = streamUris[0];
        String page;
        try {
            // A base ending in / gets 7.html appended directly, and any other base gets /7.html,
            // so both forms reach the same page.
            page = fetch(streamUri + (streamUri.endsWith("/") ? "7.html" : "/7.html"));
        } catch (IOException e) {
            errorCode = -2;
            errorMessage = e.toString();
            return null;
        }

        // fromHtml strips the page's markup. The limit of 7 keeps commas inside the title, so
        // 5,1,10,100,4,128,Song, Part 2 gives values[6] = Song, Part 2.
        String[] values = Html.fromHtml(page).toString().trim().split(",", 7);
        // Fewer than seven fields means there is no status line; an empty page splits into a
        // single empty field and ends here.
        if (values.length < 7) {
            errorCode = -1;
            errorMessage = page;
            return null;
        }
        try {
            // The title is kept exactly as split, without trimming, while each count is trimmed
            // before it is parsed.
            StreamInfo info = new StreamInfo(values[6]);
            info.currentListeners = Integer.parseInt(values[0].trim());
            info.status = Integer.parseInt(values[1].trim());
            info.peakListeners = Integer.parseInt(values[2].trim());
            info.maxListeners = Integer.parseInt(values[3].trim());
            info.listenerSlots = Integer.parseInt(values[4].trim());
            info.bitrate = Integer.parseInt(values[5].trim());
            return info;
        } catch (NumberFormatException e) {
            errorCode = -3;
            errorMessage = page;
            return null;
        }
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        // A Listener is used whenever one is set. Otherwise receivedListener never receives null,
        // because a failure becomes StreamInfo.empty().
        if (listener != null) {
            if (info != null) {
                listener.onStreamInfo(info);
            } else {
                listener.onError(errorMessage, errorCode);
            }
        } else {
            receivedListener.onStreamInfoReceived(info != null ? info : StreamInfo.empty());
        }
    }

    private static String fetch(String pageUrl) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(pageUrl).openConnection();
        // Stream servers send the status page only to browsers; others get the stream itself.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        // Each limit is 15 seconds. A timeout arrives as an IOException, which doInBackground
        // reports as code -2.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        try {
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            // The bytes are gathered whole and decoded as UTF-8 once, so a multi-byte character
            // split across two reads stays intact.
            return out.toString("UTF-8");
        } finally {
            // Runs even when reading throws, so the connection is released on every path.
            connection.disconnect();
        }
    }
}
