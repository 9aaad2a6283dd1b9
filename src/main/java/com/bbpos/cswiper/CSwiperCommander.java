/*
 * Drives a card-reader accessory over the headset audio jack and reports what it does to a
 * CSwiperStateChangedListener. Each public command starts only from STATE_IDLE: it moves to
 * STATE_WAITING_FOR_DEVICE, checks the sticky headset broadcast for a microphone-capable plug,
 * then builds an AudioCommandTask that startDecoder either runs on a worker thread or runs inline
 * for the device-info, battery and blocked KSN reads. Status messages from the task reach
 * EventHandler on the main looper, which maps each status to a listener callback or error code
 * and, for outcomes that end a command, returns the state to idle. HeadsetReceiver watches plug
 * and audio-noisy broadcasts and stops any running command when the jack is lost.
 */
package com.bbpos.cswiper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.bbpos.cswiper.CSwiperController.CSwiperControllerState;
import com.bbpos.cswiper.CSwiperController.CSwiperStateChangedListener;
import com.bbpos.cswiper.CSwiperController.PINKey;
import com.bbpos.cswiper.CSwiperController.PINKeyLocation;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Locale;

/**
* Controller for handling cswiper specific tasks.
*/

class CSwiperCommander{

		/**
		 * Runs on the main looper, so every listener callback it triggers runs on the UI thread
		 * whatever thread the task posts from. It holds the commander only through a
		 * WeakReference, so queued messages do not keep a discarded commander alive. msg.arg1 is
		 * read as an ordinal of AudioCommandTask.Status and msg.arg2 as a detail value for the PIN
		 * statuses.
		 */
		static final class EventHandler extends Handler {
				
				private WeakReference<CSwiperCommander> controllerRef;

				EventHandler(CSwiperCommander controller) {
						super(Looper.getMainLooper());
						this.controllerRef = new WeakReference<CSwiperCommander>(controller);
				}


