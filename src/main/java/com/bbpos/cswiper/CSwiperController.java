package com.bbpos.cswiper;

import android.content.Context;

import java.util.HashMap;

/**
 * Controller for a card reader connected through the audio jack of the mobile
 * device. It provides methods for card swipe, PIN entry, KSN retrieval, APDU
 * and data exchange, data encryption and master key setting.
 * <p>
 * Only one instance exists at a time; it is created with
 * {@link #createInstance(Context, CSwiperStateChangedListener)}.
 */
public final class CSwiperController {
	/**
	 * Set to null by deleteCSwiper; every method that reads it must not be called after that.
	 */
	private CommandDispatcher swiper;
	/**
	 * createInstance and getInstance use it under the class lock, and deleteCSwiper also sets it
	 * to null.
	 */
	private static CSwiperController instance;

	/**
	 * Error code - General error.
	 */
	public static final int ERROR = -1;
	/**
	 * Error code - Fail to start.
	 */
	public static final int ERROR_FAIL_TO_START = -2;
	/**
	 * Error code - Fail to get KSN.
	 */
	public static final int ERROR_FAIL_TO_GET_KSN = -3;
	/**
	 * Error code - Fail to get firmware version.
	 */
	public static final int ERROR_FAIL_TO_GET_FIRMWARE_VERSION = -4;
	/**
	 * Error code - Fail to get battery voltage.
	 */
	public static final int ERROR_FAIL_TO_GET_BATTERY_VOLTAGE = -5;
	/**
	 * Error code - Invalid input data.
	 */
	public static final int ERROR_INVALID_INPUT_DATA = -6;
	/**
	 * Error code - Invalid input data. Same value as
	 * CSwiperController.ERROR_INVALID_INPUT_DATA.
	 */
	public static final int ERROR_INVALID_WORKING_KEYS = -6;

	/**
	 * Error code - Starting card swipe failed. (Same error as
	 * ERROR_FAIL_TO_START_CARD_SWIPE)
	 */
	public static final int ERROR_WORKING_KEYS_RECEIVE_FAILED = -7;
	/**
	 * Error code - Starting card swipe failed. (Same error as
	 * ERROR_WORKING_KEYS_RECEIVE_FAILED)
	 */
	public static final int ERROR_FAIL_TO_START_CARD_SWIPE = -7;
	/**
	 * Error code - Start PIN entry failed.
	 */
	public static final int ERROR_FAIL_TO_START_PIN_ENTRY = -8;
	/**
	 * Error code - Set master key failed.
	 */
	public static final int ERROR_FAIL_TO_SET_MASTER_KEY = -9;
	/**
	 * Error code - Fail to receive APDU response.
	 */
	public static final int ERROR_FAIL_TO_RECEIVE_APDU_RESPONSE = -10;
	/**
	 * Error code - Fail to receive encrypt data.
	 */
	public static final int ERROR_FAIL_TO_ENCRYPT_DATA = -11;

	/**
	 * Status of the CSwiper.
	 */
	public enum CSwiperControllerState {
		/** Idle **/
		STATE_IDLE,
		/** Waiting for device to be connected **/
		STATE_WAITING_FOR_DEVICE,
		/** Waiting for magnetic card swipe **/
		STATE_RECORDING,
		/** Start decode encrypted card data **/
		STATE_DECODING
	};

	/**
	 * The decode result when the card data is decoded.
	 * 
	 */
	public enum DecodeResult {
		/** tag decoded without error **/
		DECODE_SUCCESS,
		/** tag swipe fail **/
		DECODE_SWIPE_FAIL,
		/** tag CRC error **/
		DECODE_CRC_ERROR,
		/** tag communication error **/
		DECODE_COMM_ERROR,
		/** tag track 1 error **/
		DECODE_TRACK1_ERROR,
		/** tag track 2 error **/
		DECODE_TRACK2_ERROR,
		/** tag track 3 error **/
		DECODE_TRACK3_ERROR,
		/** tag unmapped error **/
		DECODE_UNKNOWN_ERROR
	};

	/**
	 * Key events reported through CPinCallback.onPinEntryDetected.
	 */
	public enum PINKey {
		KEY_PIN,
		KEY_BACK,
		KEY_CANCEL,
		KEY_CLEAR,
		KEY_ENTER,
		KEY_ENTER_WITHOUT_PIN,
		KEY_ENTER_INVALID_PIN_LENGTH,
		KEY_UNKNOWN
	};

