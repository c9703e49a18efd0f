package com.teltavo.utils.encrypt;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import org.joda.time.LocalDate;

/**
 * Reversible scrambling, not encryption: passwords travel scrambled with a fixed key, and stored
 * values are scrambled with a key stream drawn from their domain, date and symbol, so that the same
 * three are needed to read them back.
 */
public class DigestUtil {
    private static final byte[] PASSWORD_KEY = "Q9#kz!7wPm@4xLr%2Hd".getBytes(StandardCharsets.US_ASCII);
    private static final int LENGTH_HEADER_BYTES = 4;

    /**
     * The password XORed with a fixed key, in Base64; null stays null.
     */
    public String scrambleString(String value) {
        if (value == null) {
            return null;
        }
        return Base64.getEncoder().encodeToString(xor(value.getBytes(StandardCharsets.UTF_8), PASSWORD_KEY));
    }

    /**
     * The reverse of {@link #scrambleString(String)}.
     *
     * @throws IllegalArgumentException when the value is not valid Base64
     */
    public String unscrambleString(String scrambled) {
        if (scrambled == null) {
            return null;
        }
        return new String(xor(Base64.getDecoder().decode(scrambled), PASSWORD_KEY), StandardCharsets.UTF_8);
    }

    /**
     * The bits of the value XORed with a key drawn from domain, date and symbol. A null value is
     * scrambled as NaN.
     */
    public long scrambleDouble(Double value, String domain, LocalDate date, String symbol) {
        double d = value == null ? Double.NaN : value;
        return Double.doubleToRawLongBits(d) ^ doubleKey(domain, date, symbol);
    }

    public Double unscrambleDouble(Long scrambled, String domain, LocalDate date, String symbol) {
        if (scrambled == null) {
            return null;
        }
        return Double.longBitsToDouble(scrambled ^ doubleKey(domain, date, symbol));
    }

    /**
     * The UTF-8 text behind a four-byte length, padded with zeros to at least minLength bytes of
     * text (so that the values of one column all have the same size whatever their length), all
     * XORed with a key stream drawn from domain, date and symbol. Longer text is never cut.
     */
    public byte[] scrambleString(String value, int minLength, String domain, LocalDate date, String symbol) {
        if (value == null) {
            return null;
        }
        byte[] text = value.getBytes(StandardCharsets.UTF_8);
        ByteBuffer plain = ByteBuffer.allocate(LENGTH_HEADER_BYTES + Math.max(minLength, text.length));
        plain.putInt(text.length).put(text);
        return xor(plain.array(), keyStream(plain.capacity(), domain, date, symbol));
    }

    public String unscrambleString(byte[] scrambled, String domain, LocalDate date, String symbol) {
        if (scrambled == null) {
            return null;
        }
        if (scrambled.length < LENGTH_HEADER_BYTES) {
            throw new IllegalArgumentException("Not a scrambled value: " + scrambled.length + " bytes");
        }
        ByteBuffer plain = ByteBuffer.wrap(xor(scrambled, keyStream(scrambled.length, domain, date, symbol)));
        int length = plain.getInt();
        if (length < 0 || length > scrambled.length - LENGTH_HEADER_BYTES) {
            throw new IllegalArgumentException("Value was not scrambled with this domain, date and symbol");
        }
        return new String(plain.array(), LENGTH_HEADER_BYTES, length, StandardCharsets.UTF_8);
    }

    private static long doubleKey(String domain, LocalDate date, String symbol) {
        return ByteBuffer.wrap(keyStream(Long.BYTES, domain, date, symbol)).getLong();
    }

    /**
     * SHA-256 of the seed and a block counter, block after block, cut to the length wanted.
     */
    private static byte[] keyStream(int length, String domain, LocalDate date, String symbol) {
        byte[] seed = (domain + '\u0000' + date + '\u0000' + symbol).getBytes(StandardCharsets.UTF_8);
        MessageDigest sha256 = sha256();
        byte[] stream = new byte[length];
        for (int block = 0, offset = 0; offset < length; block++) {
            sha256.update(seed);
            sha256.update(ByteBuffer.allocate(Integer.BYTES).putInt(block).array());
            byte[] digest = sha256.digest();
            int n = Math.min(digest.length, length - offset);
            System.arraycopy(digest, 0, stream, offset, n);
            offset += n;
        }
        return stream;
    }

    private static byte[] xor(byte[] data, byte[] key) {
        byte[] result = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            result[i] = (byte) (data[i] ^ key[i % key.length]);
        }
        return result;
    }

    private static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is not available", e);
        }
    }
}
