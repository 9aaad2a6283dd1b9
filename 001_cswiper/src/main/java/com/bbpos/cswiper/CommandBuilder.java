package com.bbpos.cswiper;

import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;

/**
 *
 *
 * Responsible for all command construction/encoding
 *
 *
 */
final class CommandBuilder {
    /**
     * Every builder returns this shared zero-length array for an unsupported command or unusable
     * input, so callers must check the length rather than expect an exception.
     */
    private static final byte[] EMPTY_BYTES = new byte[0];
    private static final String model  = Build.MODEL;

    /**
     * Both values are read once when the class loads and passed unchanged to every encodeFrame
     * call.
     */
    private static final int baseFactor = DeviceQuirks.getBaseFactor();
    private static final int deviceFlag = DeviceQuirks.getLenovoFlag();
    
    /**
     * Build command for getting KSN, enabling swipe or PIN entry.
     */
    static byte[] buildKsnOrSwipe(final Command cmd, final boolean bizMode, final boolean override) {
        byte[] body = EMPTY_BYTES;
        // These four commands all have code 0x90, so they are not framed. Only the last
        // encodePulses argument tells them apart, and GET_KSN and GET_KSN_BLOCKED produce
        // identical output.
        if (cmd == Command.GET_KSN || cmd == Command.GET_KSN_BLOCKED) {
            body = WaveEncoder.encodePulses(0.2, WaveEncoder.PhaseType.IN_PHASE, bizMode ? 3 : 2);
        } else if (cmd == Command.ENABLE_SWIPE) {
            body = WaveEncoder.encodePulses(0.2, WaveEncoder.PhaseType.IN_PHASE, override ? 9 : 5);
        } else if (cmd == Command.PIN_ENTRY) {
            body = WaveEncoder.encodePulses(0.2, WaveEncoder.PhaseType.IN_PHASE, override ? 8 : 7);
        } else {
            return EMPTY_BYTES;
        }

        return wrapWithTiming(cmd, body);
    }

    /**
     * Build command for enabling swipe by command, or get device info.
     */
    static byte[] buildDeviceCommand(final Command cmd, final boolean bizMode) {
        byte[] body = EMPTY_BYTES;

        if (cmd == Command.GET_DEVICE_INFO || cmd == Command.GET_BATTERY_VOLTAGE ||
                cmd == Command.GET_KSN_BY_COMMAND) {
            body = buildSimpleCommand(cmd, bizMode ? 1 : 0);
        } else if (cmd == Command.ENABLE_SWIPE_BY_COMMAND) {
            // A keyCount of 0 with null arrays is accepted because the null and size checks only
            // run when keyCount is positive. The result is the 5-byte header with a data-length
            // field of 3.
            body = buildSwipeKeysFrame(cmd, bizMode ? 1 : 0, 0, null, null);
        } else if (cmd == Command.PIN_ENTRY_BY_COMMAND) {
            body = buildSimpleCommand(cmd, bizMode ? 1 : 0);
        } else {
            return EMPTY_BYTES;
        }

        return wrapWithTiming(cmd, body);
    }

    /**
     * Build command for enabling swipe with user keys.
     */
    static byte[] buildSwipeWithKeys(final Command cmd, final boolean bizMode,
                                            String amount,
                                            int keyCount, int keyLength,
                                            String[] ksn, String[] epin) {
        byte[] body = EMPTY_BYTES;

        if (cmd == Command.ENABLE_SWIPE_WITH_WK) {
            body = buildSwipeKeysFrame(cmd, bizMode ? 1 : 0, keyCount, ksn, epin);
        } else if (cmd == Command.ENABLE_SWIPE_WITH_PIN_BY_COMMAND) {
            // The empty amount is never parsed; only ENABLE_SWIPE_WITH_PIN_AND_AMOUNT reads it.
            body = buildSwipePinFrame(cmd, bizMode ? 1 : 0, "", keyCount, keyLength, ksn, epin);
        } else if (cmd == Command.ENABLE_SWIPE_WITH_PIN_AND_AMOUNT) {
            body = buildSwipePinFrame(cmd, bizMode ? 1 : 0, amount, keyCount, keyLength, ksn, epin);
        } else {
            return EMPTY_BYTES;
        }

        return wrapWithTiming(cmd, body);
    }

