/*
 * Builds the encoded byte output for each reader command. A public builder checks the command and
 * its input strings and returns an empty array for an unsupported command or for missing input.
 * Otherwise it lays out a char frame and passes it to WaveEncoder.encodeFrame. Most frames start
 * with the command code, a data-field length byte, a mode flag and a zero byte, followed by the
 * command's fields. Most builders then put a WaveEncoder.encodePulses lead-in ahead of the frame.
 * There are two families of builders: one uses getResponseLength, baseFactor and deviceFlag, the
 * other uses headGuard, defaultFactor and modelMode, and both read DeviceQuirks once at class
 * load.
 */
package com.bbpos.cswiper;

import android.os.Build;

import biz.source_code.base64Coder.Base64Coder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 *
 *
 * Responsible for all command construction/encoding
 *
 *
 */
final class CommandBuilder {
    /**
     * Shared zero-length result of the first builder family, returned instead of throwing when a
     * command or its input is rejected.
     */
    private static final byte[] EMPTY_BYTES = new byte[0];
    /**
     * Read once at class load; wrapWithTiming compares it case-insensitively against a fixed list
     * of model names.
     */
    private static final String model  = Build.MODEL;

    /**
     * Both quirk values are read once at class load and passed as the last two arguments of every
     * encodeFrame call in the first builder family.
     */
    private static final int baseFactor = DeviceQuirks.getBaseFactor();
    private static final int deviceFlag = DeviceQuirks.getLenovoFlag();
    
    /**
     * Build command for getting KSN, enabling swipe or PIN entry.
     */
    static byte[] buildKsnOrSwipe(final Command cmd, final boolean bizMode, final boolean override) {
        byte[] body = EMPTY_BYTES;
        // These commands send no frame at all, only a pulse train, so the pulse count identifies
        // the command: GET_KSN gives 2 or 3, ENABLE_SWIPE 5 or 9, PIN_ENTRY 7 or 8. The enum gives
        // all of these the code 0x90.
        if (cmd == Command.GET_KSN || cmd == Command.GET_KSN_BLOCKED) {
            body = WaveEncoder.encodePulses(0.2, WaveEncoder.PhaseType.IN_PHASE, bizMode ? 3 : 2);
        } else if (cmd == Command.ENABLE_SWIPE) {
            body = WaveEncoder.encodePulses(0.2, WaveEncoder.PhaseType.IN_PHASE, override ? 9 : 5);
        } else if (cmd == Command.PIN_ENTRY) {
            body = WaveEncoder.encodePulses(0.2, WaveEncoder.PhaseType.IN_PHASE, override ? 8 : 7);
        } else {
            // An unsupported command returns before wrapWithTiming, so the caller gets no lead-in
            // either.
            return EMPTY_BYTES;
        }

        return wrapWithTiming(cmd, body);
    }

