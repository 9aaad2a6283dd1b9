/*
 * Validates and decodes byte frames from a card-swipe device and turns them into named string
 * fields. unwrapFrame runs first: it uses FrameType and frameLength to size a frame, checks its
 * trailing CRC-8 byte, and returns either the trimmed frame or a one-byte status marker that
 * decodeResult later maps to an error result. Callers then test byte 0 with the isXxx helpers and
 * pass the frame to an extractor or to fillFields, which writes per-format values into a
 * caller-owned HashMap from fixed offsets chosen by that byte. hasRequiredFields and hasEpb read
 * that same map, so they must follow fillFields or fillEpbFields; removeNullEntries then drops
 * keys whose value stayed null.
 */
package com.bbpos.cswiper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

final class FrameParser {
    /**
     * Returned only for a null message, so callers can tell it apart from the one-byte markers by
     * its zero length; decodeResult maps an empty array to DECODE_UNKNOWN_ERROR.
     */
    private static final byte[] EMPTY = new byte[0];

    /**
     * Describes a single incoming/outgoing frame type. Each entry corresponds
     * to a wire-format identifier at frame byte 0 and a full-frame length,
     * which is used as the frame length for format frames. The timeout per
     * type is derived from that length.
     */
    enum FrameType {
        /**
         * For command frames the length here is used only by getTimeout; frameLength reads their
         * real length from the frame's own length bytes instead.
         */
        COMMAND_GET_DEVICE_INFO(0x00, 8),
        COMMAND_GET_BATTERY_VOLTAGE(0x09, 5),
        COMMAND_GET_KSN(0x02, 13),
        COMMAND_GET_PIN(0x98, 4),
        COMMAND_GET_EPB(0x99, 21),
        COMMAND_ENCRYPT_EXTERNAL_DATA(0x1a, 99),
        COMMAND_EXCHANGE_APDU(0x1b, 259),
        COMMAND_BATCH_EXCHANGE_APDU(0x21, 259),
        COMMAND_EXCHANGE_DATA(0x22, 263),
        COMMAND_ACK(0xf1, 5),
        /**
         * frameLength treats every code from FORMAT_ID_34 up to FORMAT_ID_55 as a format frame, so
         * these two must stay the lowest and highest format codes or a new format would be sized
         * by the command rules.
         */
        FORMAT_ID_34(0x34, 174),
        FORMAT_ID_36(0x36, 168),
        FORMAT_ID_38(0x38, 168),
        FORMAT_ID_39(0x39, 188),
        FORMAT_ID_40(0x40, 179),
        FORMAT_ID_41(0x41, 193),
        FORMAT_ID_42(0x42, 173),
        FORMAT_ID_43(0x43, 109),
        FORMAT_ID_44(0x44, 99),
        FORMAT_ID_46(0x46, 183),
        FORMAT_ID_47(0x47, 169),
        FORMAT_ID_48(0x48, 174),
        FORMAT_ID_50(0x50, 201),
        FORMAT_ID_51(0x51, 112),
        FORMAT_ID_53(0x53, 75),
        FORMAT_ID_55(0x55, 193);

        /**
         * Compared with byte 0 after masking with 0xff, so codes are in the range 0 to 255.
         */
        private final int code;
        private final int length;

        FrameType(int code, int length) {
            this.code = code;
            this.length = length;
        }

        int getCode() {
            return code;
        }

        /**
         * Linear scan over the table; returns null for a code with no entry, which both public
         * helpers turn into 0.
         */
        private static FrameType fromCode(int code) {
            for (FrameType t : values()) {
                if (t.code == code) return t;
            }
            return null;
        }

        /**
         * Worked example for COMMAND_GET_BATTERY_VOLTAGE, length 5: (5 + 18) * 8 is the int 184,
         * and dividing by 2000.0 gives 0.092. An unknown code gives 0.
         */
        static double getTimeout(int code) {
            FrameType t = fromCode(code);
            if (t == null) return 0;
            return (t.length + 18) * 8 / 2000.0;
        }

        /**
         * A code inside the format range but absent from the table, such as 0x35, gives 0 here;
         * unwrapFrame's frameLength > 0 test then rejects the frame.
         */
        static int getLength(int code) {
            FrameType t = fromCode(code);
            return t == null ? 0 : t.length;
        }
    }

    /**
     * Returns a copy trimmed to exactly frameLength bytes when byte 0 names a known type, enough
     * bytes arrived and the CRC-8 matches; otherwise a one-byte marker: 0xf0 or 0xff when byte 0
     * already holds that value, 0xfe for a known, complete frame with a bad CRC, and 0xfd for
     * anything else, including an empty array or a known type that is too short.
     */
    static byte[] unwrapFrame(byte[] message) {
        if (message == null) return EMPTY;
        boolean isValidFormat = false;
        if (message.length > 0) {
            for (FrameType type : FrameType.values()) {
                // A known type whose frame is not yet complete fails this test, and since codes
                // are unique no later entry matches, so a short frame ends as 0xfd rather than
                // 0xfe.
                if ((message[0] & 0xff) == type.getCode()
                        && frameLength(message) > 0
                        && message.length >= frameLength(message)) {
                    if (message.length < frameLength(message)) {
                        continue;
                    }
                    // Runs the table-driven CRC-8 from 0 over every byte except the last; the last
                    // byte of the computed frame is the check byte.
                    byte crc = 0;
                    for (int i = 0; i < frameLength(message) - 1; i++) {
                        crc = (byte) crcTable[(crc ^ message[i]) & 0xff];
                    }
                    // Both sides are signed bytes, which is why the table value is narrowed to
                    // byte above; comparing the int table value directly would fail for check
                    // bytes above 127.
                    if (crc == message[frameLength(message) - 1]) {
                        // Any bytes after the computed frame length are dropped, so callers always
                        // see one frame with its CRC byte last.
                        byte[] ret = new byte[frameLength(message)];
                        System.arraycopy(message, 0, ret, 0, frameLength(message));
                        return ret;
                    }
                    // Known frame type, but the CRC does not match
                    isValidFormat = true;
                    break;
                }
            }
            // 0xf0 and 0xff are not table codes, so such frames never match the loop; these tests
            // run after it and a matching byte 0 overrides the 0xfd fallback.
            if (isFrame240(message)) {
                return singleByte(0xf0);
            } else if (isFrame255(message)) {
                return singleByte(0xff);
            }
        }
        // Set only when a known type had its full length but a wrong CRC byte.
        if (isValidFormat) {
            return singleByte(0xfe);
        }
        return singleByte(0xfd);
    }