    /**
     * Build command for sending PIN key location.
     */
    static byte[] buildPinKeyLocation(final Command cmd, final boolean bizMode,
                                             final CSwiperController.PINKeyLocation loc) {
        if (cmd != Command.SEND_PIN_KEY_LOCATION) {
            return EMPTY_BYTES;
        }

        // Layout is code, data length, mode, 0x00, key value. The length 3 counts the bytes after
        // the first two.
        final char[] msg = new char[5];
        msg[0] = (char) cmd.getCode();
        msg[1] = (char) 0x03; //length of data field
        msg[2] = (char) (bizMode ? 1 : 0);
        msg[3] = (char) 0x00;
        // A null loc throws NullPointerException at this switch.
        switch (loc) {
            case LOCATION_0:
                msg[4] = 0x07;
                break;
            case LOCATION_1:
                msg[4] = 0x01;
                break;
            case LOCATION_2:
                msg[4] = 0x04;
                break;
            case LOCATION_3:
                msg[4] = 0x08;
                break;
            case LOCATION_4:
                msg[4] = 0x02;
                break;
            case LOCATION_5:
                msg[4] = 0x05;
                break;
            case LOCATION_6:
                msg[4] = 0x09;
                break;
            case LOCATION_7:
                msg[4] = 0x03;
                break;
            case LOCATION_8:
                msg[4] = 0x06;
                break;
            case LOCATION_9:
                msg[4] = 0x0a;
                break;
            case LOCATION_C:
                msg[4] = 0x0b;
                break;
            case LOCATION_E:
                msg[4] = 0x0c;
                break;
        }

        return WaveEncoder.encodeFrame(msg, 4000d, false, getResponseLength(cmd), baseFactor, deviceFlag);
    }

    /**
     * Build command for APDU exchange and related data commands.
     */
    static byte[] buildApduData(final Command cmd, final boolean bizMode, final String msg, final int dataLength) {
        // msg is hex text, and dataLength must be at least its byte count (half its length).
        // Otherwise the copy in buildExchangeFrame overruns the array.
        if (msg == null || msg.length() == 0) {
            return EMPTY_BYTES;
        }
        if (cmd != Command.EXCHANGE_APDU &&
                cmd != Command.SET_ALLINPAY_MASTER_KEY &&
                cmd != Command.ENABLE_SWIPE_WITH_RANDOM_NUMBER &&
                cmd != Command.ENCRYPT_EXTERNAL_DATA) {
            return EMPTY_BYTES;
        }

        return wrapWithTiming(cmd, buildExchangeFrame(cmd, bizMode ? 1 : 0, msg, dataLength, "", ""));
    }

    /**
     * Build command for batch APDU exchange.
     */
    static byte[] buildBatchExchange(final Command cmd, final boolean bizMode, final boolean withTiming, final String cla,
                                            final String ins, String msg, final int dataLength) {
        if (cla == null || cla.length() == 0 || ins == null || ins.length() == 0 || msg == null || msg.length() == 0) {
            return EMPTY_BYTES;
        }
        if (cmd != Command.BATCH_EXCHANGE_APDU) {
            return EMPTY_BYTES;
        }

        byte[] response = buildExchangeFrame(cmd, bizMode ? 1 : 0, msg, dataLength, cla, ins);

        // Without timing, the frame carries no leading delay pulse.
        if (withTiming) {
            response = wrapWithTiming(cmd, response);
        }

        return response;
    }

