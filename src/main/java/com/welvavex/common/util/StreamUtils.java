package com.welvavex.common.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;

/**
 * Stream copying and Java serialization.
 */
public final class StreamUtils {

    private StreamUtils() {
    }

    /**
     * Copies in to out, chunkSize bytes at a time, until the end of in or until the canceller
     * reports cancelled (checked before each chunk). After each chunk the tracker gets the bytes
     * copied so far. Neither stream is closed.
     *
     * @param taskCanceller         may be null
     * @param streamProgressTracker may be null
     * @return the number of bytes copied
     */
    public static long copyStream(InputStream in, OutputStream out, int chunkSize,
                                  TaskCanceller taskCanceller, StreamProgressTracker streamProgressTracker)
            throws IOException {
        byte[] buffer = new byte[chunkSize];
        long total = 0;
        int count;
        while ((taskCanceller == null || !taskCanceller.isCancelled())
                && (count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
            total += count;
            if (streamProgressTracker != null) {
                streamProgressTracker.postProgress(total);
            }
        }
        out.flush();
        return total;
    }

    /**
     * @return the serialized bytes, or null (logged) when the value cannot be serialized
     */
    public static byte[] serialize(Serializable value) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(value);
        } catch (IOException e) {
            LogUtils.e("Unable to serialize " + value.getClass().getName() + ": " + e.getMessage(), e);
            return null;
        }
        return bytes.toByteArray();
    }

    /**
     * @return the object read back from serialize's bytes, or null (logged) when they cannot be
     * read
     */
    public static Serializable deserialise(byte[] bytes) {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            return (Serializable) in.readObject();
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            LogUtils.e("Unable to deserialise " + bytes.length + " byte(s): " + e.getMessage(), e);
            return null;
        }
    }
}