    /**
     * Populate output with all known fields from a full format frame.
     */
    static void fillFields(byte[] message, HashMap<String, String> output) {
        // Gives two lowercase hex digits: adding 0x100 forces three digits and substring(1) drops
        // the leading 1, so 0x36 becomes "136" and then "36", and 0x06 becomes "06".
        String formatID = Integer.toString((message[0] & 0xff) + 0x100, 16).substring(1);
        // The remap changes only the reported formatID string; every offset choice below uses the
        // raw formatByte, so a 0x06 frame matches none of the FORMAT_ID_36 branches.
        if (formatID.equalsIgnoreCase("06")) {
            formatID = "36";
        } else if (formatID.equalsIgnoreCase("08")) {
            formatID = "38";
        }
        output.put("formatID", formatID);
        output.put("ksn", extractKsn(message));
        String encTracks = extractEncTracks(message);
        // The same string is stored under both encTrack and encTracks; it is null for formats
        // extractEncTracks does not know.
        output.put("encTrack", encTracks);
        output.put("encTracks", encTracks);
        // Always written as null, so removeNullEntries will drop this key.
        output.put("encTrack1", null);

        int formatByte = message[0] & 0xff;
        String encTrack2 = null;
        // A track length byte of 0xff marks the track as absent and leaves the value null; any
        // other value sizes the slice.
        if (formatByte == FrameType.FORMAT_ID_46.getCode()) {
            int len = getTrack2Length(message);
            if (len != 0xff) {
                // For format 46 the slice starts at byte 26 and is len + 2 bytes, or empty when
                // len is 0, and the hex text is passed through CSwiperCommander.hexToString.
                encTrack2 = CSwiperCommander.hexToString(decodeSlice(message, 26, len > 0 ? (len + 2) : 0));
            }
        } else if (formatByte == FrameType.FORMAT_ID_47.getCode()) {
            int len = getTrack2Length(message);
            if (len != 0xff) {
                // Rounds the length up to a multiple of 8: len 19 gives (19 + 7) / 8 = 3, shifted
                // left by 3 to 24 bytes read from byte 16.
                encTrack2 = decodeSlice(message, 16, ((len + 7) / 8) << 3);
            }
        } else if (formatByte == FrameType.FORMAT_ID_55.getCode()) {
            int len = getTrack2Length(message);
            if (len != 0xff) {
                encTrack2 = decodeSlice(message, 48, ((len + 7) / 8) << 3);
            }
        }
        output.put("encTrack2", encTrack2);

        String encTrack3 = null;
        if (formatByte == FrameType.FORMAT_ID_46.getCode()) {
            int len = getTrack3Length(message);
            if (len != 0xff) {
                // Format 46 track 3 starts at byte 66 and adds 4 bytes to the length, where track
                // 2 added 2.
                encTrack3 = CSwiperCommander.hexToString(decodeSlice(message, 66, len > 0 ? (len + 4) : 0));
            }
        } else if (formatByte == FrameType.FORMAT_ID_47.getCode()) {
            int len = getTrack3Length(message);
            if (len != 0xff) {
                encTrack3 = decodeSlice(message, 56, ((len + 7) / 8) << 3);
            }
        } else if (formatByte == FrameType.FORMAT_ID_55.getCode()) {
            int len = getTrack3Length(message);
            if (len != 0xff) {
                encTrack3 = decodeSlice(message, 88, ((len + 7) / 8) << 3);
            }
        }
        output.put("encTrack3", encTrack3);

        int track1Len = 0;
        if (formatByte == FrameType.FORMAT_ID_36.getCode() || formatByte == FrameType.FORMAT_ID_38.getCode()) {
            // Each read is guarded so a short frame yields 0 instead of an index error; formats
            // not listed keep 0.
            track1Len = 45 + 1 > message.length ? 0 : (message[45] & 0xff);
        } else if (formatByte == FrameType.FORMAT_ID_42.getCode()) {
            track1Len = 50 + 1 > message.length ? 0 : (message[50] & 0xff);
        } else if (formatByte == FrameType.FORMAT_ID_51.getCode()) {
            track1Len = 44 + 1 > message.length ? 0 : (message[44] & 0xff);
        }
        output.put("track1Length", Integer.toString(track1Len));
        // Both helpers return 0 for formats without that length byte, and 0xff passes through
        // unchanged as the absent marker.
        output.put("track2Length", Integer.toString(getTrack2Length(message)));
        output.put("track3Length", Integer.toString(getTrack3Length(message)));

        output.put("maskedPAN", extractMaskedPan(message));

        String expiry = null;
        // Stays -1 for formats without an expiry, leaving expiryDate null.
        int expiryIdx = -1;
        if (formatByte == FrameType.FORMAT_ID_34.getCode()
                || formatByte == FrameType.FORMAT_ID_36.getCode()
                || formatByte == FrameType.FORMAT_ID_38.getCode()
                || formatByte == FrameType.FORMAT_ID_39.getCode()
                || formatByte == FrameType.FORMAT_ID_48.getCode()) {
            expiryIdx = 7;
        } else if (formatByte == FrameType.FORMAT_ID_51.getCode()) {
            expiryIdx = 6;
        } else if (formatByte == FrameType.FORMAT_ID_40.getCode()
                || formatByte == FrameType.FORMAT_ID_41.getCode()
                || formatByte == FrameType.FORMAT_ID_42.getCode()
                || formatByte == FrameType.FORMAT_ID_43.getCode()
                || formatByte == FrameType.FORMAT_ID_44.getCode()
                || formatByte == FrameType.FORMAT_ID_46.getCode()
                || formatByte == FrameType.FORMAT_ID_47.getCode()
                || formatByte == FrameType.FORMAT_ID_50.getCode()
                || formatByte == FrameType.FORMAT_ID_55.getCode()) {
            expiryIdx = 12;
        }
        if (expiryIdx != -1) {
            // Needs both bytes expiryIdx and expiryIdx + 1 inside the frame.
            if (expiryIdx + 2 > message.length) {
                expiry = null;
            } else {
                expiry = new String();
                // Reads two packed-digit bytes in reverse order, high nibble first: byte expiryIdx
                // = 0x12 and expiryIdx + 1 = 0x25 give "2512"; nibbles above 9 produce characters
                // past '9'.
                expiry += (char) ('0' + ((message[expiryIdx + 1] & 0xf0) >> 4));
                expiry += (char) ('0' + (message[expiryIdx + 1] & 0xf));
                expiry += (char) ('0' + ((message[expiryIdx] & 0xf0) >> 4));
                expiry += (char) ('0' + (message[expiryIdx] & 0xf));
            }
        }
        output.put("expiryDate", expiry);

        String cardholderName = extractCardholderName(message);
        if (cardholderName != null) {
            // The 26-character field is cut at the first caret, so "JOHN^DOE..." keeps only the
            // part before it; without a caret all 26 characters stay.
            int i = cardholderName.indexOf("^");
            if (i != -1) {
                cardholderName = cardholderName.substring(0, i);
            }
        }
        output.put("cardholderName", cardholderName);

        String rn = null;
        if (formatByte == FrameType.FORMAT_ID_39.getCode()) {
            // Offset and byte count of the random number depend on the format; format 50 reads 16
            // bytes, the others 8, and every other format keeps null.
            rn = CSwiperCommander.bytesToHexRange(message, 9, 8);
        } else if (formatByte == FrameType.FORMAT_ID_41.getCode()) {
            rn = CSwiperCommander.bytesToHexRange(message, 14, 8);
        } else if (formatByte == FrameType.FORMAT_ID_46.getCode()) {
            rn = CSwiperCommander.bytesToHexRange(message, 174, 8);
        } else if (formatByte == FrameType.FORMAT_ID_50.getCode()) {
            rn = CSwiperCommander.bytesToHexRange(message, 14, 16);
        }
        output.put("randomNumber", rn);

        // Only format 43 carries the 8-byte value read from byte 100.
        output.put("mac", formatByte == FrameType.FORMAT_ID_43.getCode()
                ? CSwiperCommander.bytesToHexRange(message, 100, 8) : null);
        // partialTrack holds the same 26 characters as cardholderName but without the caret cut.
        output.put("partialTrack", extractCardholderName(message));
        output.put("encWorkingKey", extractEncWorkingKey(message));
    }