    /**
     * Build command for data exchange.
     */
    static byte[] buildExchangeData(final Command cmd, final boolean bizMode,
                                           final int responseLength, String data, int dataLength) {
        if (data != null && data.length() != 0) {
            final int mode = bizMode ? 1 : 0;
            if (cmd == Command.EXCHANGE_DATA) {
                return wrapWithTiming(cmd,
                        buildDataFrame(cmd, mode, responseLength, data, dataLength));
            } else if (cmd == Command.EXCHANGE_APDU) {
                // EXCHANGE_APDU ignores responseLength and always requests 0x01.
                return wrapWithTiming(cmd,
                        buildDataFrame(cmd, mode, 0x01, data, dataLength));
            }
        }

        return EMPTY_BYTES;
    }

    /**
     * Wrap command body with timing/delay frame.
     */
    private static byte[] wrapWithTiming(final Command cmd, final byte[] body) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            // This is the default lead-in delay. The data-exchange commands shorten it to 0.05 s,
            // except on the four listed models.
            double delaySeconds = 0.2;

            if ((cmd == Command.EXCHANGE_DATA || cmd == Command.EXCHANGE_APDU ||
                    cmd == Command.BATCH_EXCHANGE_APDU)) {
                if (model.equalsIgnoreCase("MI-ONE Plus") ||
                        model.equalsIgnoreCase("ZTE-U V880") ||
                        model.equalsIgnoreCase("SCH-i569") ||
                        model.equalsIgnoreCase("ST25i")) {
                    delaySeconds = 0.2;
                } else {
                    delaySeconds = 0.05;
                }
            }

            // The multipliers are exclusive and checked in this order, so a model in several lists
            // gets only the first. For example, an exchange on an HTC phone gives 0.05 × 1.5 =
            // 0.075 s, ST25i gives 0.2 × 1.5 = 0.3 s, and any other command on a slow device gives
            // 0.2 × 6 = 1.2 s.
            if (DeviceQuirks.isHtcOrLge) {
                delaySeconds *= 1.5;
            } else if (DeviceQuirks.isTooky) {
                delaySeconds *= 4;
            } else if (DeviceQuirks.isSlowDevice) {
                delaySeconds *= 6;
            }

