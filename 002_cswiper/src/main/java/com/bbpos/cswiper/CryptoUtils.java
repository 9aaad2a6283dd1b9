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
        s = s.replaceAll(" ", "");
        if (s.length() % 2 != 0) {
            return null;
        }
        final byte[] array = new byte[s.length() / 2];
        for (int i = 0; i < s.length() / 2; ++i) {
            final char char1 = s.charAt(i * 2);
            final char char2 = s.charAt(i * 2 + 1);
            final byte hexCharToNibble = hexCharToNibble(char1);
            final byte hexCharToNibble2 = hexCharToNibble(char2);
            if (hexCharToNibble < 0 || hexCharToNibble2 < 0) {
                return null;
            }
            array[i] = (byte) (hexCharToNibble * 16 + hexCharToNibble2);
        }
        return array;
    }

    private static byte hexCharToNibble(final char c) {
        byte b = 0;
        if (c >= '0' && c <= '9') {
            b = (byte) (c - '0');
        } else if (c >= 'a' && c <= 'f') {
            b = (byte) (c - 'a' + 10);
        } else if (c >= 'A' && c <= 'F') {
            b = (byte) (c - 'A' + 10);
        } else {
            b = -1;
        }
        return b;
    }

    static String bytesToHex(final byte[] array) {
        if (array == null) {
            return null;
        }
        final StringBuilder sb = new StringBuilder(array.length);
        for (final byte b : array) {
            sb.append(Integer.toString((b & 0xFF) + 256, 16).substring(1));
        }
        return sb.toString().toUpperCase(Locale.ENGLISH);
    }

    static String bytesToHexRange(final byte[] array, final int n, final int n2) {
        if (array == null || array.length == 0) {
            return null;
        }
        if (n + n2 > array.length) {
            return null;
        }
        final byte[] array2 = new byte[n2];
        System.arraycopy(array, n, array2, 0, n2);
        return bytesToHex(array2);
    }

    static String bytesToAsciiRange(final byte[] array, final int n, final int n2) {
        if (array == null || array.length == 0) {
            return null;
        }
        if (n + n2 > array.length) {
            return null;
        }
        final StringBuilder sb = new StringBuilder();
        for (int i = n; i < n + n2; ++i) {
            if (array[i] > 0) {
                sb.append((char) array[i]);
            }
        }
        return sb.toString();
    }

    static String hexToString(final String s) {
        if (s == null) {
            return null;
        }
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i += 2) {
            sb.append((char) Integer.parseInt(s.substring(i, i + 2), 16));
        }
        return sb.toString();
    }

    static byte[] desDecrypt(final byte[] array, byte[] array2) {
        if (array == null || array.length == 0) {
            return new byte[0];
        }
        if (array2 == null || array2.length == 0) {
            return new byte[0];
        }
        try {
            if (array2.length % 8 != 0) {
                final int n = 8 * (int) Math.ceil(array2.length / 8.0) - array2.length;
                final byte[] array3 = new byte[array2.length + n];
                System.arraycopy(array2, 0, array3, 0, array2.length);
                array2 = array3;
            }
            final byte[] array4 = new byte[24];
            System.arraycopy(array, 0, array4, 0, 16);
            System.arraycopy(array, 0, array4, 16, 8);
            final IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            final SecretKeySpec key = new SecretKeySpec(array4, "DESede");
            final Cipher instance = Cipher.getInstance("DESede/CBC/NoPadding");
            instance.init(2, key, iv);
            return instance.doFinal(array2);
        } catch (InvalidKeyException ex) {
            ex.printStackTrace();
        } catch (NoSuchAlgorithmException ex2) {
            ex2.printStackTrace();
        } catch (NoSuchPaddingException ex3) {
            ex3.printStackTrace();
        } catch (IllegalBlockSizeException ex4) {
            ex4.printStackTrace();
        } catch (BadPaddingException ex5) {
            ex5.printStackTrace();
        } catch (InvalidAlgorithmParameterException ex6) {
            ex6.printStackTrace();
        }
        return new byte[0];
    }
}