    /**
     * Both values come only from a COMMAND_GET_EPB frame: bytes 2 to 11 and bytes 12 to 19 as hex;
     * any other frame writes null to both keys, which hasEpb then reports as false.
     */
    static void fillEpbFields(byte[] message, HashMap<String, String> output) {
        output.put("ksnForEPB", (message[0] & 0xff) == FrameType.COMMAND_GET_EPB.getCode()
                ? CSwiperCommander.bytesToHexRange(message, 2, 10) : null);
        output.put("epb", (message[0] & 0xff) == FrameType.COMMAND_GET_EPB.getCode()
                ? CSwiperCommander.bytesToHexRange(message, 12, 8) : null);
    }

    /**
     * True when the parsed fields contain every field that the frame's format
     * requires for a successful swipe.
     */
    static boolean hasRequiredFields(byte[] message, HashMap<String, String> output) {
        // Values are read from the map fillFields filled; a key that is missing, for example after
        // removeNullEntries, reads as null just like an unset field.
        String ksn = output.get("ksn");
        String encTracks = output.get("encTracks");
        String encTrack2 = output.get("encTrack2");
        String encTrack3 = output.get("encTrack3");
        String randomNumber = output.get("randomNumber");
        String mac = output.get("mac");
        String maskedPAN = output.get("maskedPAN");
        String expiryDate = output.get("expiryDate");
        String cardholderName = output.get("cardholderName");
        String partialTrack = output.get("partialTrack");
        String encWorkingKey = output.get("encWorkingKey");

        // Uses the raw byte, so the formatID remap in fillFields has no effect here and an
        // unlisted code returns false.
        int formatByte = message[0] & 0xff;
        boolean isCorrectFormatID = false;
        if (formatByte == FrameType.FORMAT_ID_36.getCode()
                || formatByte == FrameType.FORMAT_ID_38.getCode()
                || formatByte == FrameType.FORMAT_ID_42.getCode()) {
            if (ksn != null && encTracks != null && maskedPAN != null && expiryDate != null
                    && cardholderName != null) {
                isCorrectFormatID = true;
            }
        } else if (formatByte == FrameType.FORMAT_ID_34.getCode()
                || formatByte == FrameType.FORMAT_ID_44.getCode()
                || formatByte == FrameType.FORMAT_ID_40.getCode()
                || formatByte == FrameType.FORMAT_ID_48.getCode()) {
            if (ksn != null && encTracks != null && maskedPAN != null && expiryDate != null) {
                isCorrectFormatID = true;
            }
        } else if (formatByte == FrameType.FORMAT_ID_46.getCode()) {
            if (ksn != null && maskedPAN != null && expiryDate != null && randomNumber != null) {
                isCorrectFormatID = true;
            }
        } else if (formatByte == FrameType.FORMAT_ID_51.getCode()) {
            if (ksn != null && encTracks != null && maskedPAN != null && expiryDate != null
                    && cardholderName != null && partialTrack != null) {
                isCorrectFormatID = true;
            }
        } else if (formatByte == FrameType.FORMAT_ID_39.getCode()
                || formatByte == FrameType.FORMAT_ID_41.getCode()
                || formatByte == FrameType.FORMAT_ID_50.getCode()) {
            if (ksn != null && randomNumber != null && maskedPAN != null && expiryDate != null) {
                isCorrectFormatID = true;
            }
        } else if (formatByte == FrameType.FORMAT_ID_43.getCode()) {
            if (ksn != null && maskedPAN != null && expiryDate != null && mac != null) {
                isCorrectFormatID = true;
            }
        } else if (formatByte == FrameType.FORMAT_ID_47.getCode()) {
            // Format 47 needs only the PAN and expiry, so a missing KSN still counts as complete.
            if (maskedPAN != null && expiryDate != null) {
                isCorrectFormatID = true;
            }
        } else if (formatByte == FrameType.FORMAT_ID_53.getCode()) {
            // Format 53 is accepted without checking any field.
            isCorrectFormatID = true;
        } else if (formatByte == FrameType.FORMAT_ID_55.getCode()) {
            if (ksn != null && maskedPAN != null && expiryDate != null && encWorkingKey != null) {
                isCorrectFormatID = true;
            }
        }
        return isCorrectFormatID;
    }

    /**
     * EPB is considered available only when both ksnForEPB and epb are non-null
     * in the parsed fields table.
     */
    static boolean hasEpb(HashMap<String, String> output) {
        String ksnForEPB = output.get("ksnForEPB");
        String epb = output.get("epb");
        // Also false before fillEpbFields has run, since absent keys read as null.
        return !(ksnForEPB == null || epb == null);
    }

    /**
     * Remove any HashMap entry whose value is null.
     */
    static void removeNullEntries(HashMap<String, String> parsed) {
        // Keys are gathered first and removed in a second pass, because removing from a HashMap
        // while iterating its entrySet would throw ConcurrentModificationException.
        Set<String> removedKeys = new HashSet<String>();
        for (Map.Entry<String, String> entry : parsed.entrySet()) {
            if (entry.getValue() == null) {
                removedKeys.add(entry.getKey());
            }
        }
        for (Object k : removedKeys.toArray()) {
            parsed.remove(k);
        }
    }

    /**
     * Builds the one-byte status markers that unwrapFrame returns and decodeResult reads.
     */
    private static byte[] singleByte(int value) {
        byte[] ret = new byte[1];
        ret[0] = (byte) value;
        return ret;
    }