    /**
     * Build command for enabling swipe by command, or get device info.
     */
    static byte[] buildDeviceCommand(final Command cmd, final boolean bizMode) {
        byte[] body = EMPTY_BYTES;

        // Each of these commands is a four-byte frame: code, length 2, mode flag and a zero byte.
        if (cmd == Command.GET_DEVICE_INFO || cmd == Command.GET_BATTERY_VOLTAGE ||
                cmd == Command.GET_KSN_BY_COMMAND) {
            body = buildSimpleCommand(cmd, bizMode ? 1 : 0);
        } else if (cmd == Command.ENABLE_SWIPE_BY_COMMAND) {
            // A key count of 0 lets the null key arrays through buildSwipeKeysFrame and produces a
            // five-byte frame that carries a key count of zero.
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
            // amount and keyLength are not used on this path. The ksn and epin entries must be
            // Base64 text, which buildSwipeKeysFrame decodes.
            body = buildSwipeKeysFrame(cmd, bizMode ? 1 : 0, keyCount, ksn, epin);
        } else if (cmd == Command.ENABLE_SWIPE_WITH_PIN_BY_COMMAND) {
            // The amount is passed as an empty string because buildSwipePinFrame parses the amount
            // only for ENABLE_SWIPE_WITH_PIN_AND_AMOUNT.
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

        // The frame is five bytes: code, data length 3 (the three bytes after the length byte),
        // mode flag, a zero byte and the key code.
        final char[] msg = new char[5];
        msg[0] = (char) cmd.getCode();
        msg[1] = (char) 0x03; //length of data field
        msg[2] = (char) (bizMode ? 1 : 0);
        msg[3] = (char) 0x00;
        // Each keypad location maps to a fixed device key code. A location that is not listed
        // leaves msg[4] at 0, and a null loc throws NullPointerException when the switch evaluates
        // it.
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

        // Unlike the other builders in this family, this one adds no lead-in, so the frame comes
        // back bare. Its response length argument is 80.
        return WaveEncoder.encodeFrame(msg, baseRate, false, getResponseLength(cmd), baseFactor, deviceFlag);
    }

    /**
     * Build command for APDU exchange and related data commands.
     */
    static byte[] buildApduData(final Command cmd, final boolean bizMode, final String msg, final int dataLength) {
        // An empty or null payload is rejected before the command is checked.
        if (msg == null || msg.length() == 0) {
            return EMPTY_BYTES;
        }
        if (cmd != Command.EXCHANGE_APDU &&
                cmd != Command.SET_ALLINPAY_MASTER_KEY &&
                cmd != Command.ENABLE_SWIPE_WITH_RANDOM_NUMBER &&
                cmd != Command.ENCRYPT_EXTERNAL_DATA) {
            return EMPTY_BYTES;
        }

        // cla and ins are passed as empty strings because buildExchangeFrame reads them only for
        // BATCH_EXCHANGE_APDU.
        return wrapWithTiming(cmd, buildExchangeFrame(cmd, bizMode ? 1 : 0, msg, dataLength, "", ""));
    }

    /**
     * Build command for batch APDU exchange.
     */
    static byte[] buildBatchExchange(final Command cmd, final boolean bizMode, final boolean withTiming, final String cla,
                                            final String ins, String msg, final int dataLength) {
        // All three strings must be present, because buildExchangeFrame packs cla and ins into the
        // batch header.
        if (cla == null || cla.length() == 0 || ins == null || ins.length() == 0 || msg == null || msg.length() == 0) {
            return EMPTY_BYTES;
        }
        if (cmd != Command.BATCH_EXCHANGE_APDU) {
            return EMPTY_BYTES;
        }

        byte[] response = buildExchangeFrame(cmd, bizMode ? 1 : 0, msg, dataLength, cla, ins);

        // When withTiming is false the caller receives the bare encoded frame with no lead-in.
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
            // The caller's responseLength goes into the frame header only for EXCHANGE_DATA.
            if (cmd == Command.EXCHANGE_DATA) {
                return wrapWithTiming(cmd,
                        buildDataFrame(cmd, mode, responseLength, data, dataLength));
            } else if (cmd == Command.EXCHANGE_APDU) {
                // The EXCHANGE_APDU path ignores the caller's responseLength and writes 0x0001 in
                // that header slot.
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
            // Base lead-in length is 0.2 s. The three exchange commands shorten it to 0.05 s
            // unless Build.MODEL is one of the four names listed below.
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

            // Only the first matching quirk applies. For example, an EXCHANGE_DATA frame on an HTC
            // or LGE device gives 0.05 × 1.5 = 0.075 s, and a non-exchange command on a slow
            // device gives 0.2 × 6 = 1.2 s.
            if (DeviceQuirks.isHtcOrLge) {
                delaySeconds *= 1.5;
            } else if (DeviceQuirks.isTooky) {
                delaySeconds *= 4;
            } else if (DeviceQuirks.isSlowDevice) {
                delaySeconds *= 6;
            }

            // The lead-in is written first and the command body second, so the lead-in comes
            // before the frame in the output.
            baos.write(WaveEncoder.encodePulses(delaySeconds, WaveEncoder.PhaseType.IN_PHASE, 1));
            baos.write(body);
        } catch (IOException e) {
            return EMPTY_BYTES;
        }
        return baos.toByteArray();
    }

    /**
     * Gives the fourth encodeFrame argument for the first family: 16 for the three exchange
     * commands and 80 for all others.
     */
    private static int getResponseLength(final Command cmd) {
        if (cmd == Command.EXCHANGE_DATA || cmd == Command.EXCHANGE_APDU ||
                cmd == Command.BATCH_EXCHANGE_APDU) {
            return 16;
        } else {
            return 80;
        }
    }

    private static byte[] buildSimpleCommand(final Command cmd, final int mode) {
        // The data length byte counts the bytes after the code and length bytes, which here are
        // the mode flag and the zero byte.
        final char[] msg = new char[4];
        msg[0] = (char) cmd.getCode();
        msg[1] = (char) 0x02; //length of data field
        msg[2] = (char) mode;
        msg[3] = (char) 0x00;

        return WaveEncoder.encodeFrame(msg, baseRate, false, getResponseLength(cmd), baseFactor, deviceFlag);
    }

    private static byte[] buildSwipeKeysFrame(final Command cmd, final int modeFlag,
                                                     int keyCount, String[] ksn, String[] epin) {
        int length;
        final boolean hasKeys = (keyCount > 0);

        // When keys are present, both arrays must be non-null and both must hold exactly keyCount
        // entries. Otherwise the result is empty.
        if (hasKeys && (ksn == null || epin == null)) {
            return EMPTY_BYTES;
        }

        if (hasKeys && (ksn.length != keyCount || epin.length != keyCount ||
                ksn.length != epin.length)) {
            return EMPTY_BYTES;
        }

        // The header is five bytes (code, length, mode, zero, key count), and each key takes 25
        // bytes: a one-byte index plus the decoded ksn and epin. For example, keyCount 2 gives 55
        // bytes and a length field of 53.
        length = 5 + keyCount * 25;
        char[] msg = new char[length];
        int offset = 0;

        // The code is taken from ENABLE_SWIPE_WITH_WK whatever cmd is. ENABLE_SWIPE_BY_COMMAND has
        // the same code, 0x07.
        msg[offset++] = (char) Command.ENABLE_SWIPE_WITH_WK.getCode();
        msg[offset++] = (char) (length - 2);//length of data field
        msg[offset++] = (char) modeFlag;
        msg[offset++] = (char) 0x00;
        msg[offset++] = (char) keyCount;

        for (int i = 0; i < keyCount; i++) {
            msg[offset++] = (char) i;

            // A single empty ksn or epin entry discards the whole frame, unlike
            // buildSwipePinFrame, which skips it.
            if (ksn[i] == null || ksn[i].length() == 0) {
                return EMPTY_BYTES;
            }
            // Each entry is Base64 text whose decoded bytes are read as a String, using the
            // platform default charset, and then hex-parsed into frame bytes.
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

        return WaveEncoder.encodeFrame(msg, baseRate, false, getResponseLength(cmd), baseFactor, deviceFlag);
    }

    private static byte[] buildSwipePinFrame(final Command cmd, final int modeFlag,
                                                    String amount,
                                                    int keyCount, int keyLength,
                                                    String[] ksn, String[] epin) {
        int length;
        final boolean hasKeys = (keyCount > 0);

        // Same array checks as buildSwipeKeysFrame.
        if (hasKeys && (ksn == null || epin == null)) {
            return EMPTY_BYTES;
        }

        if (hasKeys && (ksn.length != keyCount || epin.length != keyCount ||
                ksn.length != epin.length)) {
            return EMPTY_BYTES;
        }

        // The six fixed bytes are code, length, mode, zero, keyLength and keyCount, and each key
        // takes an index byte, keyLength bytes and 8 more. For example, one key of length 16 gives
        // 6 + 25 = 31, plus 4 amount bytes makes 35, with a length field of 33.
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
                double d = Double.parseDouble(amount);
                // After the separator is removed, the pattern yields 8 digits packed two per byte.
                // For example, 12.5 becomes "000012.50", then "00001250", then FF FF 12 50.
                // Locale.US fixes '.' as the separator. A negative amount, or one from 1,000,000
                // up that needs more than 8 digits, returns EMPTY_BYTES.
                DecimalFormat format = new DecimalFormat("000000.00", DecimalFormatSymbols.getInstance(Locale.US));
                String str = format.format(d);
                str = str.replace(".", "");
                if (str.length() != 8) {
                    return EMPTY_BYTES;
                }
                int i = 0;
                boolean isZero = true;
                // leading zero digits are encoded as 0xf
                while (i < 8) {
                    // Each digit pair becomes one byte: the first digit goes in the high nibble
                    // and the second in the low nibble.
                    int high = Integer.parseInt(str.substring(i, i+1));
                    int low = Integer.parseInt(str.substring(i+1, i+2));

                    // isZero stays true only until the first nonzero digit. Zeros after that are
                    // kept as 0, so 0.05 gives "00000005" and then FF FF FF F5.
                    if (isZero && high == 0) {
                        high = 0xff;
                    } else {
                        isZero = false;
                    }

                    if (isZero && low == 0) {
                        low = 0xff;
                    } else {
                        isZero = false;
                    }

                    // A replaced digit of 0xff becomes nibble F through the 0xf0 and 0x0f masks.
                    msg[offset++] = (char) (((high << 4) & 0xf0) | (low & 0x0f));

                    i += 2;
                }
            } catch (NumberFormatException e) {
                return EMPTY_BYTES;
            }
        }

        // Both bytes come after the amount, if there is one, and before the key entries.
        msg[offset++] = (char) keyLength;
        msg[offset++] = (char) keyCount;

        for (int i = 0; i < keyCount; i++) {
            msg[offset++] = (char) i;

            // Unlike buildSwipeKeysFrame, entries here are plain hex with no Base64 step. A null
            // or empty entry is skipped without advancing offset, so later entries move up and the
            // unused bytes stay zero at the end.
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

        return WaveEncoder.encodeFrame(msg, baseRate, false, getResponseLength(cmd), baseFactor, deviceFlag);
    }

    private static byte[] buildExchangeFrame(final Command cmd, final int modeFlag,
                                                    final String msg, int dataLength, final String cla,
                                                    final String ins) {
        int offset = 0;
        // The four header bytes plus the data. EXCHANGE_APDU adds a two-byte data length, and
        // BATCH_EXCHANGE_APDU adds ten bytes: two for length, one for cla and seven for ins.
        int length = dataLength + 4;

        if (cmd == Command.EXCHANGE_APDU) {
            length += 2;
        } else if (cmd == Command.BATCH_EXCHANGE_APDU) {
            length += 10;
        }

        int fieldLength = length;
        // The length byte is 255 for the two APDU commands or when the data exceeds 255 bytes;
        // otherwise it is length minus 2. For example, ENCRYPT_EXTERNAL_DATA with 16 data bytes
        // has length 20 and a field of 18.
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
            // The data length is written big-endian over two bytes. For example, 300 becomes 01
            // 2C.
            command[offset++] = (char)((dataLength >> 8) & 0xff);
            command[offset++] = (char)(dataLength & 0xff);
        } else if (cmd == Command.BATCH_EXCHANGE_APDU) {
            // For the batch command the count also includes the 8 cla and ins bytes that follow
            // it.
            dataLength += 8;
            command[offset++] = (char)((dataLength >> 8) & 0xff);
            command[offset++] = (char)(dataLength & 0xff);

            // Each digit is parsed as hex. A cla that is not exactly two characters is sent as
            // 0x00.
            if (cla.length() != 2) {
                command[offset++] = 0x00;
            } else {
                command[offset++] = (char) (((Integer.parseInt(cla.substring(0, 1), 16) << 4) & 0xf0) | (Integer.parseInt(cla.substring(1, 2), 16) & 0x0f));
            }

            // ins must have an even length of hex digits; an odd length throws on the last
            // substring.
            for (int i = 0; i < ins.length(); i += 2) {
                command[offset++] = (char) (((Integer.parseInt(ins.substring(i, i+1), 16) << 4) & 0xF0) | (Integer.parseInt(ins.substring(i+1, i+2), 16) & 0x0F));
            }
        }

        // The frame was sized from the caller's dataLength, not from msg, so msg is expected to
        // decode to that many bytes.
        if (msg != null && msg.length() > 0) {
            char[] message = hexToChars(msg);
            System.arraycopy(message, 0, command, offset, message.length);
        }

        return WaveEncoder.encodeFrame(command, baseRate, false, getResponseLength(cmd), baseFactor, deviceFlag);
    }

