/*
 * Turns each public request into an AudioCommandTask, but only when the dispatcher is idle and a
 * headset with a microphone is plugged in. The task then runs on a worker thread, except for
 * KSN-by-command, device info and battery voltage, which run on the caller's thread and return
 * their result directly. Task events come back as what==2 messages to ResponseHandler on the main
 * looper. The handler maps each status to a state change and a listener call, some made directly
 * and some found by name through reflection. HeadsetReceiver watches plug and becoming-noisy
 * broadcasts, reports plug changes while connected, and stops the running task on unplug or noise.
 */
package com.bbpos.cswiper;

import static com.bbpos.cswiper.CommandBuilder.Command.*;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Locale;

/**
 * Sends reader commands through AudioCommandTask and tracks the state IDLE -> WAITING_FOR_DEVICE ->
 * RECORDING. Task events come back to the listener on the main looper. Every start path requires
 * STATE_IDLE, so a request made while another command is in progress is dropped without any
 * callback.
 */
final class CommandDispatcher {
	/**
	 * The mode constants are package-visible and not final, and isMode compares them by value
	 * against currentMode.
	 */
	static int MODE_BASIC    = 1;
	static int MODE_KEYED    = 2;
	static int MODE_E102    = 3;
	static int MODE_PIN_PAD = 4;
	private static int MODE_ENCRYPTED = 5;

	/**
	 * 7 equals none of the initial mode constant values, which run from 1 to 5.
	 */
	private static int DEFAULT_MODE = 7;
	
	/**
	 * currentMode is private and assigned only here, so isMode is true only for an argument equal
	 * to 7. With the initial constants, every branch guarded by isMode takes its else path; for
	 * example, enableSwipe sends ENABLE_SWIPE_WITH_WK.
	 */
	private static int currentMode = DEFAULT_MODE;

	/**
	 * IDLE accepts a new command. notifyWaitingForDevice moves to WAITING_FOR_DEVICE and runTask
	 * to RECORDING. Terminal task events, notifyNoDevice, stopTask and the handle* methods return
	 * it to IDLE.
	 */
	private CSwiperController.CSwiperControllerState state;
	
	/**
	 * Holds the last task given to runTask and is kept after that task ends. ResponseHandler drops
	 * every event while this is still null.
	 */
	private AudioCommandTask task;
	private ResponseHandler handler = new ResponseHandler(this);
	
	/**
	 * Holds the thread of the latest asynchronous task, so that stopTask can wait for it to end.
	 */
	private Thread workerThread;
	CSwiperController.CSwiperStateChangedListener listener;
	
	private HeadsetReceiver headsetReceiver;
	
	private Context context;
	
	/**
	 * Set only through setConnected, and it decides whether plug and unplug changes reach the
	 * listener.
	 */
	private boolean connected = false;
	/**
	 * Holds the last plug state seen, so that a broadcast repeating that state is ignored.
	 */
	private boolean headsetPlugged = false;
	/**
	 * Set by a becoming-noisy broadcast and cleared by the next headset-plug broadcast; while it
	 * is set, isHeadsetConnected reports false.
	 */
	private boolean noisy = false;
	
	/**
	 * Evaluated once at class initialization, after currentMode is already 7. With the initial
	 * constants neither the pin-pad test (4) nor the E102 test (3) matches, so the value is 17.
	 * Changing the mode constants later does not recompute it.
	 */
	private static final double timeout = isMode(MODE_PIN_PAD) ? 30 : isMode(MODE_E102) ? 15 : 17;
	
	private boolean closed = false;
	private boolean paused = false;
	
	private int lastStatus = -1;
	
	private boolean swiping = false;
	
	/**
	 * Written by getKsn and read in two places. runTask uses it to run the KSN request on the
	 * caller's thread, and ResponseHandler uses it to skip onGetKsnCompleted when the caller
	 * already receives the KSN as a return value.
	 */
	private boolean getKsnByCommand = false;
	
	public CommandDispatcher(Context context, CSwiperController.CSwiperStateChangedListener listener) {
		this.state = CSwiperController.CSwiperControllerState.STATE_IDLE;
		this.context = context;
		this.listener = listener;
		this.connected = false;
		this.headsetPlugged = false;
		this.noisy = false;
		this.getKsnByCommand = false;
		
		// Registering for the sticky headset-plug broadcast makes the system deliver the current
		// jack state to the receiver shortly afterwards, on the main thread.
		registerHeadsetReceiver();
	}
	