    /**
     * Returns the expected total frame size including the CRC byte, or -1 when too few bytes
     * arrived to know it; unwrapFrame treats 0 and -1 alike as unusable.
     */
    private static int frameLength(byte[] frame) {
        int frameCode = frame[0] & 0xff;
        // Format frames have a fixed size from the table, so their length needs no header bytes.
        if (frameCode >= FrameType.FORMAT_ID_34.code && frameCode <= FrameType.FORMAT_ID_55.code) {
            return FrameType.getLength(frameCode);
        } else if (frameCode == FrameType.COMMAND_EXCHANGE_DATA.code && frame.length > 4) {
            // Exchange-data frames carry a big-endian 16-bit length in bytes 2 and 3: 0x00 0x10
            // gives 16, so the frame is 21 bytes. A frame of 4 bytes or fewer skips this branch
            // and falls to the one-byte rule below.
            int packetLength = ((frame[2] & 0xff) << 8) | (frame[3] & 0xff);
            return packetLength + 5;
        } else if (frame.length > 2) {
            // Other frames hold their payload length in byte 1 plus 3 header and CRC bytes: an ack
            // with byte 1 = 2 is 5 bytes long.
            return (frame[1] & 0xff) + 3;
        }
        return -1;
    }

    /**
     * These type tests read byte 0 without a null or length check, so the caller must pass a
     * non-empty frame, such as one returned by unwrapFrame.
     */
    static boolean isAck(byte[] frame) {
        return (frame[0] & 0xff) == FrameType.COMMAND_ACK.getCode();
    }

    static boolean isExchangeData(byte[] frame) {
        return (frame[0] & 0xff) == FrameType.COMMAND_EXCHANGE_DATA.getCode();
    }

    // This includes batch exchange apdu
    static boolean isExchangeApdu(byte[] frame) {
        return ((frame[0] & 0xff) == FrameType.COMMAND_EXCHANGE_APDU.getCode())
                || ((frame[0] & 0xff) == FrameType.COMMAND_BATCH_EXCHANGE_APDU.getCode());
    }

    static boolean isGetPin(byte[] frame) {
        return (frame[0] & 0xff) == FrameType.COMMAND_GET_PIN.getCode();
    }

    static boolean isGetEpb(byte[] frame) {
        return (frame[0] & 0xff) == FrameType.COMMAND_GET_EPB.getCode();
    }

    /**
     * Returns true when the frame is a format 51 swipe whose flag byte at
     * offset 110 is set to 1.
     */
    static boolean isFormat51Flagged(byte[] frame) {
        // Reads byte 110 without a length check; a format 51 frame returned by unwrapFrame is 112
        // bytes long, so the index is within range there.
        return (frame[0] & 0xff) == FrameType.FORMAT_ID_51.getCode()
                && frame[110] == 1;
    }

    static boolean isFrame240(byte[] frame) {
        return (frame[0] & 0xff) == 0xf0;
    }

    private static boolean isFrame255(byte[] frame) {
        return (frame[0] & 0xff) == 0xff;
    }

    /**
     * Translates the markers produced by unwrapFrame into a result; 0xf0 and any real frame fall
     * through to DECODE_UNKNOWN_ERROR.
     */
    static CSwiperController.DecodeResult decodeResult(byte[] frame) {
        if(frame == null || frame.length == 0) {
            return CSwiperController.DecodeResult.DECODE_UNKNOWN_ERROR;
        }
        if(isFrame255(frame)) {
            return CSwiperController.DecodeResult.DECODE_SWIPE_FAIL;
        }
        else if((frame[0] & 0xff) == 0xfe) {
            return CSwiperController.DecodeResult.DECODE_CRC_ERROR;
        }
        else if((frame[0] & 0xff) == 0xfd) {
            return CSwiperController.DecodeResult.DECODE_COMM_ERROR;
        }
        else {
            return CSwiperController.DecodeResult.DECODE_UNKNOWN_ERROR;
        }
    }

    /**
     * Reads the same byte as getStatusCode, with no length check.
     */
    static int getResponseCode(byte[] frame) {
        return frame[2] & 0xff;
    }

    /**
     * Needs at least 7 bytes and returns null otherwise; the map holds firmwareVersion, formatID
     * and productID.
     */
    static HashMap<String, String> parseVersionInfo(byte[] frame) {
        if(frame.length < 7) {
            return null;
        }

        // Kept signed, so only a byte of exactly 5 selects the product ID branch.
        int format = frame[1];

        // Version parts are signed bytes, so bytes 1, 2, 3 give "1.2.3" while a byte above 127
        // prints as a negative number.
        String SIV0 = Integer.toString(frame[2]);
        String SIV1 = Integer.toString(frame[3]);
        String SIV2 = Integer.toString(frame[4]);
        String firmwareVersion = SIV0 + "." + SIV1 + "." + SIV2;
        // Same two-digit hex conversion as in fillFields: 0x36 gives "36".
        String formatID = Integer.toString((frame[5] & 0xff) + 0x100, 16).substring(1);
        String productID = "0";
        // For any other format value the product ID stays "0".
        if(format == 0x5) {
            productID = Integer.toString(frame[6]);
        }

        HashMap<String, String> result = new HashMap<String, String>();
        result.put("firmwareVersion", firmwareVersion);
        result.put("formatID", formatID);
        result.put("productID", productID);

        return result;
    }

    /**
     * Byte 2 is the high and byte 3 the low half of a big-endian value divided by 1000: 0x0F 0xA0
     * is 4000, giving 4.0. Fewer than 4 bytes returns -1.0.
     */
    static double parseVoltage(byte[] frame) {
        if(4 > frame.length) {
            return -1.0;
        }
        else {
            int b0 = frame[3] & 0xff;
            int b1 = frame[2] & 0xff;

            return ((b1 << 8) | b0) / 1000.0;
        }
    }

    //The following get methods do not check for frame length.
    static int getStatusCode(byte[] frame) {
        // Both status readers index bytes 2 and 3 directly, so a shorter frame throws
        // ArrayIndexOutOfBoundsException.
        return frame[2] & 0xff;
    }

    static int getSubStatus(byte[] frame) {
        return frame[3] & 0xff;
    }

    static String extractApdu(byte[] frame) {
        if ((frame[0] & 0xff) == FrameType.COMMAND_EXCHANGE_APDU.getCode()
                || (frame[0] & 0xff) == FrameType.COMMAND_BATCH_EXCHANGE_APDU.getCode()) {
            // Byte 1 gives the APDU length and the data follows from byte 2; decodeSlice returns
            // null when that range runs past the frame.
            return decodeSlice(frame, 2, frame[1] & 0xff);
        }
        return null;
    }