				@Override
				public final void handleMessage(final Message msg) {
						CSwiperCommander controller = controllerRef.get();

						// only status updates from the command task are handled
						if (msg.what == 2) {
								// Messages that arrive after the commander was collected, or before
								// any command has been started, are dropped.
								if (controller == null || controller.decoder == null) {
										return;
								}

								// arg1 must be a valid ordinal, because values()[msg.arg1] throws
								// for anything outside the enum's range.
								switch (AudioCommandTask.Status.values()[msg.arg1]) {
								case FAIL_TO_START:
										controller.notifyError(-2, (String) msg.obj);
										break;

								case ERROR:
										controller.notifyError(-1, (String) msg.obj);
										break;

								case INTERRUPTED:
										// An interrupted or timed-out command ends the session, so
										// the state goes back to idle and a new command can start.
										controller.controllerState = CSwiperController.CSwiperControllerState.STATE_IDLE;
										if (controller.stateChangedListener != null) {
												controller.stateChangedListener.onInterrupted();
										}
										break;

								case TIMEOUT:
								case NO_EXCHANGE_DATA_RESPONSE_DETECTED:
										controller.controllerState = CSwiperController.CSwiperControllerState.STATE_IDLE;
										if (controller.stateChangedListener != null) {
												controller.stateChangedListener.onTimeout();
										}
										break;

								// notifyNoDeviceDetected also resets the state to idle, as every
								// notifyError call below does.
								case NO_DEVICES_DETECTED:
										controller.notifyNoDeviceDetected();
										break;

								// Progress statuses such as this one leave the state at
								// STATE_RECORDING because the task is still running.
								case RECORDING_CARD:
										controller.invokeVoidCallback("onWaitingForCardSwipe");
										break;

								case RECORDING_PIN:

										if (msg.arg2 == 1) {
												// entering PIN; msg.arg2 = 1
												controller.invokeVoidCallback("onWaitingForPINEntry");
												
										}
										break;

								case NO_DEVICE_INFO_DETECTED:
										controller.notifyError(-4, "");
										break;

								case NO_BATTERY_VOLTAGE_DETECTED:
										controller.notifyError(-5, "");
										break;

								case NO_KSN_DETECTED:
										controller.notifyError(-3, "");
										break;

								case NO_ACK_DETECTED:
										controller.notifyError(-9, "");
										break;

								case NO_APDU_RESPONSE_DETECTED:
										controller.notifyError(-10, "");
										break;

								case NO_ENCRYPTED_DATA_DETECTED:
										controller.notifyError(-11, "");
										break;

								// Both this status and WORKING_KEYS_RECEIVE_FAILED report error
								// code -7.
								case FAIL_TO_START_CARD_SWIPE:
										controller.notifyError(-7, "");
										break;

								case INVALID_INPUT_DATA:
										controller.notifyError(-6, "");
										break;

								case WORKING_KEYS_RECEIVE_FAILED:
										controller.notifyError(-7, "");
										break;

								case INVALID_WORKING_KEYS:
										controller.notifyError(-6, "Invalid working key pair(s).");
										break;

								case FAIL_TO_ENTER_PIN_ENTRY:
										controller.notifyError(-8, "");
										break;

								case SET_MASTER_KEY_SUCC:
										controller.controllerState = CSwiperController.CSwiperControllerState.STATE_IDLE;
										controller.invokeCallback("onSetMasterKeyCompleted", true, new Class[]{ boolean.class } );
										break;

								case SET_MASTER_KEY_FAIL:
										controller.controllerState = CSwiperController.CSwiperControllerState.STATE_IDLE;
										controller.invokeCallback("onSetMasterKeyCompleted", false, new Class[]{ boolean.class } );
										break;

								case CARD_SWIPE_DETECTED:
										controller.invokeVoidCallback("onCardSwipeDetected");
										break;

								case EPB_DETECTED:
										controller.invokeVoidCallback("onEPBDetected");
										break;

								// Finishing PIN entry without a PIN is reported the same way as a
								// decoded encrypted PIN block: onDecodeCompleted with the
								// decoder's EPB map.
								case PIN_ENTER_WITHOUT_PIN:
								case DECODE_EPB_SUCCESS:
										controller.controllerState = CSwiperController.CSwiperControllerState.STATE_IDLE;
										controller.invokeCallback("onDecodeCompleted", controller.decoder.getEpbData(), new Class[]{ java.util.HashMap.class } );
										break;

								// A cancelled PIN entry ends the session with no listener
								// callback.
								case PIN_ENTRY_CANCEL:
										controller.controllerState = CSwiperController.CSwiperControllerState.STATE_IDLE;
										break;

								// These two results are read inline by sendCommandForResult, so
								// these cases only return the state to idle and raise no callback.
								case DECODE_DEVICE_INFO_SUCCESS:
								case DECODE_BATTERY_VOLTAGE_SUCCESS:
										controller.controllerState = CSwiperController.CSwiperControllerState.STATE_IDLE;
										break;

								case DECODE_KSN_SUCCESS:
										controller.controllerState = CSwiperController.CSwiperControllerState.STATE_IDLE;
										controller.invokeCallback("onGetKsnCompleted", controller.decoder.getKsn(), new Class[]{ java.lang.String.class } );
										break;

								case DECODE_CARD_SUCCESS:
								case DECODE_CARD_WITH_PIN_ENTRY_NOT_REQUIRED:
										controller.controllerState = CSwiperController.CSwiperControllerState.STATE_IDLE;
										controller.invokeCallback("onDecodeCompleted", controller.decoder.getEpbData(), new Class[]{ java.util.HashMap.class } );
										break;

								case DECODE_PIN_SUCCESS:
										PINKey pinKey;
										// Maps the device's key code in arg2 to a PINKey. For
										// example, arg2 13 gives KEY_ENTER and 17 gives
										// KEY_UNKNOWN. Code 14 gives null, so no callback is made
										// for it.
										switch (msg.arg2) {
										case 10:
												pinKey = PINKey.KEY_PIN;
												break;
										case 11:
												pinKey = PINKey.KEY_BACK;
												break;
										case 12:
												pinKey = PINKey.KEY_CANCEL;
												break;
										case 13:
												pinKey = PINKey.KEY_ENTER;
												break;
										case 14:
												// key 14 is not reported
												pinKey = null;
												break;
										case 15:
												pinKey = PINKey.KEY_CLEAR;
												break;
										case 16:
												pinKey = PINKey.KEY_ENTER_WITHOUT_PIN;
												break;
										default:
												pinKey = PINKey.KEY_UNKNOWN;
												break;
										}
										if (pinKey != null) {
												controller.invokeCallback("onPINEntryDetected", pinKey, new Class[]{ PINKey.class } );
										}
										break;

								case DECODE_DEVICE_INFO_FAIL:
								case DECODE_BATTERY_VOLTAGE_FAIL:
								case DECODE_KSN_FAIL:
								case DECODE_CARD_FAIL:
								case DECODE_PIN_FAIL:
								case DECODE_EPB_FAIL:
								case DECODE_ACK_FAIL:
										controller.controllerState = CSwiperController.CSwiperControllerState.STATE_IDLE;
										// Every decode failure passes the task's DecodeResult to
										// onDecodeError.
										controller.invokeCallback("onDecodeError", controller.decoder.getDecodeResult(), new Class[]{ com.bbpos.cswiper.CSwiperController.DecodeResult.class } );
										break;

								case DECODE_EXCHANGE_DATA_RESPONSE_SUCC:
										controller.notifyExchangeDataReceived();
										break;

								case DECODE_EXCHANGE_DATA_RESPONSE_FAIL:
								case DECODE_APDU_RESPONSE_FAIL:
										controller.notifyError(-10, "");
										break;

								case DECODE_APDU_RESPONSE_SUCC:
										controller.notifyApduResponseReceived();
										break;

								case BATCH_EXCHANGE_APDU:
										controller.notifyBatchApduResponseReceived();
										break;

								case DECODE_ENCRYPTED_DATA_SUCCESS:
										controller.notifyEncryptDataCompleted();
										break;

								case DECODE_ENCRYPTED_DATA_FAIL:
										controller.notifyError(-11, "");
										break;

								default:
										break;
								}
						}

						// Every message, handled or not, is passed on to the base Handler.
						super.handleMessage(msg);
				}

		}