	/**
	 * The twelve key positions accepted by sendPINKeyLocation.
	 */
	public static enum PINKeyLocation {
		LOCATION_1,
		LOCATION_2,
		LOCATION_3,
		LOCATION_4,
		LOCATION_5,
		LOCATION_6,
		LOCATION_7,
		LOCATION_8,
		LOCATION_9,
		LOCATION_C,
		LOCATION_0,
		LOCATION_E
	};
	
	/**
	 * Mode for startPinEntry(PINMode).
	 */
	public static enum PINMode {
		PIN_CODE,
		ZIP_CODE,
		OTP_CODE
	};

	/**
	 * PIN entry events; part of AllCallbacks, so every CSwiperStateChangedListener implements
	 * them.
	 */
	public interface CPinCallback {
		/**
		 * To notify that the device is waiting for PIN entry.
		 * 
		 * @return void
		 */
		public void onWaitingForPinEntry();

		/**
		 * To notify that an encrypted PIN block is detected.
		 */
		public void onEPBDetected();

		/**
		 * To notify that a key is detected during PIN entry.
		 * 
		 * @param pinKey
		 *            An enumerated type of key being pressed
		 * @return void
		 */
		public void onPinEntryDetected(PINKey pinKey);
	}

	/**
	 * Card swipe events; part of AllCallbacks.
	 */
	public interface CardSwipeCallback {
		/**
		 * To notify that the device is waiting for card swipe.
		 * 
		 * @return void
		 */
		public void onWaitingForCardSwipe();

		/**
		 * To notify that the card data could not be decoded.
		 * 
		 * @param decodeError
		 *            The {@link DecodeResult} when the card data is decoded
		 */
		public void onDecodeError(DecodeResult decodeError);

		/**
		 * To notify that if a card is starting to be readed.
		 * 
		 * @return void
		 */
		public void onCardSwipeDetected();

		/**
		 * It is the final method to be called when the card data has been
		 * retrieved including the card information from the audio jack, i.e.
		 * payment encrypted card data.
		 * 
		 * @param decodeData
		 *            Decoded information from card data
		 * @return void
		 */
		public void onDecodeCompleted(HashMap<String, String> decodeData);
	}

	/**
	 * Device and error events; part of AllCallbacks. The errorState values are the ERROR_* codes
	 * above, where -6 and -7 each stand for two names.
	 */
	public interface CommonCallback {
		/**
		 * Callback for the errors during device control or communications.
		 * 
		 * @param errorState
		 *            The error occured during device control.
		 * @param errorMessage
		 *            The message describing the error.
		 * @return void
		 */
		public void onError(int errorState, String errorMessage);

		/**
		 * To notify that the operation is interrupted.
		 * 
		 * @return void
		 */
		public void onInterrupted();

		/**
		 * Callback when a timeout occurs.
		 * 
		 * @return void
		 */
		public void onTimeout();

		/**
		 * To notify that the device is waiting for plugging a device.
		 * 
		 * @return void
		 */
		public void onWaitingForDevice();

		/**
		 * To notify that no device is present
		 * 
		 * @return void
		 */
		public void onNoDeviceDetected();

		/**
		 * Callback when the card reader device is plugged into the Android
		 * device.
		 * 
		 * @return void
		 */
		public void onDevicePlugged();

		/**
		 * Callback when the card reader device is unplugged from the Android
		 * device.
		 * 
		 * @return void
		 */
		public void onDeviceUnplugged();
	}

	/**
	 * KSN result; part of AllCallbacks.
	 */
	public interface GetKsnCallback {
		/**
		 * It is the final method to be called after KSN is retrieved from the
		 * card reader.
		 * 
		 * @return void
		 */
		public void onGetKsnCompleted(String ksn);
	}

	/**
	 * Callback interfaces for all the callback methods between the card
	 * reader and the caller.
	 */
	interface AllCallbacks extends CPinCallback, CardSwipeCallback,
			CommonCallback, GetKsnCallback {
	}

	/**
	 * Callback for CSwiper-related changes.
	 */
	public interface CSwiperStateChangedListener extends AllCallbacks {
	}

	/**
	 * Not part of AllCallbacks, so implementing CSwiperStateChangedListener alone does not provide
	 * these methods.
	 */
	public interface ExchangeApduCallback {
		/**
		 * Callback for the single APDU command response.
		 * 
		 * @param result
		 *            The message describing the APDU response received from the
		 *            device.
		 * @return void
		 */
		public void onApduResponseReceived(String result);