	/**
	 * When getByCommand is true, the call blocks and returns the KSN. It returns null if the
	 * dispatcher is busy, no headset is found, or the task yields none. Otherwise it starts an
	 * asynchronous command and returns null, and the KSN arrives through onGetKsnCompleted.
	 */
	final String getKsn(boolean getByCommand) {
		this.getKsnByCommand = getByCommand;
		if (getByCommand) {
			return (String)executeCommand(GET_KSN_BY_COMMAND);
		}
		else {
			// Outside encrypted mode this also sends GET_KSN_BY_COMMAND, but because
			// getKsnByCommand is now false, runTask puts it on a worker thread.
			startCommand(isMode(MODE_ENCRYPTED) ? GET_KSN : GET_KSN_BY_COMMAND);
			return null;
		}
	}
	
	final void enableSwipe() {
		// Keyed, pin-pad and encrypted modes send the plain swipe command. Every other mode sends
		// the working-key variant with no payload, no keys, encryption type 0 and key length 0.
		if (isMode(MODE_KEYED) || isMode(MODE_PIN_PAD) || isMode(MODE_ENCRYPTED))
			startCommand(ENABLE_SWIPE);
		else
			startCommandWithArgs(ENABLE_SWIPE_WITH_WK, null, 0, 0, null, null);
	}
	
	final void enableSwipeWithWorkingKeys(int encryptionType, String[] keys, String[] keyChecks) {
		// The working-key length argument is fixed at 16 on this path.
		startCommandWithArgs(ENABLE_SWIPE_WITH_WK, null, encryptionType, 16, keys, keyChecks);
	}
	
	final void enableSwipeWithRandomNumber(String data) {
		// data is hex text, so half its length is the byte count: "A1B2C3D4" gives 4, and an odd
		// length leaves the last digit out of the count.
		startStringCommand(ENABLE_SWIPE_WITH_RANDOM_NUMBER, data, data.length()/2);
	}
	
	final void exchangeDataBytes(byte[] data) {
		String dataInHex = CryptoUtils.bytesToHex(data);
		exchangeData(dataInHex);
	}
	
	final void exchangeData(String data) {
		// Sent on index 0, with the byte count again taken as half the hex length; six hex digits
		// give 3.
		startIndexedCommand(EXCHANGE_DATA, 0, data, data.length()/2);
	}
	
	final void setKey(int keyIndex) {
		// keyIndex 5 becomes the data "05", which is sent as one byte.
		startStringCommand(SET_KEY, "0" + keyIndex, 1);
	}
	
	final void encryptExternalData(String data) {
		startStringCommand(ENCRYPT_EXTERNAL_DATA, data, data.length()/2);
	}
	
	final void encryptExternalDataWithPrefix(String prefix, String data) {
		// The prefix is joined before counting, so the count covers both parts: prefix "0A" with
		// data "0B0C" gives "0A0B0C" and a count of 3.
		data = prefix + data;
		startStringCommand(ENCRYPT_EXTERNAL_DATA, data, data.length()/2);
	}
	
	final void exchangeApdu(String cmd) {
		startStringCommand(EXCHANGE_APDU, cmd, cmd.length()/2);
	}
	
	final void batchExchangeApdu(HashMap<Integer, String[]> data) {
		// 2.0f widens to the double timeout parameter, and no mode check changes it for batches.
		startBatchCommand(BATCH_EXCHANGE_APDU, data, 2.0f);
	}
	
	final void sendStatusRequest() {
		// A single byte of value 1, sent on index 1.
		String data = CryptoUtils.bytesToHex(new byte[]{(byte)0x01});
		startIndexedCommand(EXCHANGE_DATA, 1, data, data.length()/2);
	}
	
	final void sendPacket(String payload, String pid) {
		// Layout: byte 0 is 0x02, then the pid bytes, one length byte and the payload, with any
		// remaining bytes left zero. The 10 extra bytes cover the header only if pid is at most 8
		// bytes. For example, pid "0A0B" and payload "AABBCC" give 13 bytes: the length byte 3 at
		// position 3, the payload at 4 to 6, and zeros at 7 to 12.
		int length = 10 + payload.length()/2;
		byte[] packet = new byte[length];

		packet[0] = (byte)0x02;
		byte[] pidBytes = CryptoUtils.hexToBytes(pid);
		System.arraycopy(pidBytes, 0, packet, 1, pidBytes.length);

		int pos = 1 + pidBytes.length;

		// The cast keeps only the low 8 bits, so a payload of 256 bytes or more is recorded modulo
		// 256.
		packet[pos++] = (byte)(payload.length()/2);

		byte[] payloadBytes = CryptoUtils.hexToBytes(payload);
		System.arraycopy(payloadBytes, 0, packet, pos, payloadBytes.length);

		String packetInHex = CryptoUtils.bytesToHex(packet);
		// The length passed here is the whole packet's byte count, not the payload's.
		startIndexedCommand(EXCHANGE_DATA, 1, packetInHex, packet.length);
	}