		/**
		 * Listens for headset-plug and audio-becoming-noisy broadcasts and turns them into plug
		 * and unplug callbacks plus a stop of any running command. It is an inner class, so it
		 * binds to the commander that creates it.
		 */
		final class HeadsetReceiver extends BroadcastReceiver {

				private CSwiperCommander owner;

				HeadsetReceiver() {
						super();
						this.owner = CSwiperCommander.this;
				}

				public final void onReceive(Context context, Intent intent) {
						// The noisy broadcast fires when audio output is about to move off the
						// headset. The running command is stopped at once, and that stop waits on
						// the main thread for the worker to finish.
						if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
								owner.stopAndJoin();
						}

						if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
								// 0:unplugged
								// 1:plugged
								int state = intent.getExtras().getInt("state");

								// 0: no-microphone
								// 1: microphone
								int microphone = intent.getExtras().getInt("microphone");

								// is the microphone available?
								boolean plugged = false;
								// The reader counts as present only when the headset is plugged
								// and has a microphone. A plug without a microphone counts as
								// absent.
								if (state == 1 && microphone == 1) {
										plugged = true;
								}
		
								// same state.
								if (plugged == owner.microphoneAvailable) {
										return;
								}
		
								owner.microphoneAvailable = plugged;
								if (plugged) {
										// Plug and unplug callbacks are given only after
										// setHeadsetPlugged(true). microphoneAvailable is still
										// tracked before that, so a later setHeadsetPlugged
										// compares against an up-to-date value.
										if (owner.stateChangedListener != null && owner.headsetPlugged) {
												owner.stateChangedListener.onDevicePlugged();
										}
								} else {
										if (owner.stateChangedListener != null && owner.headsetPlugged) {
												owner.stateChangedListener.onDeviceUnplugged();

										}
										// On unplug, any running command is stopped whether or not
										// a callback was given.
										owner.stopAndJoin();
								}
						}
				}

		}

		private Context context;
		/**
		 * The has* flags record which options the caller set explicitly. startDecoder copies only
		 * those onto each new task, so unset options keep the task's own defaults. Settings
		 * persist across commands.
		 */
		private boolean hasMaxVolume = false;
		private boolean hasReversed = false;
		private boolean hasAltMode = false;

		private int maxVolume = -1;
		private boolean reversed = false;
		private boolean altMode = false;


		private EventHandler handler;
		/**
		 * The most recent task. It is kept after the command ends because the handler and the
		 * notify methods read its results (EPB data, KSN, exchange responses) after the completion
		 * status arrives.
		 */
		private AudioCommandTask decoder;
		/**
		 * Set only for commands that run asynchronously. The inline reads in startDecoder never
		 * create it.
		 */
		private Thread workerThread;
		private CSwiperStateChangedListener stateChangedListener;

		/**
		 * Enables the plug and unplug callbacks in HeadsetReceiver. It changes only through
		 * setHeadsetPlugged.
		 */
		private boolean headsetPlugged;
		private boolean microphoneAvailable;
		private HeadsetReceiver headsetReceiver;

		/**
		 * Gates every command. A command starts only in STATE_IDLE, startDecoder proceeds only in
		 * STATE_WAITING_FOR_DEVICE, and sendPinKeyLocation acts only in STATE_RECORDING.
		 */
		private CSwiperController.CSwiperControllerState controllerState;

		/**
		 * Constructor
		 */
		public CSwiperCommander(Context context, CSwiperStateChangedListener listener) {
				// Set up the controller
				this.handler = new EventHandler(this);
				this.controllerState = CSwiperControllerState.STATE_IDLE;
				this.context = context;
				this.stateChangedListener = listener;
				this.headsetPlugged = false;

				// The receiver is registered at construction, so broadcasts are tracked before the
				// first command is sent.
				registerHeadsetReceiver();	
		}

		final void requestKsn() {
				sendCommand(CommandBuilder.Command.GET_KSN_BY_COMMAND);
		}

		final void enableSwipe() {
				// Uses the working-key swipe command with no amount, no timeout, check mode 0 and
				// no working keys.
				sendSwipeCommand(CommandBuilder.Command.ENABLE_SWIPE_WITH_WK, null, 0, 0, null, null);
		}

		final void enableSwipeWithWk(int timeout, String[] wkLabels, String[] wkLoadKsns) {
				// Check-card mode is fixed at 16 here, while the PIN variants below let the caller
				// pass their own type.
				sendSwipeCommand(CommandBuilder.Command.ENABLE_SWIPE_WITH_WK, null, timeout, 16, wkLabels, wkLoadKsns);
		}

		final void enableSwipeWithRandomNumber(String apduHex) {
				// The length argument is the byte count of the hex string. For example, "0A1B2C"
				// has 6 characters and gives 3.
				sendDataCommand(CommandBuilder.Command.ENABLE_SWIPE_WITH_RANDOM_NUMBER, apduHex, apduHex.length() / 2);
		}

		final void exchangeData(byte[] data) {
				// The bytes are sent as lowercase hex, for example {0x0A, 0xFF} becomes "0aff".
				exchangeDataHex(bytesToHex(data));
		}

		final void exchangeDataHex(String pollOnRequestHex) {
				sendDataCommand(CommandBuilder.Command.EXCHANGE_DATA, pollOnRequestHex, pollOnRequestHex.length() / 2);
		}

		final void encryptExternalData(String bytes) {
				sendDataCommand(CommandBuilder.Command.ENCRYPT_EXTERNAL_DATA, bytes, bytes.length() / 2);
		}

		final void exchangeApdu(String apduHex) {
				sendDataCommand(CommandBuilder.Command.EXCHANGE_APDU, apduHex, apduHex.length() / 2);
		}

		final void batchExchangeApdu(HashMap<Integer, String[]> batchApduTags) {
				CommandBuilder.Command command = CommandBuilder.Command.BATCH_EXCHANGE_APDU;

				if (controllerState == CSwiperController.CSwiperControllerState.STATE_IDLE) {
						notifyWaitingForDevice();

						if (!isHeadsetWithMicrophone()) {
								notifyNoDeviceDetected();
								return;
						}

						// Batch APDU exchange uses its own task constructor with the tag map and a
						// fixed 2-second timeout, and otherwise follows the same idle, check,
						// start sequence as sendCommand.
						startDecoder(command, new AudioCommandTask(handler, context, command, 2.0, batchApduTags));
				}
		}

		final void setAllinpayMasterKey(String masterKeyHex, int masterKeyIndex) {
				// Here the length slot of sendDataCommand carries the master key index, not a byte
				// count.
				sendDataCommand(CommandBuilder.Command.SET_ALLINPAY_MASTER_KEY, masterKeyHex, masterKeyIndex);
		}

		final void enableSwipeWithPinByCommand(int timeout, int type, String[] wkLabels, String[] wkLoadKsns) {
				sendSwipeCommand(CommandBuilder.Command.ENABLE_SWIPE_WITH_PIN_BY_COMMAND, "", timeout, type, wkLabels, wkLoadKsns);
		}

		final void enableSwipeWithPinAndAmount(String amount, int timeout, int type, String[] wkLabels, String[] wkLoadKsns) {
				sendSwipeCommand(CommandBuilder.Command.ENABLE_SWIPE_WITH_PIN_AND_AMOUNT, amount, timeout, type, wkLabels, wkLoadKsns);
		}

		final void pinEntryByCommand() {
				sendCommand(CommandBuilder.Command.PIN_ENTRY_BY_COMMAND);
		}

		/**
		 * Pin key locations go to the task that is already running, so this only acts mid-command
		 * in STATE_RECORDING and starts no new task.
		 */
		final void sendPinKeyLocation(PINKeyLocation pinKeyLocation) {
				CommandBuilder.Command command = CommandBuilder.Command.SEND_PIN_KEY_LOCATION;
				if (controllerState == CSwiperController.CSwiperControllerState.STATE_RECORDING) {
						decoder.startPinEntry(command, pinKeyLocation);
				}
		}

		/**
		 * Blocks until any worker thread has ended, then leaves the commander idle.
		 */
		final void stop() {
				stopAndJoin();
		}

		final CSwiperController.CSwiperControllerState getState() {
				return this.controllerState;
		}

		final boolean isHeadsetWithMicrophone()  {
				IntentFilter filter = new IntentFilter();
				filter.addAction(Intent.ACTION_HEADSET_PLUG);
		
				// Registering with a null receiver returns the last sticky ACTION_HEADSET_PLUG
				// broadcast without subscribing. It returns null if no such broadcast has been
				// sent since boot, which is treated as no device.
				Intent intent = context.registerReceiver(null, filter);
				if (intent == null) {
						return false;
				} else {
						// 0:unplugged
						// 1:plugged
						int state = intent.getExtras().getInt("state");

						// 0: no-microphone
						// 1: microphone
						int microphone = intent.getExtras().getInt("microphone");

						if (state == 1 && microphone == 1)
								return true;
						else {
								return false;
						}
				}

		}

		final boolean isHeadsetPlugged() {
				return this.headsetPlugged;
		}

		final void setHeadsetPlugged(boolean value) {
				if (this.headsetPlugged != value) {
						if (value) {
								// When switching to plugged, the microphone state is refreshed
								// from the sticky broadcast, so the receiver's same-state check
								// does not compare against a value left over from before.
								this.microphoneAvailable = isHeadsetWithMicrophone();
						}
				}

				this.headsetPlugged = value;
		}

		final void release() {
				
				// IllegalArgumentException is thrown when the receiver is not registered and is
				// ignored here. Clearing the field lets a later command re-register it through
				// startDecoder.
				if (headsetReceiver != null) {
						try {
								context.unregisterReceiver(headsetReceiver);
						} catch (IllegalArgumentException e) {
						}
						headsetReceiver = null;
				}
		
				stopAndJoin();
				System.gc();
		}

		private void registerHeadsetReceiver() {
				if (headsetReceiver == null) {
						headsetReceiver = new HeadsetReceiver();
						IntentFilter headPhoneFilter = new IntentFilter();
						headPhoneFilter.addAction(Intent.ACTION_HEADSET_PLUG);
						headPhoneFilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
						context.registerReceiver(headsetReceiver, headPhoneFilter);
				}
		}

		final boolean isProductIdOne() {
				// Runs the device-info read synchronously on the calling thread and expects a
				// String-to-String map.
				Object deviceInfoObj = sendCommandForResult(CommandBuilder.Command.GET_DEVICE_INFO);
				if (deviceInfoObj == null)  return false;

				HashMap<String, String> deviceInfo = (HashMap<String, String>) deviceInfoObj;
				String productIdStr = deviceInfo.get("productID");
		
				int productId = -1;
				try {
						// A missing or non-numeric productID makes parseInt throw, which gives
						// false. For example, "1" returns true and "01" also parses to 1 and
						// returns true.
						productId = Integer.parseInt(productIdStr);
						if (1 == productId) {
								return true;
						}
				} catch (Exception e) {
						return false;
				}

				return false;
		}

		final String getFirmwareVersion() {
				Object deviceInfoObj = sendCommandForResult(CommandBuilder.Command.GET_DEVICE_INFO);
				// If no result is available, the literal text "null" is returned. A result without
				// a firmwareVersion key gives the empty string.
				if (deviceInfoObj == null)  return "null";
				HashMap<String, String> deviceInfo = (HashMap<String, String>) deviceInfoObj;
				String firmwareVersion = deviceInfo.get("firmwareVersion");
				if (firmwareVersion == null) {
						firmwareVersion = "";
				}

				return firmwareVersion;
		}

		final String getBatteryVoltage() {
				// The battery read also runs inline, and a missing result becomes the empty
				// string.
				String batteryVoltage = (String) sendCommandForResult(CommandBuilder.Command.GET_BATTERY_VOLTAGE);

				if (batteryVoltage == null) {
						batteryVoltage = "";
				}

				return batteryVoltage;
		}

		final void setMaxVolume(int maxVolume) {
				this.hasMaxVolume = true;
				this.maxVolume = maxVolume;
		}

		final void setReversed(boolean reversed) {
				this.hasReversed = true;
				this.reversed = reversed;
		}

		final void setAltMode(boolean altMode) {
				this.hasAltMode = true;
				this.altMode = altMode;
		}

		/**
		 * Generic commands get a 15-second timeout. If no microphone headset is found, the state
		 * goes from waiting back to idle through onNoDeviceDetected and nothing is started.
		 */
		private void sendCommand(final CommandBuilder.Command command) {
				if (controllerState == CSwiperControllerState.STATE_IDLE) {
						notifyWaitingForDevice();

						if (!isHeadsetWithMicrophone()) {
								notifyNoDeviceDetected();
								return;
						}

						startDecoder(command, new AudioCommandTask(handler, context, command, 15.0));
				}
		}

		/**
		 * Returns null when the commander is busy or no device is found. Otherwise it returns
		 * whatever startDecoder read inline, which is null for commands that run on the worker
		 * thread.
		 */
		private Object sendCommandForResult(final CommandBuilder.Command command) {
				Object result = null;
				if (controllerState == CSwiperControllerState.STATE_IDLE) {
						notifyWaitingForDevice();

						if (!isHeadsetWithMicrophone()) {
								notifyNoDeviceDetected();
								return null;
						}
						result = startDecoder(command, new AudioCommandTask(handler, context, command, 15.0));
				}

				return result;
		}

		private void sendSwipeCommand(
						final CommandBuilder.Command command, 
						String amount, int timeout, int checkCardMode,
						String[] wkLabels, String[] wkLoadKsns) {

				if (controllerState == CSwiperControllerState.STATE_IDLE) {
						notifyWaitingForDevice();

						if (!isHeadsetWithMicrophone()) {
								notifyNoDeviceDetected();
								return;
						}

						startDecoder(command, new AudioCommandTask(
								handler, 
								context, 
								command, 
								15.0, 
								amount, 
								timeout, 
								checkCardMode, 
								wkLabels, 
								wkLoadKsns));
				}
		}

		private void sendDataCommand(
						final CommandBuilder.Command command, 
						String stringToBeSent, int stringLength) {

				if (controllerState == CSwiperControllerState.STATE_IDLE) {
						notifyWaitingForDevice();

						if (!isHeadsetWithMicrophone()) {
								notifyNoDeviceDetected();
								return;
						}

						// The default timeout is 2 seconds. ENABLE_SWIPE_WITH_RANDOM_NUMBER gets
						// 15, and so does an EXCHANGE_DATA payload whose hex starts with E102 in
						// any case. For example, "e10200" is upper-cased to "E10200" and gets 15
						// seconds.
						double timeoutSeconds = 2.0;
						int forEncryption = -1;

						if (command == CommandBuilder.Command.ENABLE_SWIPE_WITH_RANDOM_NUMBER) {
								timeoutSeconds = 15.0;
						} else if (command == CommandBuilder.Command.EXCHANGE_DATA) {
								// Exchange data is flagged 0 for the task's encryption parameter.
								// Every other data command passes -1.
								forEncryption = 0;
								String newPollData = stringToBeSent.toUpperCase(Locale.US);
								if (newPollData.startsWith("E102")) {
										timeoutSeconds = 15.0;
								}
						}
						startDecoder(command, new AudioCommandTask(
								handler, 
								context, 
								command, 
								timeoutSeconds, 
								forEncryption, 
								stringToBeSent, 
								stringLength));
				}
		}

		private Object startDecoder(CommandBuilder.Command command, AudioCommandTask decoder) {
				Object obj = null;
				// Proceeds only directly after notifyWaitingForDevice. A call in any other state
				// returns null and leaves the task unused.
				if (controllerState == CSwiperControllerState.STATE_WAITING_FOR_DEVICE) {

						if (decoder == null) {
								notifyError(-2, "Failed to initialized.");
								return null;
						}

						// Re-registers the headset receiver in case release() removed it.
						registerHeadsetReceiver();

						this.decoder = decoder;
		
						if (hasMaxVolume) {
								this.decoder.setMaxVolume(maxVolume);
						}

						if (hasReversed) {
								this.decoder.setReversed(reversed);
						}

						if (hasAltMode) {
								this.decoder.setAltMode(altMode);
						}

						// The state is set to recording before the task runs, so status messages
						// handled during the command see a running session.
						controllerState = CSwiperControllerState.STATE_RECORDING;

						// These three reads run on the calling thread through startSession and
						// return their result directly. The state then stays STATE_RECORDING until
						// the handler's matching status case or a stop resets it.
						if (command == CommandBuilder.Command.GET_KSN_BLOCKED) {
								decoder.startSession();
								obj = decoder.getKsn();
						} else if (command == CommandBuilder.Command.GET_DEVICE_INFO) {
								decoder.startSession();
								obj = decoder.getDeviceInfo();
						} else if (command == CommandBuilder.Command.GET_BATTERY_VOLTAGE) {
								decoder.startSession();
								obj = decoder.getBatteryVoltage();
						} else {

								// All other commands run the task on a new thread and report only
								// through handler messages.
								workerThread = new Thread(this.decoder);
								workerThread.start();

						}
				}

				return obj;
		}

		// Stops an in-progress command and waits for its worker thread to finish.
		private void stopAndJoin() {

				// Asks the task to stop, then waits for the worker thread without a timeout. An
				// interrupt while waiting is swallowed, and the state is forced to idle in every
				// case.
				if (decoder != null) {
						decoder.stop();
				}

				try {
						if (workerThread != null && workerThread.isAlive()) {
								workerThread.join();
						}
				} catch (InterruptedException e) {}

				controllerState = CSwiperControllerState.STATE_IDLE;
		}

		private void notifyWaitingForDevice() {
				controllerState = CSwiperControllerState.STATE_WAITING_FOR_DEVICE;
				if (stateChangedListener != null) {
						stateChangedListener.onWaitingForDevice();
				}
		}

		private void notifyNoDeviceDetected() {
				controllerState = CSwiperControllerState.STATE_IDLE;
				if (stateChangedListener != null) {
						stateChangedListener.onNoDeviceDetected();
				}
		}

		private void notifyError(int errorCode, String errorMessage) {
				controllerState = CSwiperControllerState.STATE_IDLE;
				if (stateChangedListener != null) {
						stateChangedListener.onError(errorCode, errorMessage);
				}
		}

		public final void notifyExchangeDataReceived() {
				controllerState = CSwiperControllerState.STATE_IDLE;

				byte[] exchangeResponesData = null;
				// Spaces are stripped and the hex is decoded two characters per byte. An odd
				// length or any non-hex character yields null. For example, "0A 1B" becomes "0A1B"
				// and gives {0x0A, 0x1B}, while "0G" gives null. A null response is passed to the
				// callback as null.
				String hexString = decoder.getExchangeResponse();
				if (hexString == null) {
						exchangeResponesData = null;
				} else {
						hexString = hexString.replaceAll(" ", "");
						if (hexString.length() % 2 != 0) {
								exchangeResponesData = null;
						} else {
								exchangeResponesData = new byte[hexString.length() / 2];
								for (int i = 0; i < hexString.length() / 2; i++) {
										char high = hexString.charAt(i * 2);
										char low = hexString.charAt(i * 2 + 1);
										byte value = (byte) ((hexCharToNibble(high) << 4) + hexCharToNibble(low));
										if (hexCharToNibble(high) < 0 || hexCharToNibble(low) < 0) {
												exchangeResponesData = null;
												break;
										}
										exchangeResponesData[i] = value;
								}
						}
				}

				invokeCallback("onExchangeDataReceived", exchangeResponesData, new Class[]{ byte[].class });

		}

		public final void notifyApduResponseReceived() {
				controllerState = CSwiperControllerState.STATE_IDLE;
				invokeCallback("onApduResponseReceived", decoder.getExchangeResponse(), new Class[]{ String.class });
		}

		public final void notifyBatchApduResponseReceived() {
				controllerState = CSwiperControllerState.STATE_IDLE;
				invokeCallback("onBatchApduResponseReceived", decoder.getBatchResponses(), new Class[]{ HashMap.class });
		}

		public final void notifyEncryptDataCompleted() {
				controllerState = CSwiperControllerState.STATE_IDLE;
				String KsnHex = decoder.getKsn();
				String cardData = decoder.getEncryptedData();
				String maskedCardData = decoder.getEncryptedCardData();
				// Order matters: KSN, encrypted data, then encrypted card data, matching the three
				// String parameters of onEncryptDataCompleted.
				String[] result = new String[3];
				result[0] = KsnHex;
				result[1] = cardData;
				result[2] = maskedCardData;

				// the three strings are passed as separate arguments
				Method callback = null;

				try {
						callback = CSwiperController.CSwiperStateChangedListener.class.getMethod("onEncryptDataCompleted", new Class[] {String.class, String.class, String.class });
				} catch ( NoSuchMethodException e) {
				} catch ( SecurityException e) {
				}

				if (callback != null && stateChangedListener != null) {
						try {
								// Casting to Object[] makes invoke spread the array into three
								// separate arguments instead of passing it as one.
								callback.invoke(stateChangedListener, (Object[]) result);
								return;
						} catch (IllegalArgumentException e) {
						} catch (IllegalAccessException e) {
						} catch (InvocationTargetException e) {
						}
				}

				if (stateChangedListener != null) {
						stateChangedListener.onError(-1, "Failed to invoke callback");
				}
		}


		/**
		 * Finds the listener-interface method by name and exact parameter types, then calls it on
		 * the current listener. A failed lookup or an exception from the call, including one
		 * thrown inside the listener, is reported as onError(-1). With no listener, nothing
		 * happens.
		 */
		private void invokeCallback(String methodName, Object param, Class<?> parameterTypes[]) {
				// Dynamically call listener.onXxxx
				Method callback = null; 

				try {
						callback = CSwiperController.CSwiperStateChangedListener.class.getMethod(methodName, parameterTypes);
				} catch ( NoSuchMethodException e) {
				} catch ( SecurityException e) {
				}

				if (callback != null && stateChangedListener != null) {
						try {

								callback.invoke(stateChangedListener, param);
								return;
						} catch (IllegalArgumentException e) {
						} catch (IllegalAccessException e) {
						} catch (InvocationTargetException e) {
						}
				}

				if (stateChangedListener != null) {
						stateChangedListener.onError(-1, "Failed to invoke callback");
				}
		}

		/**
		 * This is the zero-argument form of invokeCallback, with the same failure reporting.
		 */
		private void invokeVoidCallback(String methodName) {
				// Dynamically call listener.onXxxx
				Method callback = null; 

				try {
						callback = CSwiperController.CSwiperStateChangedListener.class.getMethod(methodName);
				} catch ( NoSuchMethodException e) {
				} catch ( SecurityException e) {
				}

				if (callback != null && stateChangedListener != null) {
						try {
								callback.invoke(stateChangedListener);
								return;
						} catch (IllegalArgumentException e) {
						} catch (IllegalAccessException e) {
						} catch (InvocationTargetException e) {
						}
				}

				if (stateChangedListener != null) {
						stateChangedListener.onError(-1, "Failed to invoke callback");
				}
		}

		/**
		 * Returns the value 0 to 15 of one hex digit in either case, or -1 for any other
		 * character. For example, 'b' gives 11.
		 */
		private static byte hexCharToNibble(char ch) {
				byte nibble = (byte) -1;
				if ('0' <= ch && ch <= '9')
						nibble = (byte) (ch - '0');
				else if ('a' <= ch && ch <= 'f')
						nibble = (byte) (ch - 'a' + 10);
				else if ('A' <= ch && ch <= 'F')
						nibble = (byte) (ch - 'A' + 10);
				return nibble;
		}

		public static String bytesToHex(byte[] bytes) {
				if (bytes == null)
						return null;

				StringBuilder hex = new StringBuilder(bytes.length);

				for (int b : bytes)
						hex.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));

				return hex.toString();
		}

		public static String bytesToHexRange(byte[] bytes, int start, int size) {
				// Returns null when the range runs past the array. For example, length 4 with
				// start 2 and size 3 gives 5 > 4, so the result is null.
				if ((start + size) > bytes.length) {
						return null;
				}
				byte[] subBytes = new byte[size];
				for (int i = start; i < (start + size); i++) {
						subBytes[i-start] = bytes[i];
				}
				return bytesToHex(subBytes);
		}

		public static String hexToString(String hexString) {
				if (hexString == null) {
						return null;
				}
				StringBuilder sb = new StringBuilder();
				// Reads two hex digits at a time as one character code. For example, "4142"
				// becomes "AB".
				for (int i = 0; i < hexString.length(); i += 2) {
						String thisHex = hexString.substring(i, i+2);
						int intValue = Integer.parseInt(thisHex, 16);
						sb.append((char)intValue);
				}
				return sb.toString();
		}
}
