package com.lanmetra.stubs;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's media extractor behind android.media.MediaMetadataRetriever, which Robolectric lacks: it
 * reads the source's bytes (an http(s) URL or a local file) and takes the length, and a video's frame size, from the
 * file's own header. PCM WAV: length = data bytes / byte rate. YUV4MPEG2 (4:2:0): W and H from its header line,
 * length = frames / frame rate. A source that can't be fetched or opened throws IllegalArgumentException, data it does
 * not recognise RuntimeException, as on a device. Registered in robolectric.properties.
 */
@Implements(MediaMetadataRetriever.class)
public class ShadowDeviceMediaRetriever
{
    private static final String FAILED = "setDataSource failed: status = 0x80000000";
    private final Map<Integer, String> metadata = new HashMap<>();

    @Implementation
    protected void setDataSource(String uri, Map<String, String> headers)
    {
        byte[] data;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if (connection.getResponseCode() / 100 != 2) {
                throw new IllegalArgumentException(FAILED);
            }
            try (InputStream in = connection.getInputStream()) {
                data = in.readAllBytes();
            }
        } catch (IOException e) {
            throw new IllegalArgumentException(FAILED, e);
        }
        read(data);
    }

    @Implementation
    protected void setDataSource(Context context, Uri uri)
    {
        try {
            read(Files.readAllBytes(Paths.get(uri.getPath())));
        } catch (IOException e) {
            throw new IllegalArgumentException(uri.getPath() + " does not exist", e);
        }
    }

    @Implementation
    protected String extractMetadata(int keyCode)
    {
        return metadata.get(keyCode);
    }

    private void read(byte[] data)
    {
        String start = new String(data, 0, Math.min(data.length, 12), StandardCharsets.ISO_8859_1);
        try {
            if (start.startsWith("RIFF") && start.startsWith("WAVE", 8)) {
                readWav(ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN));
            } else if (start.startsWith("YUV4MPEG2 ")) {
                readY4m(data);
            }
        } catch (RuntimeException e) {
            metadata.clear();
        }
        if (!metadata.containsKey(MediaMetadataRetriever.METADATA_KEY_DURATION)) {
            throw new RuntimeException(FAILED);
        }
    }

    /** The chunks after "RIFF" size "WAVE": "fmt " gives the byte rate, "data" the sound. */
    private void readWav(ByteBuffer wav)
    {
        long byteRate = 0;
        for (int chunk = 12; chunk + 8 <= wav.limit(); ) {
            String id = new String(wav.array(), chunk, 4, StandardCharsets.ISO_8859_1);
            long size = Math.min(wav.getInt(chunk + 4) & 0xffffffffL, wav.limit() - chunk - 8);
            if (id.equals("fmt ")) {
                byteRate = wav.getInt(chunk + 16) & 0xffffffffL;
            } else if (id.equals("data") && byteRate > 0) {
                metadata.put(MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(size * 1000 / byteRate));
                return;
            }
            chunk += 8 + size + (size & 1);
        }
    }

    /** "YUV4MPEG2 W.. H.. F num:den ...\n", then frames of "FRAME...\n" and the Y, Cb and Cr planes. */
    private void readY4m(byte[] data)
    {
        int end = indexOf(data, 0);
        int width = 0;
        int height = 0;
        long[] rate = {0, 1};
        for (String tag : new String(data, 0, end, StandardCharsets.US_ASCII).split(" ")) {
            if (tag.startsWith("W")) {
                width = Integer.parseInt(tag.substring(1));
            } else if (tag.startsWith("H")) {
                height = Integer.parseInt(tag.substring(1));
            } else if (tag.startsWith("F")) {
                String[] parts = tag.substring(1).split(":");
                rate = new long[]{Long.parseLong(parts[0]), Long.parseLong(parts[1])};
            } else if (tag.startsWith("C") && !tag.startsWith("C420")) {
                return;
            }
        }
        int frameBytes = width * height + 2 * ((width + 1) / 2) * ((height + 1) / 2);
        long frames = 0;
        for (int frame = end + 1; frame < data.length; frame = indexOf(data, frame) + 1 + frameBytes, frames++) {
            if (frameBytes <= 0 || !new String(data, frame, 5, StandardCharsets.US_ASCII).equals("FRAME")) {
                return;
            }
        }
        metadata.put(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, String.valueOf(width));
        metadata.put(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, String.valueOf(height));
        metadata.put(MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(frames * 1000 * rate[1] / rate[0]));
    }

    /** The index of the first '\n' from start; throws past the end. */
    private static int indexOf(byte[] data, int start)
    {
        for (int i = start; ; i++) {
            if (data[i] == '\n') {
                return i;
            }
        }
    }
}
