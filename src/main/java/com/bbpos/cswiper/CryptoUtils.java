/*
 * Static helpers convert between hex text, bytes and ASCII, and decrypt with two-key Triple DES in
 * CBC mode. desDecrypt pads ciphertext to whole 8-byte blocks before handing it to the platform
 * cipher. Most malformed input yields null or an empty array, so callers must check results.
 */
package com.bbpos.cswiper;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class CryptoUtils {
    static byte[] hexToBytes(String s) {
        if (s == null) {
            return null;
        }
        // Spaces are stripped before the length check, so "0A 1f" becomes "0A1f" and decodes to
        // {0x0A, 0x1F}; any other separator gives an invalid nibble and the whole call returns
        // null.
        s = s.replaceAll(" ", "");
        if (s.length() % 2 != 0) {
            return null;
        }
        final byte[] bytes = new byte[s.length() / 2];
        for (int i = 0; i < s.length() / 2; ++i) {
            final byte high = hexCharToNibble(s.charAt(i * 2));
            final byte low = hexCharToNibble(s.charAt(i * 2 + 1));
            if (high < 0 || low < 0) {
                return null;
            }
            // Values above 127 wrap when cast: "FF" gives 15*16+15 = 255, stored as byte -1.
            bytes[i] = (byte) (high * 16 + low);
        }
        return bytes;
    }

    /**
     * Maps one hex digit of either case to 0..15 and anything else to -1, which hexToBytes treats
     * as a rejection.
     */
    private static byte hexCharToNibble(final char c) {
        byte nibble;
        if (c >= '0' && c <= '9') {
            nibble = (byte) (c - '0');
        } else if (c >= 'a' && c <= 'f') {
            nibble = (byte) (c - 'a' + 10);
        } else if (c >= 'A' && c <= 'F') {
            nibble = (byte) (c - 'A' + 10);
        } else {
            nibble = -1;
        }
        return nibble;
    }

    static String bytesToHex(final byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        final StringBuilder sb = new StringBuilder(bytes.length);
        for (final byte b : bytes) {
            // Adding 256 forces a three-digit hex value whose leading 1 is dropped, keeping the
            // zero pad: 0x05 gives 261, "105", then "05".
            sb.append(Integer.toString((b & 0xFF) + 256, 16).substring(1));
        }
        return sb.toString().toUpperCase(Locale.ENGLISH);
    }

    static String bytesToHexRange(final byte[] bytes, final int start, final int size) {
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        if (start + size > bytes.length) {
            return null;
        }
        final byte[] range = new byte[size];
        System.arraycopy(bytes, start, range, 0, size);
        return bytesToHex(range);
    }

    static String bytesToAsciiRange(final byte[] bytes, final int start, final int size) {
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        if (start + size > bytes.length) {
            return null;
        }
        final StringBuilder sb = new StringBuilder();
        for (int i = start; i < start + size; ++i) {
            // Bytes are signed, so this drops NUL and every byte from 0x80 up; {0x41, 0x00, 0xC3,
            // 0x42} yields "AB".
            if (bytes[i] > 0) {
                sb.append((char) bytes[i]);
            }
        }
        return sb.toString();
    }

    static String hexToString(final String s) {
        if (s == null) {
            return null;
        }
        final StringBuilder sb = new StringBuilder();
        // Expects an even-length hex string with no spaces; each pair becomes one char code, so
        // "4142" gives "AB".
        for (int i = 0; i < s.length(); i += 2) {
            sb.append((char) Integer.parseInt(s.substring(i, i + 2), 16));
        }
        return sb.toString();
    }

    static byte[] desDecrypt(final byte[] key, byte[] data) {
        if (key == null || key.length == 0) {
            return new byte[0];
        }
        if (data == null || data.length == 0) {
            return new byte[0];
        }
        try {
            // NoPadding needs whole 8-byte blocks, so zeros are appended: 13 bytes get 8*2-13 = 3
            // zeros, making 16.
            if (data.length % 8 != 0) {
                final int padding = 8 * (int) Math.ceil(data.length / 8.0) - data.length;
                final byte[] padded = new byte[data.length + padding];
                System.arraycopy(data, 0, padded, 0, data.length);
                data = padded;
            }
            // Builds a 24-byte K1K2K1 key from the first 16 bytes of key, so key must hold at
            // least 16 bytes; anything beyond them is ignored.
            final byte[] tripleKey = new byte[24];
            System.arraycopy(key, 0, tripleKey, 0, 16);
            System.arraycopy(key, 0, tripleKey, 16, 8);
            // The IV is eight zero bytes, so the first block is unchained as if against zeros.
            final IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            final SecretKeySpec keySpec = new SecretKeySpec(tripleKey, "DESede");
            final Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, keySpec, iv);
            return cipher.doFinal(data);
        } catch (InvalidKeyException ex) {
            ex.printStackTrace();
        } catch (NoSuchAlgorithmException ex) {
            ex.printStackTrace();
        } catch (NoSuchPaddingException ex) {
            ex.printStackTrace();
        } catch (IllegalBlockSizeException ex) {
            ex.printStackTrace();
        } catch (BadPaddingException ex) {
            ex.printStackTrace();
        } catch (InvalidAlgorithmParameterException ex) {
            ex.printStackTrace();
        }
        // Every caught cipher failure ends here, giving the same empty result as null or empty
        // input.
        return new byte[0];
    }
}
