/*
 * Stream helpers: the MD5 of part of a stream as hex text, and a plain copy from one stream to
 * another.
 */
package com.quaveza.gcenter.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

public class ICliUtils {

    /**
     * @param length bytes to digest from offset, -1 to the end
     * @return lowercase hex MD5, "" when reading fails; the stream is closed
     */
    public static String streamMD5(InputStream in, long offset, long length) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // A skip shorter than offset, as at end of stream, gives "" rather than a digest of
            // the wrong bytes.
            if (in.skip(offset) != offset) {
                return "";
            }
            byte[] buffer = new byte[8192];
            long left = length < 0 ? Long.MAX_VALUE : length;
            int read;
            // Each read asks for at most the bytes still wanted, so with length 100 it stops after
            // 100 even if more follow.
            while (left > 0 && (read = in.read(buffer, 0, (int) Math.min(buffer.length, left))) != -1) {
                digest.update(buffer, 0, read);
                left -= read;
            }
            // BigInteger drops leading zero bytes; %032x pads back to 32 digits, so a digest
            // starting 0x0a prints as 0a, not a.
            return String.format("%032x", new BigInteger(1, digest.digest()));
        } catch (Exception e) {
            return "";
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Copies to end of stream and closes neither stream; the caller owns both.
     */
    public static void CopyIToO(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }
}