	final void setAllinpayMasterKey(String data, int keyIndex) {
		// keyIndex is passed in startStringCommand's dataLength argument, alongside index -1 and
		// the 2.0 timeout.
		startStringCommand(CommandBuilder.Command.SET_ALLINPAY_MASTER_KEY, data, keyIndex);
	}
	
	final void pinEntryByCommand(CSwiperController.PINMode mode) {
		// Uses the same idle-and-headset gate as startCommand, but the task also receives the PIN
		// mode and always uses the class timeout.
		if (state == CSwiperController.CSwiperControllerState.STATE_IDLE) {
			notifyWaitingForDevice();
			
			if (!isHeadsetConnected()) {
				notifyNoDevice();
				return;
			}
			runTask(PIN_ENTRY_BY_COMMAND, new AudioCommandTask(handler, context, PIN_ENTRY_BY_COMMAND, timeout, mode));
		}
	}
	
	final void enableSwipeWithWkAndAmount(String amount, int encryptionType, int workingKeyIndex, String[] keys, String[] keyChecks) {
		startCommandWithArgs(ENABLE_SWIPE_WITH_PIN_AND_AMOUNT, amount, encryptionType, workingKeyIndex, keys, keyChecks);
	}
	
	final void sendPinKeyLocation(CSwiperController.PINKeyLocation location) {
		startLocationCommand(SEND_PIN_KEY_LOCATION, location);
	}
	
	final void stop() {
		stopTask();
	}
	
	final CSwiperController.CSwiperControllerState getState() {
		return this.state;
	}
	
	/**
	 * A becoming-noisy broadcast overrides the jack state until the next plug broadcast arrives.
	 */
	final boolean isHeadsetConnected() {
		if (noisy) return false;
		
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_HEADSET_PLUG);
		// Passing a null receiver only reads the last sticky headset-plug intent and registers
		// nothing; null means no such broadcast has been sent yet.
		Intent intent = context.registerReceiver(null, filter);
		if (intent == null) return false;
		