    private static byte[] buildDataFrame(final Command cmd, final int modeFlag,
                                                final int responseLength, String data, int dataLength) {
        int offset = 0;
        // The header is eight bytes: code, 255, mode, zero, two bytes for dataLength+2 and two
        // bytes for responseLength, all big-endian.
        int length = 8 + dataLength;
        char[] command = new char[length];

        command[offset++] = (char) cmd.getCode();
        command[offset++] = (char) 255;//length of data field
        command[offset++] = (char) modeFlag;
        command[offset++] = (char) 0;
        // The written length is two more than the data itself. For example, dataLength 300 is sent
        // as 302 = 01 2E.
        command[offset++] = (char) ((((dataLength+2) >> 8) & 0xff));
        command[offset++] = (char) (((dataLength+2) & 0xff));
        command[offset++] = (char) (((responseLength>>8) & 0xff));
        command[offset++] = (char) ((responseLength & 0xff));

        if (data != null && data.length() > 0) {
            char[] d = hexToChars(data);
            System.arraycopy(d, 0, command, offset, d.length);
        }
        return WaveEncoder.encodeFrame(command, baseRate, false, getResponseLength(cmd), baseFactor, deviceFlag);
    }

    /**
     * Convert hex string to char array.
     */
    private static char[] hexToChars(String hex) {
        // Each pair of hex digits becomes one char holding a byte value. For example, "1A2B"
        // becomes {0x1A, 0x2B}.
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
     * Codes are not unique. ENABLE_SWIPE_WITH_WK and ENABLE_SWIPE_BY_COMMAND share 0x07, and the
     * four 0x90 commands are sent as pulse trains, so their pulse count rather than the code tells
     * them apart.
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
        SET_KEY                             (0x23),

        GET_KSN                   (0x90),
        GET_KSN_BLOCKED           (0x90),
        ENABLE_SWIPE              (0x90),
        PIN_ENTRY                 (0x90),
        ENABLE_SWIPE_WITH_PIN     (0x80);

        /**
         * Value written as the first frame byte by the builders.
         */
        private final int code;
        Command(int value) {
            code = value;
        }
        final int getCode() {
            return code;
        }
    }