            baos.write(WaveEncoder.encodePulses(delaySeconds, WaveEncoder.PhaseType.IN_PHASE, 1));
            baos.write(body);
        } catch (IOException e) {
            return EMPTY_BYTES;
        }
        return baos.toByteArray();
    }

    private static int getResponseLength(final Command cmd) {
        if (cmd == Command.EXCHANGE_DATA || cmd == Command.EXCHANGE_APDU ||
                cmd == Command.BATCH_EXCHANGE_APDU) {
            return 16;
        } else {
            return 80;
        }
    }

    private static byte[] buildSimpleCommand(final Command cmd, final int mode) {
        final char[] msg = new char[4];
        msg[0] = (char) cmd.getCode();
        msg[1] = (char) 0x02; //length of data field
        msg[2] = (char) mode;
        msg[3] = (char) 0x00;

        return WaveEncoder.encodeFrame(msg, 4000d, false, getResponseLength(cmd), baseFactor, deviceFlag);
    }

    private static byte[] buildSwipeKeysFrame(final Command cmd, final int modeFlag,
                                                     int keyCount, String[] ksn, String[] epin) {
        int length;
        final boolean hasKeys = (keyCount > 0);

        if (hasKeys && (ksn == null || epin == null)) {
            return EMPTY_BYTES;
        }

        if (hasKeys && (ksn.length != keyCount || epin.length != keyCount ||
                ksn.length != epin.length)) {
            return EMPTY_BYTES;
        }

        // The header is 5 bytes (code, length, mode, 0x00, count), plus 25 per key: an index byte
        // and 24 bytes of KSN and EPIN together. For example, 2 keys give 55 bytes and a length
        // field of 53. A negative keyCount makes the size negative, and the allocation throws.
        length = 5 + keyCount * 25;
        char[] msg = new char[length];
        int offset = 0;

        // The code is always that of ENABLE_SWIPE_WITH_WK, whatever cmd is; cmd only selects the
        // response length.
        msg[offset++] = (char) Command.ENABLE_SWIPE_WITH_WK.getCode();
        msg[offset++] = (char) (length - 2);//length of data field
        msg[offset++] = (char) modeFlag;
        msg[offset++] = (char) 0x00;
        msg[offset++] = (char) keyCount;

        for (int i = 0; i < keyCount; i++) {
            msg[offset++] = (char) i;

            // A null or empty entry abandons the whole frame, unlike buildSwipePinFrame, which
            // skips it.
            if (ksn[i] == null || ksn[i].length() == 0) {
                return EMPTY_BYTES;
            }
            // Each entry is Base64 text whose decoded bytes are themselves a hex string. KSN and
            // EPIN together must yield 24 bytes: a shorter pair shifts later keys and leaves zeros
            // at the end, and a longer one overruns the array.
            byte[] ksn_b = Base64Coder.decode(ksn[i]);
            char[] ksn_char = hexToChars(new String(ksn_b));
            System.arraycopy(ksn_char, 0, msg, offset, ksn_char.length);
            offset += ksn_char.length;

            if (epin[i] == null || epin[i].length() == 0) {
                return EMPTY_BYTES;
            }
            byte[] epin_b = Base64Coder.decode(epin[i]);
            char[] epin_char = hexToChars(new String(epin_b));
            System.arraycopy(epin_char, 0, msg, offset, epin_char.length);

            offset += epin_char.length;
        }

        return WaveEncoder.encodeFrame(msg, 4000d, false, getResponseLength(cmd), baseFactor, deviceFlag);
    }

    private static byte[] buildSwipePinFrame(final Command cmd, final int modeFlag,
                                                    String amount,
                                                    int keyCount, int keyLength,
                                                    String[] ksn, String[] epin) {
        int length;
        final boolean hasKeys = (keyCount > 0);

        if (hasKeys && (ksn == null || epin == null)) {
            return EMPTY_BYTES;
        }

        if (hasKeys && (ksn.length != keyCount || epin.length != keyCount ||
                ksn.length != epin.length)) {
            return EMPTY_BYTES;
        }

        // There are 6 header bytes (code, length, mode, 0x00, keyLength, keyCount). Each key adds
        // one index byte plus keyLength + 8 bytes for KSN and EPIN, and an amount adds 4 packed
        // bytes. For example, one key of length 16 with an amount gives 6 + 25 + 4 = 35, with a
        // length field of 33.
        length = 6 + keyCount * (1 + keyLength + 8);
        if (cmd == Command.ENABLE_SWIPE_WITH_PIN_AND_AMOUNT) {
            length += 4;
        }
        char[] msg = new char[length];
        int offset = 0;

        msg[offset++] = (char) cmd.getCode();
        msg[offset++] = (char) (length - 2);//length of data field
        msg[offset++] = (char) modeFlag;
        msg[offset++] = (char) 0x00;

        if (cmd == Command.ENABLE_SWIPE_WITH_PIN_AND_AMOUNT) {
            try {
                // A null amount throws NullPointerException here, which is not caught.
                double d = Double.parseDouble(amount);
                // After the separator is removed, the pattern yields 8 digits packed two per byte.
                // For example, 12.5 becomes "000012.50", then "00001250", then FF FF 12 50. This
                // relies on '.' being the default-locale separator; otherwise parsing the
                // separator throws and EMPTY_BYTES is returned. A negative amount also returns
                // EMPTY_BYTES, and from 1,000,000 up only the first 8 of 9 digits are packed.
                DecimalFormat format = new DecimalFormat("000000.00");
                String str = format.format(d);
                str = str.replace(".", "");
                int i = 0;
                boolean isZero = true;
                // leading zero digits are encoded as 0xf
                while (i < 8) {
                    int high = Integer.parseInt(str.substring(i, i+1));
                    int low = Integer.parseInt(str.substring(i+1, i+2));

                    if (isZero && high == 0) {
                        // The 0xff is masked to 0xf in the packing below. Once a nonzero digit
                        // appears, later zeros are kept, and an amount of 0 becomes FF FF FF FF.
                        high = 0xff;
                    } else {
                        isZero = false;
                    }

                    if (isZero && low == 0) {
                        low = 0xff;
                    } else {
                        isZero = false;
                    }

                    msg[offset++] = (char) (((high << 4) & 0xf0) | (low & 0x0f));

                    i += 2;
                }
            } catch (NumberFormatException e) {
                return EMPTY_BYTES;
            }
        }

        msg[offset++] = (char) keyLength;
        msg[offset++] = (char) keyCount;

        for (int i = 0; i < keyCount; i++) {
            msg[offset++] = (char) i;

            // Entries here are plain hex, not Base64. Null or empty ones are skipped, leaving zero
            // bytes at the end of the frame.
            if (ksn[i] != null && ksn[i].length() > 0) {
                char[] ksn_char = hexToChars(ksn[i]);
                System.arraycopy(ksn_char, 0, msg, offset, ksn_char.length);
                offset += ksn_char.length;
            }
            if (epin[i] != null && epin[i].length() > 0) {
                char[] epin_char = hexToChars(epin[i]);
                System.arraycopy(epin_char, 0, msg, offset, epin_char.length);
                offset += epin_char.length;
            }
        }

        return WaveEncoder.encodeFrame(msg, 4000d, false, getResponseLength(cmd), baseFactor, deviceFlag);
    }

    private static byte[] buildExchangeFrame(final Command cmd, final int modeFlag,
                                                    final String msg, int dataLength, final String cla,
                                                    final String ins) {
        int offset = 0;
        // There are 4 header bytes plus the data. APDU adds a two-byte length. Batch adds ten: two
        // length bytes, the CLA byte, and seven INS bytes when ins has 14 digits.
        int length = dataLength + 4;

        if (cmd == Command.EXCHANGE_APDU) {
            length += 2;
        } else if (cmd == Command.BATCH_EXCHANGE_APDU) {
            length += 10;
        }

        int fieldLength = length;
        // The one-byte field holds 255 when the data exceeds 255 bytes or a two-byte length
        // follows. Otherwise it counts the bytes after the first two, so dataLength 16 gives 18.
        if (dataLength > 255 || cmd == Command.EXCHANGE_APDU || cmd == Command.BATCH_EXCHANGE_APDU) {
            fieldLength = 255;
        } else {
            fieldLength -= 2;
        }

        char[] command = new char[length];
        command[offset++] = (char) cmd.getCode();
        command[offset++] = (char) fieldLength;//length of data field
        command[offset++] = (char)modeFlag;
        command[offset++] = (char) 0x00;

        if (cmd == Command.EXCHANGE_APDU) {
            command[offset++] = (char)((dataLength >> 8) & 0xff);
            command[offset++] = (char)(dataLength & 0xff);
        } else if (cmd == Command.BATCH_EXCHANGE_APDU) {
            // The batch length counts 8 bytes beyond the message, so 20 message bytes are sent as
            // 0x00 0x1C.
            dataLength += 8;
            command[offset++] = (char)((dataLength >> 8) & 0xff);
            command[offset++] = (char)(dataLength & 0xff);

            // Each digit is parsed as decimal, so a hex letter throws NumberFormatException. A cla
            // that is not exactly two characters is sent as 0x00.
            if (cla.length() != 2) {
                command[offset++] = 0x00;
            } else {
                command[offset++] = (char) (((Integer.parseInt(cla.substring(0, 1)) << 4) & 0xf0) | (Integer.parseInt(cla.substring(1, 2)) & 0x0f));
            }

            // ins must have an even length of decimal digits; an odd length throws on the last
            // substring.
            for (int i = 0; i < ins.length(); i += 2) {
                command[offset++] = (char) (((Integer.parseInt(ins.substring(i, i+1)) << 4) & 0xF0) | (Integer.parseInt(ins.substring(i+1, i+2)) & 0x0F));
            }
        }

        if (msg != null && msg.length() > 0) {
            char[] message = hexToChars(msg);
            System.arraycopy(message, 0, command, offset, message.length);
        }

        return WaveEncoder.encodeFrame(command, 4000d, false, getResponseLength(cmd), baseFactor, deviceFlag);
    }

    private static byte[] buildDataFrame(final Command cmd, final int modeFlag,
                                                final int responseLength, String data, int dataLength) {
        int offset = 0;
        // The 8 header bytes are code, 255, mode, 0x00, the data length plus 2 in two bytes, and
        // responseLength in two bytes. For example, dataLength 10 is sent as 0x00 0x0C.
        int length = 8 + dataLength;
        char[] command = new char[length];

        command[offset++] = (char) cmd.getCode();
        command[offset++] = (char) 255;//length of data field
        command[offset++] = (char) modeFlag;
        command[offset++] = (char) 0;
        command[offset++] = (char) ((((dataLength+2) >> 8) & 0xff));
        command[offset++] = (char) (((dataLength+2) & 0xff));
        command[offset++] = (char) (((responseLength>>8) & 0xff));
        command[offset++] = (char) ((responseLength & 0xff));

        if (data != null && data.length() > 0) {
            char[] d = hexToChars(data);
            System.arraycopy(d, 0, command, offset, d.length);
        }
        return WaveEncoder.encodeFrame(command, 4000d, false, getResponseLength(cmd), baseFactor, deviceFlag);
    }

    /**
     * Convert hex string to char array.
     */
    private static char[] hexToChars(String hex) {
        // The length comes from the trimmed string, but digits are read from the untrimmed one, so
        // input must not start with whitespace. A non-hex character makes Character.digit return
        // -1 and corrupts that byte.
        int length = hex.trim().length();
        if (length % 2 != 0) length--;    // 若奇數則捨去尾位

        final char[] res = new char[length / 2];

        for (int i = 0; i < length; i += 2) {
            res[i / 2] = (char) ((Character.digit(hex.charAt(i), 16) << 4)
                    + (Character.digit(hex.charAt(i + 1), 16)));
        }
        return res;
    }

    /**
     * Codes are not unique: 0x07 is shared by two constants and 0x90 by four, so a constant cannot
     * be recovered from its code.
     */
    enum Command {
        GET_DEVICE_INFO           (0x00),
        GET_MCU_ID                (0x01),
        GET_KSN_BY_COMMAND        (0x02),
        ENABLE_SWIPE_WITH_WK      (0x07),
        GET_BATTERY_VOLTAGE       (0x09),

        ENABLE_SWIPE_BY_COMMAND             (0x07),
        ENCRYPT_EXTERNAL_DATA               (0x1a),
        EXCHANGE_APDU                       (0x1b),
        BATCH_EXCHANGE_APDU                 (0x21),
        ENABLE_SWIPE_WITH_RANDOM_NUMBER     (0x1c),
        ENABLE_SWIPE_WITH_PIN_BY_COMMAND    (0x1d),
        ENABLE_SWIPE_WITH_PIN_AND_AMOUNT    (0x1e),
        PIN_ENTRY_BY_COMMAND                (0x10),
        SET_ALLINPAY_MASTER_KEY             (0x1f),
        SEND_PIN_KEY_LOCATION               (0x20),
        EXCHANGE_DATA                       (0x22),

        GET_KSN                   (0x90),
        GET_KSN_BLOCKED           (0x90),
        ENABLE_SWIPE              (0x90),
        PIN_ENTRY                 (0x90),
        ENABLE_SWIPE_WITH_PIN     (0x80);

        private final int code;
        Command(int value) {
            code = value;
        }
        final int getCode() {
            return code;
        }
    }
}