		/**
		 * Callback for the batch APDU command response.
		 * 
		 * @param result
		 *            A list of <slot, APDU response string> pairs received from
		 *            the device.
		 * @return void
		 */
		public void onBatchApduResponseReceived(HashMap<Integer, String> result);
	}

	/**
	 * Not part of AllCallbacks, like ExchangeApduCallback.
	 */
	public interface ExchangeDataCallback {
		/**
		 * Callback for exchanging data.
		 * 
		 * @param result
		 *            The response received from exchanging data.
		 * @return void
		 */
		public void onExchangeDataReceived(byte[] result);
	}

	/**
	 * Not part of AllCallbacks, like ExchangeApduCallback.
	 */
	public interface EncryptDataCallback {
		/**
		 * Callback for encrypting data.
		 * 
		 * @param result
		 *            The encrypted result.
		 * @return void
		 */
		public void onEncryptDataCompleted(HashMap<String, String> result);
	}
	
	/**
	 * Not part of AllCallbacks, like ExchangeApduCallback.
	 */
	public interface RequestDataCallback {
		/**
		 * Callback for returning PIN Pad mapping from ViPOS.
		 * @param pinpadMapping
		 *            PIN pad mapping string.
		 * 
		 * @return void
		 */
		public void onReturnPinPadMappingFromViPOS(String pinpadMapping);
		
		/**
		 * Callback for returning EPB from ViPOS.
		 * @param epb
		 *            EPB string.
		 * 
		 * @return void
		 */
		public void onReturnEPBFromViPOS(String epb);
	}

	/**
	 * Not part of AllCallbacks, like ExchangeApduCallback.
	 */
	public interface SetMasterKeyCallback {
		/**
		 * Callback for master key setting.
		 *
		 * @param result
		 *            The success or failure of setting master key.
		 * @return void
		 */
		public void onSetMasterKeyCompleted(boolean result);
	}

	// Constructor method
	private CSwiperController(Context context, CSwiperStateChangedListener csListener) {
		// The listener given to createInstance goes to the dispatcher.
		swiper = new CommandDispatcher(context, csListener);
	}

	/**
	 * To create the one and only instance of CSwiperController, the caller must
	 * implement the {@link CSwiperStateChangedListener}. This
	 * CSwiperStateChangedListener extends all callbacks like
	 * {@link CardSwipeCallback}, {@link CPinCallback},
	 * {@link CommonCallback}, {@link GetKsnCallback}, and includes all
	 * callbacks. Any previous instance is deleted.
	 * 
	 * @param context
	 *            The {@link Context} of the Android device.
	 * @param csListener
	 *            The CSwiperStateChangedListener that extends all callback
	 *            interfaces.
	 * @return CSwiperController instance.
	 */
	public static synchronized CSwiperController createInstance(Context context,
			CSwiperStateChangedListener csListener) {
		if (context == null)
			throw new IllegalArgumentException("Context is null");
		if (csListener == null)
			throw new IllegalArgumentException(
					"CSwiperStateChangedListener is null");
		// The arguments are validated before this point, so a null argument leaves the previous
		// instance untouched.
		if (instance != null) {
			// The old dispatcher is released before the new controller is built, so two
			// controllers from this method never hold a dispatcher at the same time.
			instance.deleteCSwiper();
			instance = null;
		}
		instance = new CSwiperController(context, csListener);
		return instance;
	}

	/**
	 * To retrieve the one and only instance of CSwiperController created from
	 * {@link #createInstance(Context, CSwiperStateChangedListener)}
	 * 
	 * @return CSwiperController instance
	 */
	public static synchronized CSwiperController getInstance() {
		// This throws instead of returning null, so callers never need a null check.
		if (instance == null)
			throw new IllegalStateException(
					"CSwiperController.createInstance() needs to be called before CSwiperController.getInstance()");
		return instance;
	}

	/**
	 * To retrieve KSN of the device.
	 * 
	 * @return void
	 */
	public final void getCSwiperKsn() {
		// Almost every command first requires STATE_IDLE, so only one operation runs at a time; a
		// second call while busy throws instead of queueing.
		if (swiper.getState() != CSwiperControllerState.STATE_IDLE)
			throw new IllegalStateException(
					"CSwiperController is not in IDLE state");
		// The return value is ignored here; per GetKsnCallback, the KSN arrives through
		// onGetKsnCompleted.
		swiper.getKsn(false);
	}