    /**
     * Extracts the data of an exchange-data frame body as a hex string.
     * Returns null if the CRC does not validate or the frame is not an
     * exchange-data frame.
     */
    static String extractExchangeData(byte[] frame) {
        if ((frame[0] & 0xff) == FrameType.COMMAND_EXCHANGE_DATA.getCode()) {
            if (frame.length < 4) {
                return null;
            }
            // Length from bytes 2 and 3 as in frameLength, so a frame unwrapFrame accepted is
            // exactly len + 5 bytes long.
            int len = ((frame[2] & 0xff) << 8) | (frame[3] & 0xff);
            // len of at least 3 keeps len - 3 non-negative, and the second test keeps the check
            // byte and data inside the frame.
            if (len < 3 || len + 5 > frame.length) {
                return null;
            }
            // For len = 10 the data is bytes 6 to 12, this check byte is byte 13, and byte 14 is
            // the CRC-8 byte unwrapFrame verified; bytes 4 and 5 are outside this check.
            int crcByte = frame[len + 5 - 2] & 0xff;
            // Two CRC-16 runs over the same data with different seeds are added together; only the
            // low 16 bits of the sum matter below.
            int calCRC = crc16(frame, 0x1234, 6, len - 3)
                    + crc16(frame, 0x5678, 6, len - 3);
            // Folds the sum to one byte by XOR of its high and low bytes: 0x1234 gives 0x12 ^ 0x34
            // = 0x26.
            int mergedCRC = ((calCRC >> 8) & 0xff) ^ (calCRC & 0xff);
            if (crcByte == mergedCRC) {
                return decodeSlice(frame, 6, len - 3);
            } else {
                return null;
            }
        }
        return null;
    }

    /**
     * Picks a start offset and byte count from the frame type and returns that range as hex;
     * unknown types return null.
     */
    static String extractKsn(byte[] frame) {
        int start = 0;
        int length = 0;
        // hex string
        String KSN = null;
        if((frame[0] & 0xff) == FrameType.COMMAND_GET_KSN.getCode()) {
            length = frame[1] & 0xff;
            start = 2;
            // A KSN-response length byte of 0x10 is read as 8 bytes; any other value is used as
            // the byte count itself.
            if(length == 0x10) {
                length = 0x08;
            }
        }
        else if((frame[0] & 0xff) == FrameType.COMMAND_ENCRYPT_EXTERNAL_DATA.getCode()) {
            length = 0x10;
            start = 2;
        }
        else if((frame[0] & 0xff) == FrameType.FORMAT_ID_34.getCode()
                || (frame[0] & 0xff) == FrameType.FORMAT_ID_48.getCode()) {
            length = 0x0a;
            start = 9;
        }
        else if((frame[0] & 0xff) == FrameType.FORMAT_ID_36.getCode()
                || (frame[0] & 0xff) == FrameType.FORMAT_ID_38.getCode()) {
            length = 0x0a;
            start = 35;
        }
        else if((frame[0] & 0xff) == FrameType.FORMAT_ID_39.getCode()) {
            length = 0x08;
            start = 17;
        }
        else if((frame[0] & 0xff) == FrameType.FORMAT_ID_40.getCode()
                || (frame[0] & 0xff) == FrameType.FORMAT_ID_44.getCode()
                || (frame[0] & 0xff) == FrameType.FORMAT_ID_46.getCode()) {
            length = 0x0a;
            start = 14;
        }
        else if((frame[0] & 0xff) == FrameType.FORMAT_ID_41.getCode()) {
            length = 0x08;
            start = 22;
        }
        else if((frame[0] & 0xff) == FrameType.FORMAT_ID_42.getCode()) {
            length = 0x0a;
            start = 40;
        }
        else if((frame[0] & 0xff) == FrameType.FORMAT_ID_43.getCode()) {
            length = 0x0c;
            start = 14;
        }
        else if((frame[0] & 0xff) == FrameType.FORMAT_ID_50.getCode()) {
            length = 0x10;
            start = 30;
        }
        else if((frame[0] & 0xff) == FrameType.FORMAT_ID_51.getCode()) {
            length = 0x0a;
            start = 34;
        }
        else if((frame[0] & 0xff) == FrameType.FORMAT_ID_55.getCode()) {
            length = 0x10;
            start = 30;
        }
        else {
            // Invalid format ID
            return null;
        }
        // The bytes are not checked against the frame length here.
        KSN = CSwiperCommander.bytesToHexRange(frame, start, length);
        return KSN;
    }

    /**
     * Returns the encrypted track block as hex from a fixed or computed region, or null for
     * unknown formats, for both track lengths being 0xff, or when decodeSlice finds the region
     * past the frame end.
     */
    private static String extractEncTracks(byte[] frame) {
        int start = 0;
        int length = 0;
        if((frame[0] & 0xff) == FrameType.FORMAT_ID_34.getCode()) {
            start = 21;
            length = 152;
        }
        else if((frame[0] & 0xff) == FrameType.FORMAT_ID_36.getCode()
                || (frame[0] & 0xff) == FrameType.FORMAT_ID_38.getCode()) {
            start = 47;
            length = 120;
        }
        else if((frame[0] & 0xff) == FrameType.FORMAT_ID_39.getCode()) {
            int track2Length = getTrack2Length(frame);
            int track3Length = getTrack3Length(frame);
            // 0xff on both tracks means no track data at all; a single 0xff counts as length 0.
            if(track2Length == 0xff && track3Length == 0xff)
                return null;
            if(track2Length == 0xff)
                track2Length = 0;
            if(track3Length == 0xff)
                track3Length = 0;
            start = 35;
            // Each track length is halved rounding up, 4 is added and the total is rounded up to a
            // multiple of 8: track 2 = 37 and track 3 absent give (19 + 0 + 4 + 7) / 8 = 3, so 24
            // bytes.
            length = ((track2Length + 1) / 2 + (track3Length + 1) / 2 + 4 + 7) / 8 << 3;
        }
        else if((frame[0] & 0xff) == FrameType.FORMAT_ID_40.getCode()) {
            start = 26;
            length = 152;
        }
        else if((frame[0] & 0xff) == FrameType.FORMAT_ID_41.getCode()) {
            int track2Length = getTrack2Length(frame);
            int track3Length = getTrack3Length(frame);
            if(track2Length == 0xff && track3Length == 0xff)
                return null;
            if(track2Length == 0xff)
                track2Length = 0;
            if(track3Length == 0xff)
                track3Length = 0;
            start = 40;
            length = ((track2Length + 1) / 2 + (track3Length + 1) / 2 + 4 + 7) / 8 << 3;
        }
        else if((frame[0] & 0xff) == FrameType.FORMAT_ID_42.getCode()) {
            start = 52;
            length = 120;
        }
        else if((frame[0] & 0xff) == FrameType.FORMAT_ID_43.getCode()) {
            int track2Length = getTrack2Length(frame);
            int track3Length = getTrack3Length(frame);
            if(track2Length == 0xff && track3Length == 0xff)
                return null;
            if(track2Length == 0xff)
                track2Length = 0;
            if(track3Length == 0xff)
                track3Length = 0;
            start = 28;
            // Format 43 halves the sum of both lengths and adds no 4: 37 and 0 give (38 / 2 + 7) /
            // 8 = 3, so 24 bytes.
            length = ((track2Length + track3Length + 1) / 2 + 7) / 8 << 3;
        }
        else if((frame[0] & 0xff) == FrameType.FORMAT_ID_44.getCode()) {
            // Format 44 reads 72 bytes here, and decodeSlice then cuts the hex text to the
            // combined track length.
            start = 26;
            length = 72;
        }
        else if((frame[0] & 0xff) == FrameType.FORMAT_ID_48.getCode()) {
            start = 21;
            length = 152;
        }
        else if((frame[0] & 0xff) == FrameType.FORMAT_ID_50.getCode()) {
            start = 48;
            length = 152;
        }
        else if((frame[0] & 0xff) == FrameType.FORMAT_ID_51.getCode()) {
            start = 46;
            length = 64;
        }
        else if((frame[0] & 0xff) == FrameType.FORMAT_ID_53.getCode()) {
            start = 2;
            length = 72;
        }
        else {
            return null;
        }
        return decodeSlice(frame, start, length);
    }

