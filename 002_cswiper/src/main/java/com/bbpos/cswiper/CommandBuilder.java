package com.bbpos.cswiper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

final class CommandBuilder
{
	private static final int baseRate = 4000;
	/**
	 * Zero-length, so one shared instance can be returned for every rejected request.
	 */
	private static final byte[] emptyBytes = new byte[0];
	private static final int headGuard = 16;
	/**
	 * Read once at class load, so later changes in DeviceQuirks do not reach these builders.
	 */
	private static final int keyA = DeviceQuirks.getDefaultValue();
	private static final int keyB = DeviceQuirks.getModelMode();
	private static int[] pinLocationMap;

	enum Command
	{
		  /**
		   * Codes are not unique: ENABLE_SWIPE_WITH_WK and ENABLE_SWIPE_BY_COMMAND share 7, and
		   * GET_KSN, ENABLE_SWIPE and PIN_ENTRY share 0x90, so builders compare constants, never
		   * codes.
		   */
		  GET_DEVICE_INFO(0)
		, GET_MCU_ID(1)
		, GET_KSN_BY_COMMAND(2)
		, ENABLE_SWIPE_WITH_WK(7)
		, GET_BATTERY_VOLTAGE(9)
		, ENABLE_SWIPE_BY_COMMAND(7)
		, ENCRYPT_EXTERNAL_DATA(26)
		, EXCHANGE_APDU(27)
		, BATCH_EXCHANGE_APDU(33)
		, ENABLE_SWIPE_WITH_RANDOM_NUMBER(28)
		, ENABLE_SWIPE_WITH_PIN_BY_COMMAND(29)
		, ENABLE_SWIPE_WITH_WK_AND_AMOUNT(30)
		, PIN_ENTRY_BY_COMMAND(16)
		, SET_ALLINPAY_MASTER_KEY(31)
		, SEND_PIN_KEY_LOCATION(32)
		, EXCHANGE_DATA(34)
		, SET_KEY(35)
		, GET_KSN(0xFF & 0x90)
		, ENABLE_SWIPE(0xFF & 0x90)
		, PIN_ENTRY(0xFF & 0x90)
		, ENABLE_SWIPE_WITH_PIN(0xFF & 0x80)
		;

		private final int code;
		Command(int code) { this.code = code; }
		final int getCode() { return code; }
	}