	/**
	 * To retrieve KSN of the device in block mode.
	 * 
	 * @return ksn.
	 */
	public final String getCSwiperKsnInBlockMode() {
		if (swiper.getState() != CSwiperControllerState.STATE_IDLE)
			throw new IllegalStateException(
					"CSwiperController is not in IDLE state");
		// With true, the KSN is returned to the caller directly.
		return swiper.getKsn(true);
	}

	/**
	 * To start the audio data processing in the device. The device shall wait
	 * for card swipe.
	 * 
	 */
	public final void startCSwiper() {
		if (swiper.getState() != CSwiperControllerState.STATE_IDLE)
			throw new IllegalStateException(
					"CSwiperController is not in IDLE state");
		swiper.enableSwipe();
	}

	/**
	 * To start the audio data processing in the device including sending the
	 * working keys to the device. The device shall wait for card swipe.
	 * 
	 * @param numOfKeys
	 *            The number of working keys. It must not be negative.
	 * @param encWorkingKeys
	 *            The set of encrypted working keys of size equal to the
	 *            numOfKeys parameter. It is a set of Hex ASCII strings encrypt
	 *            by device master keys.
	 * @param kcvOfWorkingKeys
	 *            The KCV of the set of working keys of size equal to the
	 *            numOfKeys parameter. It is a set of Hex ASCII strings.
	 * @return void
	 */
	public final void startCSwiper(int numOfKeys, String[] encWorkingKeys,
			String[] kcvOfWorkingKeys) {
		if (swiper.getState() != CSwiperControllerState.STATE_IDLE)
			throw new IllegalStateException(
					"CSwiperController is not in IDLE state");
		if (numOfKeys < 0)
			throw new IllegalArgumentException(
					"Number of working keys must be large then zero");
		// With zero keys the arrays are not examined and may be null; they are still passed on
		// unchanged.
		if (numOfKeys > 0) {
			if (encWorkingKeys == null || kcvOfWorkingKeys == null)
				throw new IllegalArgumentException("Missing working keys");
			// The third clause already follows from the first two. With numOfKeys=2, both arrays
			// must have length 2.
			if (encWorkingKeys.length != numOfKeys
					|| kcvOfWorkingKeys.length != numOfKeys
					|| encWorkingKeys.length != kcvOfWorkingKeys.length)
				throw new IllegalArgumentException(
						"The length of working keys not match (numOfKeys="
								+ numOfKeys + ", encWorkingKeys.length="
								+ encWorkingKeys.length
								+ ", kcvOfWorkingKeys.length="
								+ kcvOfWorkingKeys.length + ")");
		}
		swiper.enableSwipeWithWorkingKeys(numOfKeys, encWorkingKeys,
				kcvOfWorkingKeys);
	}

	/**
	 * Start CSwiper with random number for working keys.
	 * 
	 * @param randInHex
	 *            The random number in hexadecimal format, at most 64 bytes;
	 *            longer than 3 bytes it must be a multiple of 8 bytes, i.e.
	 *            0123456789ABCDEF.
	 * @return void
	 */
	public final void startCSwiperWithRandomNumber(String randInHex) {
		if (swiper.getState() != CSwiperControllerState.STATE_IDLE)
			throw new IllegalStateException(
					"CSwiperController is not in IDLE state");
		if (randInHex == null || randInHex.length() == 0)
			throw new IllegalArgumentException("Random number is null");
		if (randInHex.length() % 2 != 0)
			throw new IllegalArgumentException("Invalid hex string length");
		// The limit is inclusive, so exactly 64 bytes (128 hex chars) is accepted. Only length is
		// checked here, not whether the characters are hex digits.
		if (randInHex.length() / 2 > 64)
			throw new IllegalArgumentException(
					"The length must be less then 64 bytes");
		// A count of 1 to 3 bytes passes with any length; longer values must be whole multiples of
		// 8 bytes. For example, "0A0B0C" (3 bytes), 16 hex chars (8 bytes) and 128 hex chars (64
		// bytes) pass, while 8 hex chars (4 bytes) or 20 hex chars (10 bytes) throw.
		if (randInHex.length() / 2 <= 3 || randInHex.length() / 2 % 8 == 0)
			swiper.enableSwipeWithRandomNumber(randInHex);
		else
			throw new IllegalArgumentException(
					"Random number is not a multiple of 8");
	}