	/**
	 * The second family passes baseRate, headGuard, defaultFactor and modelMode to encodeFrame,
	 * where the first family passes baseRate, getResponseLength, baseFactor and deviceFlag.
	 */
	private static final int baseRate = 4000;
	private static final byte[] emptyBytes = new byte[0];
	private static final int headGuard = 16;
	private static final int defaultFactor = DeviceQuirks.getDefaultValue();
	private static final int modelMode = DeviceQuirks.getModelMode();
	/**
	 * Built lazily by getPinLocationMap. The field is not synchronized, so concurrent first calls
	 * may each build an identical map.
	 */
	private static int[] pinLocationMap;


	/**
	 * Maps each PINKeyLocation ordinal to a case number 1 to 12 for the switch in
	 * buildPinKeyLocationCommand. If a constant is missing from the enum at run time,
	 * NoSuchFieldError is thrown; the catch skips it, its slot stays 0, and the switch's default
	 * branch handles it.
	 */
	private static int[] getPinLocationMap() {
		int[] map = pinLocationMap;
		if (map != null) return map;
		map = new int[CSwiperController.PINKeyLocation.values().length];
		try { map[CSwiperController.PINKeyLocation.LOCATION_0.ordinal()] = 11; } catch (NoSuchFieldError e) { }
		try { map[CSwiperController.PINKeyLocation.LOCATION_1.ordinal()] = 1; } catch (NoSuchFieldError e) { }
		try { map[CSwiperController.PINKeyLocation.LOCATION_2.ordinal()] = 2; } catch (NoSuchFieldError e) { }
		try { map[CSwiperController.PINKeyLocation.LOCATION_3.ordinal()] = 3; } catch (NoSuchFieldError e) { }
		try { map[CSwiperController.PINKeyLocation.LOCATION_4.ordinal()] = 4; } catch (NoSuchFieldError e) { }
		try { map[CSwiperController.PINKeyLocation.LOCATION_5.ordinal()] = 5; } catch (NoSuchFieldError e) { }
		try { map[CSwiperController.PINKeyLocation.LOCATION_6.ordinal()] = 6; } catch (NoSuchFieldError e) { }
		try { map[CSwiperController.PINKeyLocation.LOCATION_7.ordinal()] = 7; } catch (NoSuchFieldError e) { }
		try { map[CSwiperController.PINKeyLocation.LOCATION_8.ordinal()] = 8; } catch (NoSuchFieldError e) { }
		try { map[CSwiperController.PINKeyLocation.LOCATION_9.ordinal()] = 9; } catch (NoSuchFieldError e) { }
		try { map[CSwiperController.PINKeyLocation.LOCATION_C.ordinal()] = 10; } catch (NoSuchFieldError e) { }
		try { map[CSwiperController.PINKeyLocation.LOCATION_E.ordinal()] = 12; } catch (NoSuchFieldError e) { }
		pinLocationMap = map;
		return map;
	}