    /**
     * Returns null when start + length passes the frame end; otherwise copies the bytes and
     * converts them with CSwiperCommander.bytesToHex.
     */
    private static String decodeSlice(byte[] frame, int start, int length) {
        if(start + length > frame.length)
            return null;

        String ret = null;
        // The cut for format 44 applies to every slice taken from a format 44 frame, not only the
        // track block.
        if((frame[0] & 0xff) == FrameType.FORMAT_ID_44.getCode()) {
            byte[] temp1 = new byte[length];
            for(int i = start; i < start + length; i++) {
                temp1[i - start] = frame[i];
            }
            String temp2 = CSwiperCommander.bytesToHex(temp1);
            int len2 = getTrack2Length(frame);
            int len3 = getTrack3Length(frame);
            len2 = (len2 == 0xff) ? 0 : len2;
            len3 = (len3 == 0xff) ? 0 : len3;
            // Keeps len2 + len3 characters, with 0xff counted as 0: lengths 37 and 0xff keep the
            // first 37 characters.
            ret = temp2.substring(0, len2 + len3);
        }
        else {
            byte[] temp1 = new byte[length];
            for(int i = start; i < start + length; i++) {
                temp1[i - start] = frame[i];
            }
            ret = CSwiperCommander.bytesToHex(temp1);
        }
        return ret;
    }

    /**
     * Returns the unsigned byte at the format's track-2 length offset, or 0 for formats without
     * one or for a frame that ends before it; callers treat 0xff as track absent.
     */
    private static int getTrack2Length(byte[] frame) {
        int pos = -1;
        int track2Length = 0;
        if((frame[0] & 0xff) == FrameType.FORMAT_ID_36.getCode()
                || (frame[0] & 0xff) == FrameType.FORMAT_ID_38.getCode())
            pos = 46;
        else if((frame[0] & 0xff) == FrameType.FORMAT_ID_34.getCode()
                || (frame[0] & 0xff) == FrameType.FORMAT_ID_48.getCode())
            pos = 19;
        else if((frame[0] & 0xff) == FrameType.FORMAT_ID_39.getCode())
            pos = 33;
        else if((frame[0] & 0xff) == FrameType.FORMAT_ID_41.getCode())
            pos = 38;
        else if((frame[0] & 0xff) == FrameType.FORMAT_ID_42.getCode())
            pos = 51;
        else if((frame[0] & 0xff) == FrameType.FORMAT_ID_43.getCode())
            pos = 26;
        else if((frame[0] & 0xff) == FrameType.FORMAT_ID_47.getCode())
            pos = 14;
        else if((frame[0] & 0xff) == FrameType.FORMAT_ID_55.getCode())
            pos = 46;
        else if((frame[0] & 0xff) == FrameType.FORMAT_ID_51.getCode())
            pos = 45;
        else if((frame[0] & 0xff) == FrameType.FORMAT_ID_40.getCode())
            pos = 24;
        else if((frame[0] & 0xff) == FrameType.FORMAT_ID_44.getCode())
            pos = 24;
        else if((frame[0] & 0xff) == FrameType.FORMAT_ID_46.getCode())
            pos = 24;
        else if((frame[0] & 0xff) == FrameType.FORMAT_ID_50.getCode()) {
            pos = 46;
        }
        else
            return track2Length;
        // Ensures pos itself is a valid index.
        if(pos + 1 > frame.length)
            return track2Length;
        else
            return frame[pos] & 0xff;
    }

    /**
     * Same scheme for track 3; formats 36, 38, 42 and 51 have no track-3 length byte and always
     * give 0.
     */
    private static int getTrack3Length(byte[] frame) {
        int pos = -1;
        int track3Length = 0;

        if((frame[0] & 0xff) == FrameType.FORMAT_ID_34.getCode()
                || (frame[0] & 0xff) == FrameType.FORMAT_ID_48.getCode())
            pos = 20;
        else if((frame[0] & 0xff) == FrameType.FORMAT_ID_39.getCode())
            pos = 34;
        else if((frame[0] & 0xff) == FrameType.FORMAT_ID_41.getCode())
            pos = 39;
        else if((frame[0] & 0xff) == FrameType.FORMAT_ID_40.getCode())
            pos = 25;
        else if((frame[0] & 0xff) == FrameType.FORMAT_ID_43.getCode())
            pos = 27;
        else if((frame[0] & 0xff) == FrameType.FORMAT_ID_44.getCode())
            pos = 25;
        else if((frame[0] & 0xff) == FrameType.FORMAT_ID_46.getCode())
            pos = 25;
        else if((frame[0] & 0xff) == FrameType.FORMAT_ID_47.getCode())
            pos = 15;
        else if((frame[0] & 0xff) == FrameType.FORMAT_ID_55.getCode())
            pos = 47;
        else if((frame[0] & 0xff) == FrameType.FORMAT_ID_50.getCode()) {
            pos = 47;
        }
        else
            return track3Length;

        if(pos + 1 > frame.length)
            return track3Length;
        else
            return frame[pos] & 0xff;
    }