	/**
	 * To start the audio data processing in the device with random data made
	 * of two portions. The device shall wait for card swipe.
	 * 
	 * @param randInHex
	 *            The first portion of random data in Hex string.
	 * @param dataInHex
	 *            The second portion of random data in Hex string. It is
	 *            appended to the first portion.
	 * @return void
	 */
	public final void startCSwiper(String randInHex, String dataInHex) {
		if (swiper.getState() != CSwiperControllerState.STATE_IDLE)
			throw new IllegalStateException(
					"CSwiperController is not in IDLE state");
		if (randInHex == null || randInHex.length() == 0)
			throw new IllegalArgumentException("Random number is null");
		if (randInHex.length() % 2 != 0)
			throw new IllegalArgumentException("Invalid hex string length");
		if (dataInHex == null || dataInHex.length() == 0)
			throw new IllegalArgumentException("Data is null");
		if (dataInHex.length() % 2 != 0)
			throw new IllegalArgumentException("Invalid hex string length");
		byte[] rand = CryptoUtils.hexToBytes(randInHex);
		byte[] data = CryptoUtils.hexToBytes(dataInHex);
		// The two portions are joined as bytes, so "0102" plus "AABBCC" becomes a 5-byte value.
		// Unlike startCSwiperWithRandomNumber, no cap of 64 bytes and no multiple-of-8 rule
		// applies to the result.
		byte[] randData = new byte[rand.length + data.length];
		System.arraycopy(rand, 0, randData, 0, rand.length);
		System.arraycopy(data, 0, randData, rand.length, data.length);
		swiper.enableSwipeWithRandomNumber(CryptoUtils.bytesToHex(randData));
	}

	/**
	 * The entry point to start the PIN entry process.
	 * 
	 * @return void
	 */
	public final void startPinEntry() {
		if (swiper.getState() != CSwiperControllerState.STATE_IDLE)
			throw new IllegalStateException(
					"CSwiperController is not in IDLE state");
		// A null mode is passed; startPinEntry(PINMode) passes the caller's mode instead, which
		// may also be null.
		swiper.pinEntryByCommand(null);
	}
	
	public final void startPinEntry(PINMode mode) {
		if (swiper.getState() != CSwiperControllerState.STATE_IDLE)
			throw new IllegalStateException(
					"CSwiperController is not in IDLE state");
		swiper.pinEntryByCommand(mode);
	}

	/**
	 * To start the audio data processing in the device including sending the
	 * working keys and amount to the device. The device shall wait for card
	 * swipe.
	 * 
	 * @param amount
	 *            The amount of the transaction. It must be greater than 0 and
	 *            not greater than 999999.99.
	 * @param numOfKeys
	 *            The number of working keys.
	 * @param keyLength
	 *            The length of key in bytes (8, 16, or 24).
	 * @param encWorkingKeys
	 *            The set of encrypted working keys of size equal to the
	 *            numOfKeys parameter. It is a set of Hex ASCII strings encrypt
	 *            by device master keys.
	 * @param kcvOfWorkingKeys
	 *            The KCV of the set of working keys of size equal to the
	 *            numOfKeys parameter. It is a set of Hex ASCII strings.
	 * @return void
	 */
	public final void startCSwiper(String amount, int numOfKeys, int keyLength,
			String[] encWorkingKeys, String[] kcvOfWorkingKeys) {
		if (swiper.getState() != CSwiperControllerState.STATE_IDLE)
			throw new IllegalStateException(
					"CSwiperController is not in IDLE state");
		if (amount == null || amount.length() == 0)
			throw new IllegalArgumentException("Invalid amount");
		double value;
		try {
			value = Double.parseDouble(amount);
			// This IllegalArgumentException is not caught by the catch below, which takes only
			// NumberFormatException, so it reaches the caller. For example, "0.00" and "1000000"
			// throw, and "999999.99" passes.
			if (value <= 0 || value > 999999.99)
				throw new IllegalArgumentException("Invalid amount");
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("Invalid amount");
		}
		// Any numOfKeys of zero or less skips every key check, so the arrays may then be null.
		if (numOfKeys > 0) {
			if (encWorkingKeys == null || kcvOfWorkingKeys == null)
				throw new IllegalArgumentException("Missing working keys");
			if (encWorkingKeys.length != numOfKeys
					|| kcvOfWorkingKeys.length != numOfKeys
					|| encWorkingKeys.length != kcvOfWorkingKeys.length)
				throw new IllegalArgumentException(
						"The length of working keys not match (numOfKeys="
								+ numOfKeys + ", encWorkingKeys.length="
								+ encWorkingKeys.length
								+ ", kcvOfWorkingKeys.length="
								+ kcvOfWorkingKeys.length + ")");
			for (String key : encWorkingKeys) {
				// keyLength counts bytes and each key is hex, so the key needs twice as many
				// chars; keyLength 16 needs 32 chars. A null element throws NullPointerException
				// here rather than IllegalArgumentException.
				if (key.length() != keyLength << 1)
					throw new IllegalArgumentException(
							"The key length is not equal to " + keyLength
									+ "bytes");
				// Together with the check above, only keyLength 8, 16 or 24 can pass. Any other
				// keyLength fails on the first key. The KCV strings get no length check.
				if (key.length() != 16 && key.length() != 32
						&& key.length() != 48)
					throw new IllegalArgumentException(
							"The key length should be 8 bytes, 16 bytes or 24 bytes");
			}
		}
		// The original amount string is passed on, not the parsed value, so the dispatcher
		// receives it exactly as the caller formatted it.
		swiper.enableSwipeWithWkAndAmount(amount, numOfKeys, keyLength,
				encWorkingKeys, kcvOfWorkingKeys);
	}