		int state = intent.getExtras().getInt("state");
		int microphone = intent.getExtras().getInt("microphone");
		// Both values must be 1. Headphones without a microphone report microphone 0 and count as
		// absent.
		return (state == 1 && microphone == 1);
	}
	
	final boolean isConnected() {
		return this.connected;
	}
	
	final void setConnected(boolean connected) {
		if (this.connected != connected) {
			if (connected) {
				// On becoming connected, headsetPlugged is refreshed from the sticky intent, so
				// the receiver's duplicate check compares against the current jack state.
				headsetPlugged = isHeadsetConnected();
			}
			this.connected = connected;
		}
	}
	
	final void release() {
		// The null check makes a second release skip unregistering, and the catch covers a
		// receiver the system no longer holds.
		if (headsetReceiver != null) {
			try { context.unregisterReceiver(headsetReceiver); }
			catch (IllegalArgumentException e) { /* BroadcastReceiver not registered */ }
			headsetReceiver = null;
		}
		// Blocks until any worker thread has finished. A later command still works, because
		// runTask registers a fresh receiver.
		stopTask();
		
		// encourage gc
		System.gc();
	}
	
	private void registerHeadsetReceiver() {
		// The null check prevents registering twice, since runTask calls this before every task.
		if (headsetReceiver == null) {
			headsetReceiver = new HeadsetReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_HEADSET_PLUG);
			filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
			context.registerReceiver(headsetReceiver, filter);
		}
	}
	
	/**
	 * Check if the device's product ID matches the current mode.
	 * @return  true if matched
	 */
	final boolean isProductIdMatch() {
		@SuppressWarnings("unchecked")
		HashMap<String, Object> deviceInfoMap = (HashMap<String, Object>)executeCommand(GET_DEVICE_INFO);
		// null covers a busy dispatcher, a missing headset and a task that returned no info.
		if (deviceInfoMap == null)
			return false;
		String productID = (String)deviceInfoMap.get("productID");
		try {
			int productIdFromDevice = Integer.parseInt(productID);
			// The device's productID must be 1 in E102 mode and 0 otherwise. A missing or
			// non-numeric value throws inside the try, which yields false.
			int productIdFromObject = isMode(MODE_E102) ? 1 : 0;
			return (productIdFromDevice == productIdFromObject);
		}
		catch (Exception e) {
			return false;
		}
	}
		
	final String getFirmwareVersion() {
		@SuppressWarnings("unchecked")
		HashMap<String, Object> deviceInfoMap = (HashMap<String, Object>)executeCommand(GET_DEVICE_INFO);
		if (deviceInfoMap == null)
			return "null";
		String firmwareVersion = (String)deviceInfoMap.get("firmwareVersion");
		if (firmwareVersion == null)
			firmwareVersion = "";
		return firmwareVersion;
	}
	
	final String getBatteryVoltage() {
		String batteryVoltage = (String)executeCommand(GET_BATTERY_VOLTAGE);
		// A busy dispatcher, a missing headset and a missing reading all yield the empty string.
		if (batteryVoltage == null)
			batteryVoltage = "";
		return batteryVoltage;
	}
	
	/**
	 * Receives headset-plug and becoming-noisy broadcasts on the main thread and updates the
	 * enclosing dispatcher's flags directly.
	 */
	final class HeadsetReceiver extends BroadcastReceiver {

		private CommandDispatcher owner;

		private HeadsetReceiver() {
			// Lets the posted runnables below reach the dispatcher's handler and listener.
			owner = CommandDispatcher.this;
		}

		public void onReceive(Context context, Intent intent) {
			// A becoming-noisy broadcast marks the jack unusable and stops the running task. Its
			// action does not match the plug branch below, so processing ends there.
			if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
				noisy = true;
				stopTask();
			}
			
			final String action = intent.getAction();
			if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
				// Any plug broadcast clears noisy, even one that reports an unplug.
				noisy = false;
				int state = intent.getExtras().getInt("state");
				int microphone = intent.getExtras().getInt("microphone");
				boolean headset = (state == 1 && microphone == 1);
				// The sticky intent delivered at registration, or a repeated broadcast, ends here
				// when it matches the state already known.
				if (headset == headsetPlugged)
					return;
				headsetPlugged = headset;
				if (headsetPlugged) {
					if (connected) {
						// Posting through the handler runs the callback on the main looper after
						// this broadcast has been handled.
						owner.handler.post(new Runnable() {
							public void run() {
								if (owner.listener != null) {
									owner.listener.onDevicePlugged();
								}
							}
						});
					}
				}
				else {
					if (connected) {
						owner.handler.post(new Runnable() {
							public void run() {
								if (owner.listener != null) {
									owner.listener.onDeviceUnplugged();
								}
							}
						});
					}
					// An unplug stops the running task whether or not connected is set.
					stopTask();
				}
			}
		}
	}
	
	static boolean isMode(int checkMode) {
		return currentMode == checkMode;
	}
	
	// helper methods
	
	private void startCommand(CommandBuilder.Command cmd) {
		// Every start path follows this order. It posts onWaitingForDevice first, then checks the
		// jack. With no headset the state returns to IDLE and onNoDeviceDetected follows, so the
		// listener sees both callbacks in that order.
		if (state == CSwiperController.CSwiperControllerState.STATE_IDLE) {
			notifyWaitingForDevice();
			
			if (!isHeadsetConnected()) {
				notifyNoDevice();
				return;
			}
			runTask(cmd, new AudioCommandTask(handler, context, cmd, timeout));
		}
	}
	
	@SuppressWarnings("unchecked")
	private Object executeCommand(CommandBuilder.Command cmd) {		
		// Synchronous requests skip notifyWaitingForDevice, so they post neither
		// onWaitingForDevice nor onNoDeviceDetected. They set WAITING_FOR_DEVICE themselves
		// because runTask only proceeds from that state, and restore IDLE once the blocking call
		// returns.
		if (state == CSwiperController.CSwiperControllerState.STATE_IDLE) {
			if (!isHeadsetConnected())
				return null;
			state = CSwiperController.CSwiperControllerState.STATE_WAITING_FOR_DEVICE;
			Object result = runTask(cmd, new AudioCommandTask(handler, context, cmd, timeout));
			state = CSwiperController.CSwiperControllerState.STATE_IDLE;
			return result;
		}
		else {
			return null;
		}
	}
	
	private void startCommandWithArgs(CommandBuilder.Command cmd, String payload, int encryptionType, int workingKeyLength, String[] keys, String[] keyChecks) {

		if (state == CSwiperController.CSwiperControllerState.STATE_IDLE) {
			notifyWaitingForDevice();
			
			if (!isHeadsetConnected()) {
				notifyNoDevice();
				return;
			}
			runTask(cmd, new AudioCommandTask(handler, context, cmd, timeout, payload, encryptionType, workingKeyLength, keys, keyChecks));
		}
	}
	
	private void startStringCommand(CommandBuilder.Command cmd, String data, int dataLength) {
		if (state == CSwiperController.CSwiperControllerState.STATE_IDLE) {
			notifyWaitingForDevice();
			
			if (!isHeadsetConnected()) {
				notifyNoDevice();
				return;
			}

			// The random-number swipe uses the class timeout; every other string command gets 2.0.
			double timeout = (cmd == ENABLE_SWIPE_WITH_RANDOM_NUMBER) ? CommandDispatcher.timeout : 2.0;
			runTask(cmd, new AudioCommandTask(handler, context, cmd, timeout, -1, data, dataLength));
		}
	}
	
	private void startIndexedCommand(CommandBuilder.Command cmd, int index, String data, int dataLength) {
		if (state == CSwiperController.CSwiperControllerState.STATE_IDLE) {
			notifyWaitingForDevice();
			
			if (!isHeadsetConnected()) {
				notifyNoDevice();
				return;
			}

			double timeout = 2.0;
			// In E102 mode, data that starts with "E102" in any letter case gets the class
			// timeout. Locale.US keeps the upper-casing independent of the device's language.
			if (isMode(MODE_E102))
				timeout = data.toUpperCase(Locale.US).startsWith("E102") ? CommandDispatcher.timeout : 2.0;
			
			runTask(cmd, new AudioCommandTask(handler, context, cmd, timeout, index, data, dataLength));
		}
	}
	
	private void startBatchCommand(CommandBuilder.Command cmd, HashMap<Integer, String[]> lines, double timeout) {
		if (state == CSwiperController.CSwiperControllerState.STATE_IDLE) {
			notifyWaitingForDevice();
			
			if (!isHeadsetConnected()) {
				notifyNoDevice();
				return;
			}

			runTask(cmd, new AudioCommandTask(handler, context, cmd, timeout, lines));
		}
	}

	/**
	 * Acts only while a task is RECORDING, handing the location to that running task; in any other
	 * state the call is ignored without a callback.
	 */
	private void startLocationCommand(CommandBuilder.Command cmd, CSwiperController.PINKeyLocation location) {
		if (state == CSwiperController.CSwiperControllerState.STATE_RECORDING) {
			task.startPinEntry(cmd, location);
		}
	}
	
	/**
	 * Proceeds only from WAITING_FOR_DEVICE; a null task resets to IDLE and posts onError(-2).
	 * State becomes RECORDING before the task starts. Three command kinds run on the caller's
	 * thread through startSession and return their result. Every other command gets a new worker
	 * thread and returns null, with results arriving later through ResponseHandler.
	 */
	private Object runTask(CommandBuilder.Command cmd, AudioCommandTask executeTask) {
		if (state == CSwiperController.CSwiperControllerState.STATE_WAITING_FOR_DEVICE) {
			if (executeTask == null) {
				state = CSwiperController.CSwiperControllerState.STATE_IDLE;
				handler.post(new Runnable() {
					public void run() {
						if (listener != null)
							listener.onError(-2, "");
					}
				});
				return null;
			}
			
			registerHeadsetReceiver();
			
			task = executeTask;
			state = CSwiperController.CSwiperControllerState.STATE_RECORDING;
			// GET_KSN_BY_COMMAND sent with getKsnByCommand false falls through to the
			// worker-thread branch.
			if (cmd == GET_KSN_BY_COMMAND && getKsnByCommand) {
				task.startSession();
				return task.getKsn();
			}
			else if (cmd == GET_DEVICE_INFO) {
				task.startSession();
				return task.getDeviceInfo();
			}
			else if (cmd == GET_BATTERY_VOLTAGE) {
				task.startSession();
				return task.getBatteryVoltage();
			}
			else {
				workerThread = new Thread(task);
				workerThread.start();
			}
		}
		return null;
	}
	
	/**
	 * Asks the task to stop, then waits for its worker thread, so the caller blocks until the
	 * thread exits. An interrupt is swallowed, and the state becomes IDLE in every case. When
	 * called from HeadsetReceiver, this wait happens on the main thread.
	 */
	private void stopTask() {
		if (task != null)
			task.stop();
		
		try {
			if (workerThread != null && workerThread.isAlive()) {
				workerThread.join();
			}
		}
		catch (InterruptedException e) { }
		state = CSwiperController.CSwiperControllerState.STATE_IDLE;
	}
	
	private void notifyWaitingForDevice() {
		// The state changes at once, while the callback runs later on the main looper, so the
		// isHeadsetConnected check that follows already sees WAITING_FOR_DEVICE.
		state = CSwiperController.CSwiperControllerState.STATE_WAITING_FOR_DEVICE;
		handler.post(new Runnable() {
			public void run() {
				if (listener != null)
					listener.onWaitingForDevice();
			}
		});
	}
	
	private void notifyNoDevice() {
		state = CSwiperController.CSwiperControllerState.STATE_IDLE;
		handler.post(new Runnable() {
			public void run() {
				if (listener != null)
					listener.onNoDeviceDetected();
			}
		});
	}
	
	private void notifyListener(String methodName) {
		Method method = null;
		try {
			// getMethod needs the exact public name, on any interface the listener implements. A
			// missing method or a failed invoke is reported as onError(-1).
			method = listener.getClass().getMethod(methodName);
			method.setAccessible(true);
		} catch (SecurityException e) {  
        } catch (NoSuchMethodException e) { }
        
        if (method != null) {
            try {
				method.invoke(listener);
                return;
			} catch (IllegalArgumentException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
				// The listener's own exception is printed, and the call still ends in onError(-1)
				// below.
				e.getTargetException().printStackTrace();
			}
        }
		
		// report the failed callback to the listener
		if (listener != null)
			listener.onError(-1, "Failed to invoke callback");
	}
	
	private void invokeListener(String methodName, Object arg, Class<?>[] argClass) {
        Method method = null;
        try {
			// getMethod matches parameter types exactly: boolean.class, String.class,
			// HashMap.class or byte[].class. A listener method declared with Boolean or Map is
			// therefore not found, and onError(-1) follows.
			method = listener.getClass().getMethod(methodName, argClass);
			method.setAccessible(true);
		} catch (SecurityException e) {  
        } catch (NoSuchMethodException e) { }
        
        if (method != null) {
            try {
				// A boolean argument arrives boxed, and invoke unboxes it for the primitive
				// parameter.
				method.invoke(listener, arg);
                return;
			} catch (IllegalArgumentException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
				e.getTargetException().printStackTrace();
			}
        }

		// report the failed callback to the listener
		if (listener != null)
			listener.onError(-1, "Failed to invoke callback");
	}
	
	/**
	 * Runs every callback on the main looper. The weak reference means queued messages do not keep
	 * a discarded dispatcher reachable.
	 */
	static final class ResponseHandler extends Handler {
		private WeakReference<CommandDispatcher> ownerRef;
		ResponseHandler(CommandDispatcher dispatcher) {
			super(Looper.getMainLooper());
			ownerRef = new WeakReference<CommandDispatcher>(dispatcher);
		}
		public final void handleMessage(Message msg) {
			CommandDispatcher owner = ownerRef.get();
			// message 2 carries a task event in arg1; none is acted on once the dispatcher is gone
			if (msg.what == 2) {
				if (owner == null || owner.task == null)
					return;
				
				// arg1 is an ordinal, so reordering AudioCommandTask.Status changes which case runs.
				AudioCommandTask.Status event = AudioCommandTask.Status.values()[msg.arg1];
				switch (event) {
				// Terminal events set IDLE before calling the listener, so the listener may start
				// the next command from inside its callback.
				case FAIL_TO_START:
					owner.state = CSwiperController.CSwiperControllerState.STATE_IDLE;
					if (owner.listener != null) {
						owner.listener.onError(-2, (String)msg.obj);
					}
					break;
				case ERROR:
					owner.state = CSwiperController.CSwiperControllerState.STATE_IDLE;
					if (owner.listener != null) {
						owner.listener.onError(-1, (String)msg.obj);
					}
					break;
				case INTERRUPTED:
					owner.state = CSwiperController.CSwiperControllerState.STATE_IDLE;
					if (owner.listener != null) {
						owner.listener.onInterrupted();
					}
					break;
				case TIMEOUT:
					owner.state = CSwiperController.CSwiperControllerState.STATE_IDLE;
					if (owner.listener != null) {
						owner.listener.onTimeout();
					}
					break;
				case NO_DEVICES_DETECTED:
					// notifyNoDevice posts onNoDeviceDetected, so unlike the other cases this
					// callback arrives one message later.
					owner.notifyNoDevice();
					break;
				case NO_KSN_DETECTED:
				case DECODE_KSN_FAIL:
					owner.state = CSwiperController.CSwiperControllerState.STATE_IDLE;
					if (owner.listener != null) {
						owner.listener.onError(-3, "");
					}
					break;
				case NO_ACK_DETECTED:
				case DECODE_ACK_FAIL:
					owner.state = CSwiperController.CSwiperControllerState.STATE_IDLE;
					if (owner.listener != null) {
						owner.listener.onError(-9, "");
					}
					break;
				case NO_EXCHANGE_DATA_RESPONSE_DETECTED:
					owner.state = CSwiperController.CSwiperControllerState.STATE_IDLE;
					if (owner.listener != null) {
						owner.listener.onError(-10, "");
					}
					break;
				case NO_APDU_RESPONSE_DETECTED:
					owner.state = CSwiperController.CSwiperControllerState.STATE_IDLE;
					if (owner.listener != null) {
						owner.listener.onError(-10, "");
					}
					break;
				case NO_ENCRYPTED_DATA_DETECTED:
					owner.state = CSwiperController.CSwiperControllerState.STATE_IDLE;
					if (owner.listener != null) {
						owner.listener.onError(-11, "");
					}
					break;
				// Progress events leave the state at RECORDING, because the task is still running.
				case RECORDING_CARD:
					owner.notifyListener("onWaitingForCardSwipe");
					break;
				case RECORDING_PIN:
					// Only arg2 value 1 announces the PIN prompt; other values produce no
					// callback.
					if (msg.arg2 == 1) {
						owner.notifyListener("onWaitingForPinEntry");
					}
					break;
				case INVALID_INPUT_DATA:
					owner.state = CSwiperController.CSwiperControllerState.STATE_IDLE;
					if (owner.listener != null) {
						owner.listener.onError(-6, "");
					}
					break;
				case FAIL_TO_START_CARD_SWIPE:
					owner.state = CSwiperController.CSwiperControllerState.STATE_IDLE;
					if (owner.listener != null) {
						owner.listener.onError(-7, "");
					}
					break;
				case INVALID_WORKING_KEYS:
					owner.state = CSwiperController.CSwiperControllerState.STATE_IDLE;
					if (owner.listener != null) {
						owner.listener.onError(-6, "Invalid working key pair(s).");
					}
					break;
				case WORKING_KEYS_RECEIVE_FAILED:
					owner.state = CSwiperController.CSwiperControllerState.STATE_IDLE;
					if (owner.listener != null) {
						owner.listener.onError(-7, "");
					}
					break;
				case FAIL_TO_ENTER_PIN_ENTRY:
					owner.state = CSwiperController.CSwiperControllerState.STATE_IDLE;
					if (owner.listener != null) {
						owner.listener.onError(-8, "");
					}
					break;
				case SET_MASTER_KEY_SUCC:
					owner.state = CSwiperController.CSwiperControllerState.STATE_IDLE;
					owner.invokeListener("onSetMasterKeyCompleted", true, new Class[] { boolean.class });
					break;
				case SET_MASTER_KEY_FAIL:
					owner.state = CSwiperController.CSwiperControllerState.STATE_IDLE;
					owner.invokeListener("onSetMasterKeyCompleted", false, new Class[] { boolean.class });
					break;
				case CARD_SWIPE_DETECTED:
					owner.notifyListener("onCardSwipeDetected");
					break;
				// A cancelled PIN entry returns to IDLE without calling the listener.
				case PIN_ENTRY_CANCEL:
					owner.state = CSwiperController.CSwiperControllerState.STATE_IDLE;
					break;
				case EPB_DETECTED:
					owner.notifyListener("onEPBDetected");
					break;
				case DECODE_DEVICE_INFO_SUCCESS:
				case DECODE_BATTERY_VOLTAGE_SUCCESS:
				case CARD_SWIPE_ENABLED:
					// These end without a callback; device info and voltage reach the caller as
					// runTask's return value.
					owner.state = CSwiperController.CSwiperControllerState.STATE_IDLE;
					break;
				case DECODE_KSN_SUCCESS:
					owner.state = CSwiperController.CSwiperControllerState.STATE_IDLE;
					if (!owner.getKsnByCommand)
						owner.invokeListener("onGetKsnCompleted", (String)msg.obj, new Class[] { String.class });
					break;
				case DECODE_CARD_SUCCESS:
				case DECODE_CARD_WITH_PIN_ENTRY_NOT_REQUIRED:
				case DECODE_EPB_SUCCESS:
				case PIN_ENTER_WITHOUT_PIN:
					owner.state = CSwiperController.CSwiperControllerState.STATE_IDLE;
					owner.invokeListener("onDecodeCompleted", (HashMap<String, String>)msg.obj, new Class[] { HashMap.class });
					break;
				case DECODE_PIN_SUCCESS:
					// arg2 carries the key code. Code 14 produces no callback at all. Codes 10 to
					// 13 and 15 to 17 map to named keys, and any other value becomes KEY_UNKNOWN;
					// for example, 13 gives KEY_ENTER. The state stays RECORDING so that entry can
					// continue.
					if (msg.arg2 != 14) {
						CSwiperController.PINKey pinKey = CSwiperController.PINKey.KEY_UNKNOWN;
						switch (msg.arg2) {
							case 10: pinKey = CSwiperController.PINKey.KEY_PIN; break;
							case 11: pinKey = CSwiperController.PINKey.KEY_BACK; break;
							case 12: pinKey = CSwiperController.PINKey.KEY_CANCEL; break;
							case 13: pinKey = CSwiperController.PINKey.KEY_ENTER; break;
							case 15: pinKey = CSwiperController.PINKey.KEY_CLEAR; break;
							case 16: pinKey = CSwiperController.PINKey.KEY_ENTER_WITHOUT_PIN; break;
							case 17: pinKey = CSwiperController.PINKey.KEY_ENTER_INVALID_PIN_LENGTH; break;
						}
						owner.invokeListener("onPinEntryDetected", pinKey, new Class[] { CSwiperController.PINKey.class });
					}
					break;
				case DECODE_CARD_FAIL:
				case DECODE_PIN_FAIL:
				case DECODE_EPB_FAIL:
					owner.state = CSwiperController.CSwiperControllerState.STATE_IDLE;
					owner.invokeListener("onDecodeError", (CSwiperController.DecodeResult)msg.obj, new Class[] { CSwiperController.DecodeResult.class });
					break;
				case DECODE_EXCHANGE_DATA_RESPONSE_SUCC:
					// handleResponse sets IDLE itself and checks the map before calling the
					// listener.
					owner.handleResponse((HashMap<String, Object>)msg.obj);
					break;
				case DECODE_EXCHANGE_DATA_RESPONSE_FAIL:
				case DECODE_APDU_RESPONSE_FAIL:
					owner.state = CSwiperController.CSwiperControllerState.STATE_IDLE;
					if (owner.listener != null) {
						owner.listener.onError(-10, "");
					}
					break;
				case DECODE_APDU_RESPONSE_SUCC:
					owner.handleApduResponse((String)msg.obj);
					break;
				case BATCH_EXCHANGE_APDU:
					owner.handleBatchApduResponse((HashMap<Integer, String>)msg.obj);
					break;
				case DECODE_ENCRYPTED_DATA_SUCCESS:
					owner.handleEncryptResponse((HashMap<String, String>)msg.obj);
					break;
				case DECODE_ENCRYPTED_DATA_FAIL:
					owner.state = CSwiperController.CSwiperControllerState.STATE_IDLE;
					if (owner.listener != null) {
						owner.listener.onError(-11, "");
					}
					break;
				}
			}
			// Messages with any other what value, and handled ones as well, then go through
			// Handler's default handling.
			super.handleMessage(msg);
		}
	}

	@SuppressWarnings("unchecked")
	public final void handleResponse(HashMap<String, Object> hashMap) {
		// IDLE is set first, so every return path below leaves the dispatcher idle, including a
		// cmdSetID other than 0 or 1, which gets no callback.
		state = CSwiperController.CSwiperControllerState.STATE_IDLE;
		if (hashMap == null) {
			if (listener != null)
				listener.onError(-10, "");
			return;
		}
		
		int cmdSetID = (Integer)hashMap.get("cmdSetID");
		String data = (String)hashMap.get("data");

		if (data == null) {
			if (listener != null)
				listener.onError(-10, "");
			return;
		}

		if (cmdSetID == 0) {
			// cmdSetID 0 hands the listener raw bytes converted from the hex data.
			byte[] dataInByte = CryptoUtils.hexToBytes(data);
			invokeListener("onExchangeDataReceived", dataInByte, new Class[] { byte[].class });
			
		} else if (cmdSetID == 1) {
			// viPOS response
			if (data.length() < 4) {
				if (listener != null)
					listener.onError(-10, "");
				return;
			}
			
			// data is read as digit pairs: characters 0 to 1 give the key type and 2 to 3 the
			// operation, and only operation 1 is accepted. For example, "0101" followed by 20
			// digits gives key type 1 and operation 1.
			int operation = Integer.parseInt(data.substring(2, 4));
			if (operation != 1) {
				if (listener != null)
					listener.onError(-10, "");
				return;
			}
			
			int keyType = Integer.parseInt(data.substring(0, 2));
			// the mapping takes 20 digits after the first four, the EPB 16
			if ((keyType == 1 && data.length() < 24) || (keyType == 2 && data.length() < 20)) {
				if (listener != null)
					listener.onError(-10, "");
				return;
			}
			// Key type 1 passes characters 4 to 23 and key type 2 passes characters 4 to 19. Any
			// other key type with operation 1 ends without a callback.
			if (keyType == 1) {
				// received PIN pad mapping from viPOS
				invokeListener("onReturnPinPadMappingFromViPOS", data.substring(4, 24), new Class[] { String.class });
			} else if (keyType == 2) {
				// received EPB from viPOS
				invokeListener("onReturnEPBFromViPOS", data.substring(4, 20), new Class[] { String.class });
			}
		}
	}

	public final void handleApduResponse(String data) {
		// IDLE is set before the callback, so the listener can send the next APDU from inside it.
		state = CSwiperController.CSwiperControllerState.STATE_IDLE;
		invokeListener("onApduResponseReceived", data, new Class[] { String.class });
	}

	public final void handleBatchApduResponse(HashMap<Integer, String> map) {
		state = CSwiperController.CSwiperControllerState.STATE_IDLE;
		invokeListener("onBatchApduResponseReceived", map, new Class[] { HashMap.class });
	}
	
	public final void handleEncryptResponse(HashMap<String, String> map) {
		state = CSwiperController.CSwiperControllerState.STATE_IDLE;
		invokeListener("onEncryptDataCompleted", map, new Class[] { HashMap.class });
	}
}