    /**
     * Builds the masked PAN in one of two layouts chosen by byte 0, or returns null for other
     * formats or a frame too short to read.
     */
    private static String extractMaskedPan(byte[] frame) {
        String maskedPan = null;
        int lastDigitsStartIdx;
        int firstDigitsLen;
        if((frame[0] & 0xff) == FrameType.FORMAT_ID_34.getCode()
                || (frame[0] & 0xff) == FrameType.FORMAT_ID_36.getCode()
                || (frame[0] & 0xff) == FrameType.FORMAT_ID_38.getCode()
                || (frame[0] & 0xff) == FrameType.FORMAT_ID_39.getCode()
                || (frame[0] & 0xff) == FrameType.FORMAT_ID_48.getCode()) {
            lastDigitsStartIdx = 5;
            firstDigitsLen = 3;
        }
        else if((frame[0] & 0xff) == FrameType.FORMAT_ID_51.getCode()) {
            lastDigitsStartIdx = 4;
            firstDigitsLen = 2;
        }
        else if((frame[0] & 0xff) == FrameType.FORMAT_ID_40.getCode()
                || (frame[0] & 0xff) == FrameType.FORMAT_ID_41.getCode()
                || (frame[0] & 0xff) == FrameType.FORMAT_ID_42.getCode()
                || (frame[0] & 0xff) == FrameType.FORMAT_ID_43.getCode()
                || (frame[0] & 0xff) == FrameType.FORMAT_ID_44.getCode()
                || (frame[0] & 0xff) == FrameType.FORMAT_ID_46.getCode()
                || (frame[0] & 0xff) == FrameType.FORMAT_ID_47.getCode()
                || (frame[0] & 0xff) == FrameType.FORMAT_ID_50.getCode()
                || (frame[0] & 0xff) == FrameType.FORMAT_ID_55.getCode()) {
            // The frame carries the masked PAN as packed digits of the given length
            int maskedPanLen = frame[1] & 0xff;
            // The bound compares 2 plus the digit count with the frame length, which covers the
            // packed bytes read below.
            if(2 + maskedPanLen > frame.length) {
                return null;
            }
            maskedPan = new String();
            // Even indexes take the high nibble and odd ones the low nibble of byte 2 + i / 2:
            // byte 1 = 5 with bytes 0x41 0x23 0x40 gives "41234".
            for(int i = 0; i < maskedPanLen; i++) {
                if(i % 2 == 0) {
                    maskedPan += (char) ('0' + ((frame[2 + i / 2] & 0xf0) >> 4));
                }
                else {
                    maskedPan += (char) ('0' + (frame[2 + i / 2] & 0x0f));
                }
            }
            return maskedPan;
        }
        else {
            return null;
        }

        // Build the PAN from its leading digits, 'X' padding and the last four digits
        if(firstDigitsLen + 2 <= frame.length && lastDigitsStartIdx + 2 <= frame.length) {
            maskedPan = new String();
            int maskedPanLen = frame[1] & 0xff;
            // Digits hidden by X are the total from byte 1 minus the leading digits and the 4
            // trailing ones: byte 1 = 16 with 3 leading bytes gives 16 - 6 - 4 = 6 X characters; a
            // negative count adds none.
            int maskLen = maskedPanLen - (firstDigitsLen << 1) - 4;
            for(int i = 0; i < firstDigitsLen; i++) {
                maskedPan += (char) ('0' + ((frame[i + 2] & 0xf0) >> 4));
                maskedPan += (char) ('0' + (frame[i + 2] & 0x0f));
            }
            for(int i = 0; i < maskLen; i++) {
                maskedPan += 'X';
            }
            // The two bytes at lastDigitsStartIdx always supply the last four digits.
            for(int i = 0; i < 2; i++) {
                maskedPan += (char) ('0' + ((frame[lastDigitsStartIdx + i] & 0xf0) >> 4));
                maskedPan += (char) ('0' + (frame[lastDigitsStartIdx + i] & 0x0f));
            }
            return maskedPan;
        }
        return null;
    }

    /**
     * Returns 26 raw bytes as characters from a format-specific offset, or null for other formats
     * or a frame that ends early; callers cut or keep the caret themselves.
     */
    private static String extractCardholderName(byte[] frame) {
        String cardholderName = null;
        int cardholderNameLen = 26;
        int cardholderNameStartIdx = -1;
        if((frame[0] & 0xff) == FrameType.FORMAT_ID_36.getCode()
                || (frame[0] & 0xff) == FrameType.FORMAT_ID_38.getCode())
            cardholderNameStartIdx = 9;
        else if((frame[0] & 0xff) == FrameType.FORMAT_ID_42.getCode())
            cardholderNameStartIdx = 14;
        else if((frame[0] & 0xff) == FrameType.FORMAT_ID_51.getCode())
            cardholderNameStartIdx = 8;

        if(cardholderNameStartIdx == -1) {
            cardholderName = null;
        }
        else {
            if(cardholderNameStartIdx + cardholderNameLen > frame.length) {
                cardholderName = null;
            }
            else {
                cardholderName = new String();
                for(int i = 0; i < cardholderNameLen; i++) {
                    // Each byte becomes one char with no charset decoding.
                    cardholderName += (char) frame[cardholderNameStartIdx + i];
                }
            }
        }
        return cardholderName;
    }

    /**
     * Returns 16 bytes as hex: from byte 14 for format 55, or right after the 16-byte KSN that
     * starts at byte 2 for encrypt-external-data replies; other frames give null.
     */
    static String extractEncWorkingKey(byte[] frame) {
        String encWorkingKey = null;
        int startIdx = 0;
        int workingKeyLength = 16;
        if((frame[0] & 0xff) == FrameType.FORMAT_ID_55.getCode()) {
            startIdx = 14;
        }
        else if ((frame[0] & 0xff) == FrameType.COMMAND_ENCRYPT_EXTERNAL_DATA.getCode()) {
            // Encrypted data contains 16-byte KSN, 16-byte workingKey, then the encrypted buffer
            startIdx = 2 + workingKeyLength;
        }
        else {
            return null;
        }
        encWorkingKey = CSwiperCommander.bytesToHexRange(frame, startIdx, workingKeyLength);
        return encWorkingKey;
    }

    /**
     * Data follows the 2 header bytes, 16-byte KSN and 16-byte key, so it starts at byte 34 and
     * its length is byte 1 minus 32: byte 1 = 96 gives 64 bytes. Other frame types return null.
     */
    static String extractEncData(byte[] frame) {
        String encData = null;
        int startIdx = 0;
        int dataLen = 0;
        if ((frame[0] & 0xff) == FrameType.COMMAND_ENCRYPT_EXTERNAL_DATA.getCode()) {
            startIdx = 18 + 16;
            dataLen = (frame[1] & 0xff) - (16 + 16);
            encData = CSwiperCommander.bytesToHexRange(frame, startIdx, dataLen);
        }
        return encData;
    }