	/**
	 * To send the key location value of the PIN pad to the card reader.
	 * 
	 * @param value
	 *            To pass the location which is the enumerated type of
	 *            {@link PINKeyLocation}
	 * @return void
	 */
	public final void sendPINKeyLocation(PINKeyLocation value) {
		// This guard is the reverse of most others: PIN key locations are only accepted while an
		// operation is running.
		if (swiper.getState() == CSwiperControllerState.STATE_IDLE)
			throw new IllegalStateException(
					"CSwiperController is not running, still in IDLE state. Call startPINEntry() before sendPINKeyLocation()");
		swiper.sendPinKeyLocation(value);
	}

	/**
	 * To set the master key.
	 * 
	 * @param mk
	 *            Master key in ASCII HEX format.
	 * @param mkLength
	 *            Length of the master key.
	 * @return void
	 */
	public final void setMasterKey(String mk, int mkLength) {
		if (swiper.getState() != CSwiperControllerState.STATE_IDLE)
			throw new IllegalStateException(
					"CSwiperController is not in IDLE state");
		if (mk == null || mk.length() == 0)
			throw new IllegalArgumentException("Master key cannot be null");
		// mkLength counts bytes, so 16 requires 32 hex chars. Because the empty string is rejected
		// above, zero or negative mkLength can never match.
		if (mk.length() != mkLength << 1)
			throw new IllegalArgumentException(
					"The key length is not equal to " + mkLength + "bytes");
		swiper.setAllinpayMasterKey(mk, mkLength);
	}

	/**
	 * To send an APDU command to the device.
	 * 
	 * @param data
	 *            APDU command in Hex string.
	 * @return void
	 */
	public final void exchangeAPDU(String data) {
		if (swiper.getState() != CSwiperControllerState.STATE_IDLE)
			throw new IllegalStateException(
					"CSwiperController is not in IDLE state");
		if (data == null || data.length() == 0)
			throw new IllegalArgumentException("Invalid input");

		if (data.length() % 2 != 0)
			throw new IllegalArgumentException("Invalid input length");

		swiper.exchangeApdu(data);
	}

	/**
	 * To send batch APDU commands to the device.
	 * 
	 * @param commands
	 *            HashMap of APDU commands to be sent to the device. Each
	 *            HashMap entry maps a slot to an array of 3 APDU command
	 *            strings; the second must be 7 bytes long and the third must
	 *            have an even hex length.
	 * @return void
	 */
	public final void batchExchangeAPDU(HashMap<Integer, String[]> commands) {
		if (swiper.getState() != CSwiperControllerState.STATE_IDLE)
			throw new IllegalStateException(
					"CSwiperController is not in IDLE state");
		if (commands == null || commands.size() == 0)
			throw new IllegalArgumentException("Invalid input: commands is empty");

		// Every entry is checked before anything is sent, so one bad slot means no command goes to
		// the device.
		Object[] slotList = commands.keySet().toArray();

		for (Object slot : slotList) {
			String[] commandBuffer = commands.get(slot);
			if (commandBuffer == null || commandBuffer.length != 3)
				throw new IllegalArgumentException("Invalid input: missing APDU commands");

			for (String command : commandBuffer) {
				// The null and empty checks run first so the length checks below never see a null.
				if (command == null || command.length() == 0)
					throw new IllegalArgumentException("Invalid input: missing APDU commands");
			}
			
			// 14 hex chars are 7 bytes.
			if (commandBuffer[1].length() != 14)
				throw new IllegalArgumentException("Invalid input: " + commandBuffer[1]);
			
			if (commandBuffer[2].length() % 2 != 0)
				throw new IllegalArgumentException("Invalid input: " + commandBuffer[2]);
		}
		
		swiper.batchExchangeApdu(commands);
	}
	