	private static int[] getPinLocationMap() {
		// Built lazily; concurrent first calls may each build an identical map, and the last
		// assignment wins.
		int[] map = pinLocationMap;
		if (map != null) return map;
		map = new int[CSwiperController.PINKeyLocation.values().length];
		// Each line catches NoSuchFieldError, so a missing constant leaves its slot at 0. That
		// falls to the default case and sends key code 0.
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
	 * Only these three commands are tone-only; any other command returns empty.
	 */
	static byte[] buildSimpleCommand(Command command, boolean emvSupport) {
		AudioCodec.Phase phase = AudioCodec.Phase.IN_PHASE;
		byte[] payload;

		if (command == Command.GET_KSN) {
			payload = AudioCodec.synthesize(0.2, phase, emvSupport ? 3 : 2);
		} else if (command == Command.ENABLE_SWIPE) {
			payload = AudioCodec.synthesize(0.2, phase, emvSupport ? 9 : 5);
		} else if (command == Command.PIN_ENTRY) {
			payload = AudioCodec.synthesize(0.2, phase, emvSupport ? 8 : 7);
		} else {
			return emptyBytes;
		}

		return frameCommand(command, payload);
	}

	static byte[] buildNoArgCommand(Command command, boolean emvSupport) {
		int emvFlag = emvSupport ? 1 : 0;
		byte[] payload;
		if (command == Command.GET_DEVICE_INFO
				|| command == Command.GET_BATTERY_VOLTAGE
				|| command == Command.GET_KSN_BY_COMMAND) {
			payload = AudioCodec.modulate(new char[]{(char) command.getCode(), 2, (char) emvFlag, 0}, (double) baseRate, false, headGuard, keyA, keyB);
		} else if (command == Command.ENABLE_SWIPE_BY_COMMAND) {
			// Reuses the key-list builder with no keys, giving {7, 3, emvFlag, 0, 0}.
			payload = buildWkPayload(emvFlag, 0, null, null);
		} else {
			return emptyBytes;
		}
		return frameCommand(command, payload);
	}

	/**
	 * pinMinLength is passed on as keyLength: it sizes each key entry and is sent as a byte.
	 */
	static byte[] buildWkCommand(Command command, boolean emvSupport, String amountTrans, int terminalId, int pinMinLength, String[] wkArrayIndex, String[] wkArrayValue) {
		int emvFlag = emvSupport ? 1 : 0;
		byte[] payload;
		if (command == Command.ENABLE_SWIPE_WITH_WK) {
			payload = buildWkPayload(emvFlag, terminalId, wkArrayIndex, wkArrayValue);
		} else if (command == Command.ENABLE_SWIPE_WITH_PIN_BY_COMMAND) {
			// The amount is only parsed for ENABLE_SWIPE_WITH_WK_AND_AMOUNT, so this empty string
			// is never read.
			payload = buildWkAmountPayload(command, emvFlag, "", terminalId, pinMinLength, wkArrayIndex, wkArrayValue);
		} else if (command == Command.ENABLE_SWIPE_WITH_WK_AND_AMOUNT) {
			payload = buildWkAmountPayload(command, emvFlag, amountTrans, terminalId, pinMinLength, wkArrayIndex, wkArrayValue);
		} else {
			return emptyBytes;
		}
		return frameCommand(command, payload);
	}

	static byte[] buildPinKeyLocationCommand(Command command, boolean enableSound, CSwiperController.PINKeyLocation pinKeyLocation) {
		if (command == Command.SEND_PIN_KEY_LOCATION) {
			// Byte 1 counts the bytes after the first two. This command goes out without the lead
			// tone that frameCommand adds.
			char[] cmd = new char[] {(char) command.getCode(), 3, (char) (enableSound ? 1 : 0), 0, 0};
			// device code for each key location
			switch (getPinLocationMap()[pinKeyLocation.ordinal()]) {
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
			return AudioCodec.modulate(cmd, (double) baseRate, false, headGuard, keyA, keyB);
		}
		return emptyBytes;
	}

	static byte[] buildApduCommand(Command command, boolean emvSupport, String apduString, int apduStringByteLen) {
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
			if (command == Command.BATCH_EXCHANGE_APDU) {
				byte[] payload = buildApduPayload(command, emvSupport ? 1 : 0, apduString, apduStringByteLen, startTimeMMDDhhmmss, endTimeMMDDhhmmss);
				// With includeAudioFrame false, the caller gets the bare modulated payload with no
				// lead tone.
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
				// hexStringLength must equal the number of bytes hexString decodes to.
				char[] cmd = new char[hexStringLength + 8];
				cmd[0] = (char) command.getCode();
				// 0xFF in the length byte means the length follows as 16 bits in cmd[4] and
				// cmd[5].
				cmd[1] = 0xFF;
				cmd[2] = (char) emvFlag;
				cmd[3] = 0;
				// The 16-bit length also covers the two serial-number bytes, e.g. 10 data bytes
				// give 12.
				hexStringLength += 2;
				cmd[4] = (char) ((hexStringLength >> 8) & 0xFF);
				cmd[5] = (char) (hexStringLength & 0xFF);
				cmd[6] = (char) ((serialNumber >> 8) & 0xFF);
				cmd[7] = (char) (serialNumber & 0xFF);
				if (hexString != null && hexString.length() > 0) {
					char[] hexChars = hexToBytes(hexString);
					System.arraycopy(hexChars, 0, cmd, 8, hexChars.length);
				}
				byte[] payload = AudioCodec.modulate(cmd, (double) baseRate, false, headGuard, keyA, keyB);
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
			if (pinMode == null) {
				payload = AudioCodec.modulate(new char[]{(char) command.getCode(), 2, (char) encryptFlag, 0}, (double) baseRate, false, headGuard, keyA, keyB);
			} else {
				// The mode byte is the PINMode ordinal, so reordering that enum changes what the
				// device receives.
				payload = AudioCodec.modulate(new char[]{(char) command.getCode(), 3, (char) encryptFlag, 0, (char) pinMode.ordinal()}, (double) baseRate, false, headGuard, keyA, keyB);
			}
			return frameCommand(command, payload);
		}
		return emptyBytes;
	}

	private static byte[] frameCommand(Command command, byte[] payload) {
		// This device gets the payload without the leading tone.
		if (DeviceQuirks.isZteN881E) return payload;
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		try {
			double seconds = 0.2;
			// The exchange commands shorten the lead to 0.05 s, except on legacy or low-rate
			// devices.
			if (command == Command.EXCHANGE_DATA
					|| command == Command.EXCHANGE_APDU
					|| command == Command.BATCH_EXCHANGE_APDU) {
				if (!DeviceQuirks.legacyAudioDevice && !DeviceQuirks.lowRateDevice) {
					seconds = 0.05;
				}
			}
			// Scaling stacks: a 0.2 s lead becomes 0.3 s on low-rate devices, 0.5 s on the HTC
			// model, and 0.75 s when both flags are set.
			if (DeviceQuirks.lowRateDevice) seconds *= 1.5;
			if (DeviceQuirks.htcS720tDevice) seconds *= 2.5;
			stream.write(AudioCodec.synthesize(seconds, AudioCodec.Phase.IN_PHASE, 1));
			stream.write(payload);
		} catch (IOException e) {
			return emptyBytes;
		}
		return stream.toByteArray();
	}

	private static byte[] buildWkPayload(int emvFlag, int keyCount, String[] keyIndexes, String[] keyValues) {
		// A keyCount of zero builds only the header and ignores the arrays. Otherwise both arrays
		// must hold exactly keyCount entries.
		if (keyCount <= 0 || (keyIndexes != null && keyValues != null && keyIndexes.length == keyCount && keyValues.length == keyCount)) {
			int pos = 0;
			// Five header bytes plus 25 per key: one ordinal byte and 24 bytes of decoded index
			// and value. Example: two keys give 55 bytes and a length byte of 53.
			char[] cmd = new char[(((keyCount * 25) + 8) - 3)];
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
			return AudioCodec.modulate(cmd, (double) baseRate, false, headGuard, keyA, keyB);
		}
		return emptyBytes;
	}

	private static byte[] buildWkAmountPayload(Command command, int emvFlag, String amount, int keyCount, int keyLength, String[] keyIndexes, String[] keyValues) {
		if (keyCount <= 0 || (keyIndexes != null && keyValues != null && keyIndexes.length == keyCount && keyValues.length == keyCount)) {
			int pos = 0;
			// Each key takes one ordinal byte plus its decoded index and value, which together
			// must be keyLength + 8 bytes. The header and the keyLength and keyCount bytes add 6,
			// and the amount adds 4. Example: one key with keyLength 16 gives 35 bytes and a
			// length byte of 33.
			int length = (keyCount * (keyLength + 9)) + 6;
			if (command == Command.ENABLE_SWIPE_WITH_WK_AND_AMOUNT) {
				length += 4;
			}
			char[] cmd = new char[length];
			cmd[pos++] = (char) command.getCode();
			cmd[pos++] = (char) (cmd.length - 2);
			cmd[pos++] = (char) emvFlag;
			cmd[pos++] = 0;
			if (command == Command.ENABLE_SWIPE_WITH_WK_AND_AMOUNT) {
				try {
					// Locale.US fixes '.' as the separator, so the replace leaves eight digits.
					// Amounts of 1,000,000 or more give nine digits, and only the first eight are
					// read. A negative amount makes parseInt fail on "-" and returns empty.
					String digits = new DecimalFormat("000000.00", DecimalFormatSymbols.getInstance(Locale.US)).format(Double.parseDouble(amount)).replace(".", "");
					// amount as BCD; leading zero digits are sent as 0xF
					boolean leadingZero = true;
					for (int digit = 0; digit < 8; digit += 2) {
						int high = Integer.parseInt(digits.substring(digit, digit + 1));
						int low = Integer.parseInt(digits.substring(digit + 1, digit + 2));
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
			return AudioCodec.modulate(cmd, (double) baseRate, false, headGuard, keyA, keyB);
		}
		return emptyBytes;
	}

	private static byte[] buildApduPayload(Command command, int emvFlag, String apduString, int apduStringByteLen, String startTime, String endTime) {
		int length = (apduStringByteLen + 2) + 2;
		if (command == Command.EXCHANGE_APDU) {
			length += 2;
		} else if (command == Command.BATCH_EXCHANGE_APDU) {
			// Batch adds two length bytes, one start-time byte and room for seven end-time BCD
			// bytes (a 14-digit end time). Its 16-bit length counts those eight bytes plus the
			// APDU.
			length += 10;
		}
		// 255 means the length is not in this byte. EXCHANGE_APDU and BATCH_EXCHANGE_APDU carry it
		// next as a 16-bit big-endian value. Otherwise the byte counts everything after the first
		// two bytes, e.g. 16 APDU bytes give 20 in total and 18 here.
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
			int batchLength = apduStringByteLen + 8;
			cmd[pos++] = (char) ((batchLength >> 8) & 255);
			cmd[pos++] = (char) (batchLength & 255);
			// Only a two-digit start time is encoded; any other length sends 0.
			if (startTime.length() != 2) {
				cmd[pos++] = 0;
			} else {
				cmd[pos++] = (char) (((Integer.parseInt(startTime.substring(0, 1)) << 4) & 240) | (Integer.parseInt(startTime.substring(1, 2)) & 15));
			}
			// endTime must hold an even number of decimal digits; each pair becomes one BCD byte.
			for (int digit = 0; digit < endTime.length(); digit += 2) {
				cmd[pos++] = (char) (((Integer.parseInt(endTime.substring(digit, digit + 1)) << 4) & 240) | (Integer.parseInt(endTime.substring(digit + 1, digit + 2)) & 15));
			}
		}
		// apduStringByteLen must equal the decoded byte count. Fewer bytes leave zeros at the end,
		// and more overrun cmd.
		if (apduString != null && apduString.length() > 0) {
			char[] apduBytes = hexToBytes(apduString);
			System.arraycopy(apduBytes, 0, cmd, pos, apduBytes.length);
		}
		return AudioCodec.modulate(cmd, (double) baseRate, false, headGuard, keyA, keyB);
	}

	private static char[] hexToBytes(String s) {
		// An odd digit count drops the last digit, e.g. "1A2" gives {0x1A}. Each char holds one
		// byte value.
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