    // CRC-8 lookup table (polynomial 0x07) for the frame check byte
    private static int[] crcTable = new int[] { 0, 7, 14, 9, 28, 27, 18, 21, 56, 63, 54, 49, 36,
            35, 42, 45, 112, 119, 126, 121, 108, 107, 98, 101, 72, 79, 70, 65, 84, 83, 90, 93, 224,
            231, 238, 233, 252, 251, 242, 245, 216, 223, 214, 209, 196, 195, 202, 205, 144, 151,
            158, 153, 140, 139, 130, 133, 168, 175, 166, 161, 180, 179, 186, 189, 199, 192, 201,
            206, 219, 220, 213, 210, 255, 248, 241, 246, 227, 228, 237, 234, 183, 176, 185, 190,
            171, 172, 165, 162, 143, 136, 129, 134, 147, 148, 157, 154, 39, 32, 41, 46, 59, 60, 53,
            50, 31, 24, 17, 22, 3, 4, 13, 10, 87, 80, 89, 94, 75, 76, 69, 66, 111, 104, 97, 102,
            115, 116, 125, 122, 137, 142, 135, 128, 149, 146, 155, 156, 177, 182, 191, 184, 173,
            170, 163, 164, 249, 254, 247, 240, 229, 226, 235, 236, 193, 198, 207, 200, 221, 218,
            211, 212, 105, 110, 103, 96, 117, 114, 123, 124, 81, 86, 95, 88, 77, 74, 67, 68, 25,
            30, 23, 16, 5, 2, 11, 12, 33, 38, 47, 40, 61, 58, 51, 52, 78, 73, 64, 71, 82, 85, 92,
            91, 118, 113, 120, 127, 106, 109, 100, 99, 62, 57, 48, 55, 34, 37, 44, 43, 6, 1, 8, 15,
            26, 29, 20, 19, 174, 169, 160, 167, 178, 181, 188, 187, 150, 145, 152, 159, 138, 141,
            132, 131, 222, 217, 208, 215, 194, 197, 204, 203, 230, 225, 232, 239, 250, 253, 244,
            243 };

    /**
     * Table-driven 16-bit CRC over length bytes from start, seeded with crcInit; the table is
     * rebuilt on each call.
     */
    private static int crc16(byte[] frame, int crcInit, int start, int length) {
        int[] crcTable = new int[] { 0x0000, 0x1021, 0x2042, 0x3063, 0x4084, 0x50a5, 0x60c6,
                0x70e7, 0x8108, 0x9129, 0xa14a, 0xb16b, 0xc18c, 0xd1ad, 0xe1ce, 0xf1ef, 0x1231,
                0x0210, 0x3273, 0x2252, 0x52b5, 0x4294, 0x72f7, 0x62d6, 0x9339, 0x8318, 0xb37b,
                0xa35a, 0xd3bd, 0xc39c, 0xf3ff, 0xe3de, 0x2462, 0x3443, 0x0420, 0x1401, 0x64e6,
                0x74c7, 0x44a4, 0x5485, 0xa56a, 0xb54b, 0x8528, 0x9509, 0xe5ee, 0xf5cf, 0xc5ac,
                0xd58d, 0x3653, 0x2672, 0x1611, 0x0630, 0x76d7, 0x66f6, 0x5695, 0x46b4, 0xb75b,
                0xa77a, 0x9719, 0x8738, 0xf7df, 0xe7fe, 0xd79d, 0xc7bc, 0x48c4, 0x58e5, 0x6886,
                0x78a7, 0x0840, 0x1861, 0x2802, 0x3823, 0xc9cc, 0xd9ed, 0xe98e, 0xf9af, 0x8948,
                0x9969, 0xa90a, 0xb92b, 0x5af5, 0x4ad4, 0x7ab7, 0x6a96, 0x1a71, 0x0a50, 0x3a33,
                0x2a12, 0xdbfd, 0xcbdc, 0xfbbf, 0xeb9e, 0x9b79, 0x8b58, 0xbb3b, 0xab1a, 0x6ca6,
                0x7c87, 0x4ce4, 0x5cc5, 0x2c22, 0x3c03, 0x0c60, 0x1c41, 0xedae, 0xfd8f, 0xcdec,
                0xddcd, 0xad2a, 0xbd0b, 0x8d68, 0x9d49, 0x7e97, 0x6eb6, 0x5ed5, 0x4ef4, 0x3e13,
                0x2e32, 0x1e51, 0x0e70, 0xff9f, 0xefbe, 0xdfdd, 0xcffc, 0xbf1b, 0xaf3a, 0x9f59,
                0x8f78, 0x9188, 0x81a9, 0xb1ca, 0xa1eb, 0xd10c, 0xc12d, 0xf14e, 0xe16f, 0x1080,
                0x00a1, 0x30c2, 0x20e3, 0x5004, 0x4025, 0x7046, 0x6067, 0x83b9, 0x9398, 0xa3fb,
                0xb3da, 0xc33d, 0xd31c, 0xe37f, 0xf35e, 0x02b1, 0x1290, 0x22f3, 0x32d2, 0x4235,
                0x5214, 0x6277, 0x7256, 0xb5ea, 0xa5cb, 0x95a8, 0x8589, 0xf56e, 0xe54f, 0xd52c,
                0xc50d, 0x34e2, 0x24c3, 0x14a0, 0x0481, 0x7466, 0x6447, 0x5424, 0x4405, 0xa7db,
                0xb7fa, 0x8799, 0x97b8, 0xe75f, 0xf77e, 0xc71d, 0xd73c, 0x26d3, 0x36f2, 0x0691,
                0x16b0, 0x6657, 0x7676, 0x4615, 0x5634, 0xd94c, 0xc96d, 0xf90e, 0xe92f, 0x99c8,
                0x89e9, 0xb98a, 0xa9ab, 0x5844, 0x4865, 0x7806, 0x6827, 0x18c0, 0x08e1, 0x3882,
                0x28a3, 0xcb7d, 0xdb5c, 0xeb3f, 0xfb1e, 0x8bf9, 0x9bd8, 0xabbb, 0xbb9a, 0x4a75,
                0x5a54, 0x6a37, 0x7a16, 0x0af1, 0x1ad0, 0x2ab3, 0x3a92, 0xfd2e, 0xed0f, 0xdd6c,
                0xcd4d, 0xbdaa, 0xad8b, 0x9de8, 0x8dc9, 0x7c26, 0x6c07, 0x5c64, 0x4c45, 0x3ca2,
                0x2c83, 0x1ce0, 0x0cc1, 0xef1f, 0xff3e, 0xcf5d, 0xdf7c, 0xaf9b, 0xbfba, 0x8fd9,
                0x9ff8, 0x6e17, 0x7e36, 0x4e55, 0x5e74, 0x2e93, 0x3eb2, 0x0ed1, 0x1ef0 };

        for (int i = 0; i < length; ++i) {
            // Only bits 8 to 15 of the running value pick the table entry, so the low 16 bits stay
            // correct even though the higher bits are never masked off.
            crcInit = (crcInit << 8) ^ crcTable[((crcInit >> 8) ^ frame[start++]) & 0xff];
        }
        // May carry bits above 16; extractExchangeData reads only the low 16 bits of the sum.
        return crcInit;
    }
}