	/**
	 * To get PIN pad mapping string from ViPOS
	 * 
	 * @return void
	 */
	public final void getPinPadMappingFromViPOS() {
		if (swiper.getState() != CSwiperControllerState.STATE_IDLE)
			throw new IllegalStateException(
					"CSwiperController is not in IDLE state");
		
		swiper.sendStatusRequest();
	}
	
	/**
	 * To get EPB string from ViPOS.
	 * 
	 * @param translatedPinInHex
	 *            The translated pin block in ASCII HEX format.
	 * @param randInHex
	 *            The random number in ASCII HEX format.
	 * @return void
	 */
	public final void getEPBFromViPOS(String translatedPinInHex, String randInHex) {
		if (swiper.getState() != CSwiperControllerState.STATE_IDLE)
			throw new IllegalStateException(
					"CSwiperController is not in IDLE state");
		if (translatedPinInHex == null || translatedPinInHex.length() == 0)
			throw new IllegalArgumentException("PIN cannot be null");
		if (translatedPinInHex.length() % 2 != 0) 
			throw new IllegalArgumentException("Invalid PIN length");
		if (randInHex == null || randInHex.length() == 0)
			throw new IllegalArgumentException("Random number cannot be null");
		if (randInHex.length() % 2 != 0)
			throw new IllegalArgumentException("Invalid hex string length");
		
		swiper.sendPacket(translatedPinInHex, randInHex);
	}
	
	/**
	 * To exchange data to a card.
	 * 
	 * @param data
	 *            A command that is context-sensitive and embedded with APPs.
	 *            (byte array)
	 * @return void
	 */
	public final void exchangeData(byte[] data) {
		if (swiper.getState() != CSwiperControllerState.STATE_IDLE)
			throw new IllegalStateException(
					"CSwiperController is not in IDLE state");
		if (data == null || data.length == 0)
			throw new IllegalArgumentException("Data cannot be null");
		swiper.exchangeDataBytes(data);
	}

	/**
	 * To exchange data to a card.
	 * 
	 * @param data
	 *            A command that is context-sensitive and embedded with APPs.
	 *            (String)
	 * @return void
	 */
	public final void exchangeData(String data) {
		if (swiper.getState() != CSwiperControllerState.STATE_IDLE)
			throw new IllegalStateException(
					"CSwiperController is not in IDLE state");
		if (data == null || data.length() == 0)
			throw new IllegalArgumentException("Data cannot be null");
		if (data.length() % 2 != 0)
			throw new IllegalArgumentException(
					"The data length should be multiple of 2");
		swiper.exchangeData(data);
	}

	/**
	 * Select encrypt key to be used.
	 * 
	 * @param key
	 *            The key to be used, 0 or 1.
	 * @return void
	 */
	public final void setKey(int key) {
		if (swiper.getState() != CSwiperControllerState.STATE_IDLE)
			throw new IllegalStateException(
					"CSwiperController is not in IDLE state");
		// Only 0 and 1 are accepted.
		if (key < 0 || key > 1)
			throw new IllegalArgumentException("Invalid key");
		swiper.setKey(key);
	}

	/**
	 * Encrypt external data.
	 * 
	 * @param data
	 *            Data to be encrypted in HEX format.
	 * @return void
	 */
	public final void encryptData(String data) {
		if (swiper.getState() != CSwiperControllerState.STATE_IDLE)
			throw new IllegalStateException(
					"CSwiperController is not in IDLE state");
		if (data == null || data.length() == 0)
			throw new IllegalArgumentException("Data cannot be null");
		if (data.length() % 2 != 0)
			throw new IllegalArgumentException("Invalid hex string length");
		// Together with the check below, the accepted byte counts are 8, 16, 24 and so on up to
		// 64. For example, 16 hex chars pass and 24 hex chars (12 bytes) throw.
		if (data.length() / 2 > 64)
			throw new IllegalArgumentException(
					"The data length should be less than 64 bytes");
		if (data.length() / 2 % 8 != 0)
			throw new IllegalArgumentException(
					"The data length should be multiple of 8");
		swiper.encryptExternalData(data);
	}