	/**
	 * Encodes the same pulse counts as buildKsnOrSwipe, but GET_KSN_BLOCKED is not accepted here,
	 * and the lead-in comes from frameCommand.
	 */
	static byte[] buildSimpleCommand(Command command, boolean emvSupport) {
		WaveEncoder.PhaseType phase = WaveEncoder.PhaseType.IN_PHASE;
		byte[] payload;

		if (command == Command.GET_KSN) {
			payload = WaveEncoder.encodePulses(0.2, phase, emvSupport ? 3 : 2);
		} else if (command == Command.ENABLE_SWIPE) {
			payload = WaveEncoder.encodePulses(0.2, phase, emvSupport ? 9 : 5);
		} else if (command == Command.PIN_ENTRY) {
			payload = WaveEncoder.encodePulses(0.2, phase, emvSupport ? 8 : 7);
		} else {
			return emptyBytes;
		}

		return frameCommand(command, payload);
	}

	/**
	 * Same frames as buildDeviceCommand, except that PIN_ENTRY_BY_COMMAND is rejected here;
	 * buildPinEntryCommand handles it.
	 */
	static byte[] buildNoArgCommand(Command command, boolean emvSupport) {
		int emvFlag = emvSupport ? 1 : 0;
		byte[] payload;
		if (command == Command.GET_DEVICE_INFO
				|| command == Command.GET_BATTERY_VOLTAGE
				|| command == Command.GET_KSN_BY_COMMAND) {
			payload = WaveEncoder.encodeFrame(new char[]{(char) command.getCode(), 2, (char) emvFlag, 0}, baseRate, false, headGuard, defaultFactor, modelMode);
		} else if (command == Command.ENABLE_SWIPE_BY_COMMAND) {
			payload = buildWkPayload(emvFlag, 0, null, null);
		} else {
			return emptyBytes;
		}
		return frameCommand(command, payload);
	}

	static byte[] buildWkCommand(Command command, boolean emvSupport, String amountTrans, int terminalId, int pinMinLength, String[] wkArrayIndex, String[] wkArrayValue) {
		int emvFlag = emvSupport ? 1 : 0;
		byte[] payload;
		if (command == Command.ENABLE_SWIPE_WITH_WK) {
			// terminalId is passed as the key count, and pinMinLength as the per-key length in the
			// branch below.
			payload = buildWkPayload(emvFlag, terminalId, wkArrayIndex, wkArrayValue);
		} else if (command == Command.ENABLE_SWIPE_WITH_PIN_BY_COMMAND) {
			// The amount is only parsed for ENABLE_SWIPE_WITH_PIN_AND_AMOUNT, so this empty string
			// is never read.
			payload = buildWkAmountPayload(command, emvFlag, "", terminalId, pinMinLength, wkArrayIndex, wkArrayValue);
		} else if (command == Command.ENABLE_SWIPE_WITH_PIN_AND_AMOUNT) {
			payload = buildWkAmountPayload(command, emvFlag, amountTrans, terminalId, pinMinLength, wkArrayIndex, wkArrayValue);
		} else {
			return emptyBytes;
		}
		return frameCommand(command, payload);
	}

	static byte[] buildPinKeyLocationCommand(Command command, boolean enableSound, CSwiperController.PINKeyLocation pinKeyLocation) {
		if (command == Command.SEND_PIN_KEY_LOCATION) {
			// Five bytes: code, length 3, sound flag, zero, and a key code filled in by the
			// switch.
			char[] cmd = new char[] {(char) command.getCode(), 3, (char) (enableSound ? 1 : 0), 0, 0};
			// device code for each key location
			switch (getPinLocationMap()[pinKeyLocation.ordinal()]) {
				// The case number is turned into the device key code. For example, LOCATION_0 maps
				// to 11 and then to 7, which is the same 0x07 as in buildPinKeyLocation.
				case 1: cmd[4] = 1; break;
				case 2: cmd[4] = 4; break;
				case 3: cmd[4] = 8; break;
				case 4: cmd[4] = 2; break;
				case 5: cmd[4] = 5; break;
				case 6: cmd[4] = 9; break;
				case 7: cmd[4] = 3; break;
				case 8: cmd[4] = 6; break;
				case 9: cmd[4] = 10; break;
				case 10: cmd[4] = 11; break;
				case 11: cmd[4] = 7; break;
				case 12: cmd[4] = 12; break;
				default: break;
			}
			// No frameCommand lead-in is added. A null pinKeyLocation throws NullPointerException
			// at ordinal().
			return WaveEncoder.encodeFrame(cmd, baseRate, false, headGuard, defaultFactor, modelMode);
		}
		return emptyBytes;
	}

	static byte[] buildApduCommand(Command command, boolean emvSupport, String apduString, int apduStringByteLen) {
		// Also accepts SET_KEY, which buildApduData rejects.
		if (apduString != null && apduString.length() != 0 && (command == Command.EXCHANGE_APDU
				|| command == Command.SET_KEY
				|| command == Command.SET_ALLINPAY_MASTER_KEY
				|| command == Command.ENABLE_SWIPE_WITH_RANDOM_NUMBER
				|| command == Command.ENCRYPT_EXTERNAL_DATA)) {
			byte[] payload = buildApduPayload(command, emvSupport ? 1 : 0, apduString, apduStringByteLen, "", "");
			return frameCommand(command, payload);
		}
		return emptyBytes;
	}

	static byte[] buildBatchApduCommand(Command command, boolean emvSupport, boolean includeAudioFrame, String startTimeMMDDhhmmss, String endTimeMMDDhhmmss, String apduString, int apduStringByteLen) {
		if (startTimeMMDDhhmmss != null
				&& startTimeMMDDhhmmss.length() != 0
				&& endTimeMMDDhhmmss != null
				&& endTimeMMDDhhmmss.length() != 0
				&& apduString != null
				&& apduString.length() != 0) {
			// The two time strings fill the slots that buildExchangeFrame uses for cla and ins.
			// buildApduPayload parses them as decimal digits.
			if (command == Command.BATCH_EXCHANGE_APDU) {
				byte[] payload = buildApduPayload(command, emvSupport ? 1 : 0, apduString, apduStringByteLen, startTimeMMDDhhmmss, endTimeMMDDhhmmss);
				// includeAudioFrame false returns the encoded frame with no lead-in.
				return includeAudioFrame ? frameCommand(command, payload) : payload;
			}
			return emptyBytes;
		}
		return emptyBytes;
	}

	static byte[] buildExchangeDataCommand(Command command, boolean emvSupport, int serialNumber, String hexString, int hexStringLength) {
		if (hexString != null && hexString.length() != 0) {
			int emvFlag = emvSupport ? 1 : 0;
			if (command == Command.EXCHANGE_DATA) {
				// serialNumber takes the header slot that buildDataFrame uses for the response
				// length. For example, hexStringLength 16 gives a 24-char frame whose length bytes
				// are 00 12.
				char[] cmd = new char[hexStringLength + 8];
				cmd[0] = (char) command.getCode();
				cmd[1] = 0xFF;
				cmd[2] = (char) emvFlag;
				cmd[3] = 0;
				hexStringLength += 2;
				cmd[4] = (char) ((hexStringLength >> 8) & 0xFF);
				cmd[5] = (char) (hexStringLength & 0xFF);
				cmd[6] = (char) ((serialNumber >> 8) & 0xFF);
				cmd[7] = (char) (serialNumber & 0xFF);
				if (hexString != null && hexString.length() > 0) {
					char[] hexChars = hexToBytes(hexString);
					System.arraycopy(hexChars, 0, cmd, 8, hexChars.length);
				}
				byte[] payload = WaveEncoder.encodeFrame(cmd, baseRate, false, headGuard, defaultFactor, modelMode);
				return frameCommand(command, payload);
			}
			return emptyBytes;
		}
		return emptyBytes;
	}