	/**
	 * Encrypt external data with prefix.
	 * 
	 * @param prefixInHex
	 *            Prefix of data to be encrypted in HEX format, 3 bytes.
	 * @param dataInHex
	 *            Data to be encrypted in HEX format, 16 bytes.
	 * @return void
	 */
	public final void encryptData(String prefixInHex, String dataInHex) {
		if (swiper.getState() != CSwiperControllerState.STATE_IDLE)
			throw new IllegalStateException(
					"CSwiperController is not in IDLE state");
		if (prefixInHex == null || prefixInHex.length() == 0)
			throw new IllegalArgumentException("Random number cannot be null");
		if (prefixInHex.length() % 2 != 0)
			throw new IllegalArgumentException("Invalid hex string length");
		// Exactly 6 hex chars.
		if (prefixInHex.length() / 2 != 3)
			throw new IllegalArgumentException(
					"The random data length should be 3 bytes");
		if (dataInHex == null || dataInHex.length() == 0)
			throw new IllegalArgumentException("Data cannot be null");
		if (dataInHex.length() % 2 != 0)
			throw new IllegalArgumentException("Invalid hex string length");
		// Exactly 32 hex chars.
		if (dataInHex.length() / 2 != 16)
			throw new IllegalArgumentException(
					"The data length should be 16 bytes");
		swiper.encryptExternalDataWithPrefix(prefixInHex, dataInHex);
	}

	/**
	 * To stop the IO controller from listening or processing the card swipe or
	 * EMV card data or PIN entry.
	 * 
	 * @return void
	 */
	public final void stopCSwiper() {
		// Stopping also requires a running operation; calling it while idle throws.
		if (swiper.getState() == CSwiperControllerState.STATE_IDLE)
			throw new IllegalStateException(
					"CSwiperController is not running, still in IDLE state");
		swiper.stop();
	}

	/**
	 * To release the underlying controller and clear the one and only
	 * instance.
	 * 
	 * @return void
	 */
	public final void deleteCSwiper() {
		// A repeated call skips the release. After this, every other instance method throws
		// NullPointerException at swiper.getState().
		if (swiper != null) {
			swiper.release();
			swiper = null;
		}
		// Only the live instance clears the static reference, under the same lock as
		// createInstance and getInstance; a controller that createInstance replaced leaves it.
		synchronized (CSwiperController.class) {
			if (instance == this)
				instance = null;
		}
	}

	/**
	 * To query the state of the class
	 * 
	 * @return Current state
	 */
	public final CSwiperControllerState getCSwiperState() {
		return swiper.getState();
	}

	/**
	 * To check if there is a headset connected.
	 * 
	 * @return true if there is a headset connected.
	 */
	public final boolean isDevicePresent() {
		return swiper.isHeadsetConnected();
	}

	/**
	 * To query the device change detection flag.
	 * 
	 * @return boolean The current flag.
	 */
	public final boolean detectDeviceChange() {
		// Reads the dispatcher's connected flag; setDetectDeviceChange writes the same flag.
		return swiper.isConnected();
	}

	/**
	 * Set the device change detection flag.
	 * 
	 * @param isConnected
	 *            The new flag.
	 * @return void
	 */
	public final void setDetectDeviceChange(boolean isConnected) {
		swiper.setConnected(isConnected);
	}

	/**
	 * Get the API version
	 * 
	 * @return String
	 */
	public static String getAPIVersion() {
		// A fixed string, independent of any device.
		return "3.2.9";
	}

	/**
	 * To detect if the microphone of the device is the card reader.
	 * 
	 * @return True if the device is the card reader device.
	 */
	public final boolean isDeviceHere() {
		// Unlike isDevicePresent, this check requires STATE_IDLE.
		if (swiper.getState() != CSwiperControllerState.STATE_IDLE)
			throw new IllegalStateException(
					"CSwiperController is not in IDLE state");
		return swiper.isProductIdMatch();
	}

	/**
	 * To retrieve the firmware version of the device.
	 * 
	 * @return Firmware version.
	 */
	public final String getFirmwareVersion() {
		if (swiper.getState() != CSwiperControllerState.STATE_IDLE)
			throw new IllegalStateException(
					"CSwiperController is not in IDLE state");
		return swiper.getFirmwareVersion();
	}

	/**
	 * To retrieve the battery voltage reading of the device.
	 * 
	 * @return The battery voltage of the device.
	 */
	public final String getBatteryVoltage() {
		if (swiper.getState() != CSwiperControllerState.STATE_IDLE)
			throw new IllegalStateException(
					"CSwiperController is not in IDLE state");
		return swiper.getBatteryVoltage();
	}
}