	static byte[] buildPinEntryCommand(Command command, boolean encryptPIN, CSwiperController.PINMode pinMode) {
		byte encryptFlag = encryptPIN ? (byte) 1 : 0;
		if (command == Command.PIN_ENTRY_BY_COMMAND) {
			byte[] payload;
			// Without a PIN mode, the frame is four bytes with length 2. With a PIN mode, the
			// mode's ordinal is appended and the length becomes 3.
			if (pinMode == null) {
				payload = WaveEncoder.encodeFrame(new char[]{(char) command.getCode(), 2, (char) encryptFlag, 0}, baseRate, false, headGuard, defaultFactor, modelMode);
			} else {
				payload = WaveEncoder.encodeFrame(new char[]{(char) command.getCode(), 3, (char) encryptFlag, 0, (char) pinMode.ordinal()}, baseRate, false, headGuard, defaultFactor, modelMode);
			}
			return frameCommand(command, payload);
		}
		return emptyBytes;
	}

	private static byte[] frameCommand(Command command, byte[] payload) {
		// On the ZTE N881E quirk the payload is returned with no lead-in at all.
		if (DeviceQuirks.isZteN881E) return payload;
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		try {
			double seconds = 0.2;
			// Exchange commands shorten the lead-in to 0.05 s only when the device is neither a
			// legacy audio device nor a low-rate device.
			if (command == Command.EXCHANGE_DATA
					|| command == Command.EXCHANGE_APDU
					|| command == Command.BATCH_EXCHANGE_APDU) {
				if (!DeviceQuirks.legacyAudioDevice && !DeviceQuirks.lowRateDevice) {
					seconds = 0.05;
				}
			}
			// Unlike wrapWithTiming, both multipliers can apply together. A low-rate exchange
			// stays at 0.2 s and becomes 0.3 s, and on a device with both flags it is 0.2 × 1.5 ×
			// 2.5 = 0.75 s.
			if (DeviceQuirks.lowRateDevice) seconds *= 1.5;
			if (DeviceQuirks.htcS720tDevice) seconds *= 2.5;
			stream.write(WaveEncoder.encodePulses(seconds, WaveEncoder.PhaseType.IN_PHASE, 1));
			stream.write(payload);
		} catch (IOException e) {
			return emptyBytes;
		}
		return stream.toByteArray();
	}

	private static byte[] buildWkPayload(int emvFlag, int keyCount, String[] keyIndexes, String[] keyValues) {
		// With keyCount ≤ 0, the arrays are not checked and may be null, because the loop does not
		// run. Otherwise both arrays must be non-null with exactly keyCount entries.
		if (keyCount <= 0 || (keyIndexes != null && keyValues != null && keyIndexes.length == keyCount && keyValues.length == keyCount)) {
			int pos = 0;
			// Five header bytes plus 25 bytes per key. Entries are plain hex, and a null or empty
			// entry is skipped without advancing pos, so the unused bytes stay zero at the end.
			char[] cmd = new char[5 + keyCount * 25];
			cmd[pos++] = (char) Command.ENABLE_SWIPE_WITH_WK.getCode();
			cmd[pos++] = (char) (cmd.length - 2);
			cmd[pos++] = (char) emvFlag;
			cmd[pos++] = 0;
			cmd[pos++] = (char) keyCount;
			for (int key = 0; key < keyCount; key++) {
				cmd[pos++] = (char) key;
				if (keyIndexes[key] != null && keyIndexes[key].length() > 0) {
					char[] indexBytes = hexToBytes(keyIndexes[key]);
					System.arraycopy(indexBytes, 0, cmd, pos, indexBytes.length);
					pos += indexBytes.length;
				}
				if (keyValues[key] != null && keyValues[key].length() > 0) {
					char[] valueBytes = hexToBytes(keyValues[key]);
					System.arraycopy(valueBytes, 0, cmd, pos, valueBytes.length);
					pos += valueBytes.length;
				}
			}
			return WaveEncoder.encodeFrame(cmd, baseRate, false, headGuard, defaultFactor, modelMode);
		}
		return emptyBytes;
	}

	private static byte[] buildWkAmountPayload(Command command, int emvFlag, String amount, int keyCount, int keyLength, String[] keyIndexes, String[] keyValues) {
		// Same array rule as buildWkPayload.
		if (keyCount <= 0 || (keyIndexes != null && keyValues != null && keyIndexes.length == keyCount && keyValues.length == keyCount)) {
			int pos = 0;
			// Each key takes an index byte, keyLength bytes and 8 more. The 6 fixed bytes are
			// code, length, emvFlag, zero, keyLength and keyCount.
			int length = (keyCount * (keyLength + 9)) + 6;
			if (command == Command.ENABLE_SWIPE_WITH_PIN_AND_AMOUNT) {
				length += 4;
			}
			char[] cmd = new char[length];
			cmd[pos++] = (char) command.getCode();
			cmd[pos++] = (char) (cmd.length - 2);
			cmd[pos++] = (char) emvFlag;
			cmd[pos++] = 0;
			if (command == Command.ENABLE_SWIPE_WITH_PIN_AND_AMOUNT) {
				try {
					// A null amount makes parseDouble throw NullPointerException, which is not
					// caught. A negative amount formats with a leading '-', so the first parseInt
					// throws NumberFormatException and the result is empty.
					String digits = new DecimalFormat("000000.00", DecimalFormatSymbols.getInstance(Locale.US)).format(Double.parseDouble(amount)).replace(".", "");
					// amount as BCD; leading zero digits are sent as 0xF
					boolean leadingZero = true;
					for (int digit = 0; digit < 8; digit += 2) {
						int high = Integer.parseInt(digits.substring(digit, digit + 1));
						int low = Integer.parseInt(digits.substring(digit + 1, digit + 2));
						// Same BCD rule as buildSwipePinFrame: zero digits become F until the
						// first nonzero digit, and from then on leadingZero stays false.
						if (leadingZero) {
							leadingZero = high == 0;
							if (leadingZero) {
								high = 255;
							}
						}
						if (leadingZero) {
							leadingZero = low == 0;
							if (leadingZero) {
								low = 255;
							}
						}
						cmd[pos++] = (char) (((high << 4) & 240) | (low & 15));
					}
				} catch (NumberFormatException e) {
					return emptyBytes;
				}
			}
			cmd[pos++] = (char) keyLength;
			cmd[pos++] = (char) keyCount;
			for (int key = 0; key < keyCount; key++) {
				cmd[pos++] = (char) key;
				if (keyIndexes[key] != null && keyIndexes[key].length() > 0) {
					char[] indexBytes = hexToBytes(keyIndexes[key]);
					System.arraycopy(indexBytes, 0, cmd, pos, indexBytes.length);
					pos += indexBytes.length;
				}
				if (keyValues[key] != null && keyValues[key].length() > 0) {
					char[] valueBytes = hexToBytes(keyValues[key]);
					System.arraycopy(valueBytes, 0, cmd, pos, valueBytes.length);
					pos += valueBytes.length;
				}
			}
			return WaveEncoder.encodeFrame(cmd, baseRate, false, headGuard, defaultFactor, modelMode);
		}
		return emptyBytes;
	}

	private static byte[] buildApduPayload(Command command, int emvFlag, String apduString, int apduStringByteLen, String startTime, String endTime) {
		// Equals apduStringByteLen + 4, which is the same size rule as buildExchangeFrame, with
		// the same additions below for the two APDU commands.
		int length = (apduStringByteLen + 2) + 2;
		if (command == Command.EXCHANGE_APDU) {
			length += 2;
		} else if (command == Command.BATCH_EXCHANGE_APDU) {
			length += 10;
		}
		// The length byte is 255 for the two APDU commands or data over 255 bytes; otherwise it is
		// length minus 2.
		int lengthField = (apduStringByteLen > 255 || command == Command.EXCHANGE_APDU || command == Command.BATCH_EXCHANGE_APDU) ? 255 : length - 2;
		char[] cmd = new char[length];
		int pos = 0;
		cmd[pos++] = (char) command.getCode();
		cmd[pos++] = (char) lengthField;
		cmd[pos++] = (char) emvFlag;
		cmd[pos++] = 0;
		if (command == Command.EXCHANGE_APDU) {
			cmd[pos++] = (char) ((apduStringByteLen >> 8) & 255);
			cmd[pos++] = (char) (apduStringByteLen & 255);
		} else if (command == Command.BATCH_EXCHANGE_APDU) {
			// The batch length also counts the 8 time bytes that follow.
			int batchLength = apduStringByteLen + 8;
			cmd[pos++] = (char) ((batchLength >> 8) & 255);
			cmd[pos++] = (char) (batchLength & 255);
			// startTime is packed as two decimal digits into one byte only when it is exactly two
			// characters long; otherwise a zero byte is written.
			if (startTime.length() != 2) {
				cmd[pos++] = 0;
			} else {
				cmd[pos++] = (char) (((Integer.parseInt(startTime.substring(0, 1)) << 4) & 240) | (Integer.parseInt(startTime.substring(1, 2)) & 15));
			}
			// endTime is consumed two decimal digits per byte, so it needs an even length.
			for (int digit = 0; digit < endTime.length(); digit += 2) {
				cmd[pos++] = (char) (((Integer.parseInt(endTime.substring(digit, digit + 1)) << 4) & 240) | (Integer.parseInt(endTime.substring(digit + 1, digit + 2)) & 15));
			}
		}
		if (apduString != null && apduString.length() > 0) {
			char[] apduBytes = hexToBytes(apduString);
			System.arraycopy(apduBytes, 0, cmd, pos, apduBytes.length);
		}
		return WaveEncoder.encodeFrame(cmd, baseRate, false, headGuard, defaultFactor, modelMode);
	}

	/**
	 * Works the same way as hexToChars: an odd trailing digit is dropped and each pair becomes one
	 * byte value.
	 */
	private static char[] hexToBytes(String s) {
		int len = s.trim().length();
		if (len % 2 != 0) {
			len--;
		}
		char[] data = new char[len / 2];
		for (int i = 0; i < len; i += 2) {
			data[i / 2] = (char) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i + 1), 16));
		}
		return data;
	}
}
