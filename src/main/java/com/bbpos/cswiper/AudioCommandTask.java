/*
 * Runs one command session with an audio-jack card device: it builds a command frame, plays it on
 * the music stream at a forced volume, records the microphone at 44100 Hz and feeds every sample
 * to SwipeDecoder until a frame, a timeout or stop() ends the session. Each read of readChunkSize
 * samples counts as one tick, and every timeout is a count of ticks. Commands with several phases
 * (acknowledgement, swipe, PIN entry, encrypted PIN block, or one APDU after another in a batch)
 * move through one loop by resetting elapsedTime, dataDetected, swipeWaiting and timeout. Results
 * reach the caller as Handler messages with what 2, and the decoded values stay in fields for the
 * getters. Each session ends in stopAndNotify, which releases the recorder and track and puts the
 * volume back.
 */
package com.bbpos.cswiper;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder.AudioSource;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.Process;

import com.bbpos.cswiper.CommandBuilder.Command;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Set up entirely by one of the constructors and then run on a worker thread. Only running and
 * state are volatile; they are the fields that stop() changes from another thread while the loop
 * reads them.
 */
final class AudioCommandTask implements Runnable
{
	/**
	 * A constant's ordinal is sent as arg1 of every message, so adding or reordering constants
	 * changes the numbers that receivers see. The constant last passed to notifyStatus or
	 * notifyStatusCode is also kept in state and read by the loop as its current phase.
	 */
	enum Status
	{
		IDLE,
		FAIL_TO_START,
		ERROR,
		INTERRUPTED,
		TIMEOUT,
		
		NO_DEVICES_DETECTED,
		NO_DEVICE_INFO_DETECTED,
		NO_BATTERY_VOLTAGE_DETECTED,
		NO_KSN_DETECTED,
		NO_ACK_DETECTED,
		NO_EXCHANGE_DATA_RESPONSE_DETECTED,
		NO_APDU_RESPONSE_DETECTED,
		NO_ENCRYPTED_DATA_DETECTED,
		
		RECORDING_INFO,
		RECORDING_KSN,
		RECORDING_CARD,
		RECORDING_PIN,
		RECORDING_EPB,
		CARD_SWIPE_ENABLED,
		INVALID_INPUT_DATA,
		FAIL_TO_START_CARD_SWIPE, 
		INVALID_WORKING_KEYS, 
		WORKING_KEYS_RECEIVE_FAILED, 
		PIN_ENTRY_ENABLED, 
		FAIL_TO_ENTER_PIN_ENTRY,
		SET_MASTER_KEY_SUCC,
		SET_MASTER_KEY_FAIL,
		
		CARD_SWIPE_DETECTED,
		
		PIN_ENTER_WITHOUT_PIN,
		PIN_ENTRY_CANCEL, 
		EPB_DETECTED, 
		DECODING_INFO, 
		DECODING_KSN, 
		DECODING_CARD, 
		DECODING_PIN, 
		DECODING_EPB, 
		
		DECODE_DEVICE_INFO_SUCCESS, 
		DECODE_BATTERY_VOLTAGE_SUCCESS, 
		DECODE_KSN_SUCCESS, 
		DECODE_CARD_SUCCESS, 
		DECODE_PIN_SUCCESS, 
		DECODE_EPB_SUCCESS, 
		
		DECODE_DEVICE_INFO_FAIL, 
		DECODE_BATTERY_VOLTAGE_FAIL, 
		DECODE_KSN_FAIL, 
		DECODE_CARD_FAIL, 
		DECODE_PIN_FAIL, 
		DECODE_EPB_FAIL, 
		DECODE_ACK_FAIL, 
		DECODE_CARD_WITH_PIN_ENTRY_REQUIRED, 
		DECODE_CARD_WITH_PIN_ENTRY_NOT_REQUIRED, 
		DECODE_EXCHANGE_DATA_RESPONSE_SUCC,
		DECODE_EXCHANGE_DATA_RESPONSE_FAIL,
		DECODE_APDU_RESPONSE_SUCC,
		DECODE_APDU_RESPONSE_FAIL,
		BATCH_EXCHANGE_APDU, 
		DECODE_ENCRYPTED_DATA_SUCCESS,
		DECODE_ENCRYPTED_DATA_FAIL,
	}
	
	/**
	 * Number of reads per second. It is 25 on API level 7 and on two specific device identifiers,
	 * and 100 everywhere else; with 44100 Hz recording a tick then lasts 40 ms or 10 ms.
	 */
	private static final int timeScale = (((Build.VERSION.SDK_INT == 7) || Build.MODEL.equalsIgnoreCase("XT702") || Build.MANUFACTURER.equalsIgnoreCase("Sony Ericsson")) ? 25 : 100);
	
	
	/**
	 * These device-dependent settings are read once per instance and given only to the decoder
	 * constructor on the next line.
	 */
	private final int decoderFlags = DeviceQuirks.getBoostLevel();
	private final SwipeDecoder.TimeoutMode timeoutMode = DeviceQuirks.getSilenceMode(false);
	private final SwipeDecoder.SwiperType swiperType = DeviceQuirks.getModeForDevice();
	
	/**
	 * The 44100 passed here matches the recorder's sample rate, so the decoder's sample timing
	 * lines up with what read() delivers.
	 */
	private SwipeDecoder decoder = new SwipeDecoder(timeoutMode, 2000, 44100, swiperType, null, decoderFlags);
	private AudioRecord recorder;
	private AudioTrack playTrack;
	/**
	 * Samples per read, so that one read covers 1/timeScale of a second: 441 samples (10 ms) at
	 * timeScale 100, or 1764 samples (40 ms) at 25.
	 */
	private static final int readChunkSize = 44100 / timeScale;

	/**
	 * Durations converted from seconds to ticks: half a second here, 50 ticks at timeScale 100 and
	 * 12 at 25 after the cast drops the fraction.
	 */
	private static final int shortDelay = (int) (0.5 * timeScale);
	/**
	 * PIN-entry window, 120 s, which is 12000 ticks at timeScale 100.
	 */
	private static final int longTimeout = 120 * timeScale;
	/**
	 * Window for the encrypted PIN block after a PIN status of 0x0d: 2 s, or 200 ticks.
	 */
	private static final int mediumTimeout = (int) (2 * timeScale);
	/**
	 * Slack added to a frame's playback time before it is resent: 35 ticks at timeScale 100 and 8
	 * at 25, since 8.75 is truncated.
	 */
	private static final int tolerance = (int) (0.35 * timeScale);
	/**
	 * Limit for the acknowledgement phase of swipe-with-PIN commands: 3 s, or 300 ticks at
	 * timeScale 100.
	 */
	private static final int maxWait = (int) (3 * timeScale);
	
	/**
	 * Polled once per read by the loop. stop() and stopAndNotify clear it, and startSession sets
	 * it.
	 */
	private volatile boolean running;
	
	private Handler handler;
	private Context context;
	private Command command;
	/**
	 * Current phase as last reported to the handler. Several branches of the decode loop depend on
	 * it (RECORDING_PIN, RECORDING_EPB, RECORDING_CARD, INTERRUPTED).
	 */
	private volatile Status state;
	
	/**
	 * Frame played at the start and resent on retries; in batch mode it points to the current
	 * element of batchCommands.
	 */
	private byte[] commandData = null;
	/**
	 * Second-phase frame, played once the card has decoded for the swipe-with-PIN commands, or by
	 * startPinEntry.
	 */
	private byte[] pinCommandData = null;
	
	/**
	 * Tick limit for swipe and exchange commands, taken from the constructor delay plus half a
	 * second.
	 */
	private int startThreshold;
	/**
	 * The command-class flags are computed once in the constructor and decide timeouts, status
	 * messages and the branches of the decode loop. One command can set several of them:
	 * ENABLE_SWIPE_WITH_PIN_BY_COMMAND sets swipe, swipe-with-PIN and PIN-on-swipe.
	 */
	private boolean isInfoCommand;
	private boolean isExchangeCommand;
	private boolean isKsnCommand;
	private boolean isSwipeCommand;
	private boolean isSwipeWithPinCommand;
	private boolean isPinOnSwipeCommand;
	
	/**
	 * Inputs used only when startSession builds a working-key frame for ENABLE_SWIPE_WITH_WK and
	 * the two PIN swipe commands that use buildWkCommand.
	 */
	private String workingKeys = null;
	private int keyIndex = 0;
	private int keyCount = 0;
	private String[] keyValues = null;
	private String[] keyChecks = null;
	/**
	 * Outcome of the last frame decode. It is included in the final message text for several
	 * commands and sent as the message object for card, PIN and EPB failures.
	 */
	private CSwiperController.DecodeResult decodeResult;
	private HashMap<String, String> deviceInfo;
	private String batteryVoltage = "";
	private String ksn = "";
	/**
	 * One map is filled both by fillEpbFields for PIN-block frames and by fillFields for card
	 * frames, and getEpbData returns the same map. Fields from both phases of a session therefore
	 * end up in a single map.
	 */
	private HashMap<String, String> epbData = new HashMap<String, String>();
	/**
	 * Status code from the last PIN frame; recordAndDecode branches on the values 0x10, 0x0d, 0x0e
	 * and 0x0c.
	 */
	private int pinStatus = 0;
	/**
	 * Set from the sub-status of an acknowledgement received while state is RECORDING_PIN, and
	 * cleared when a PIN_ENTRY_BY_COMMAND session starts its loop. startPinEntry does nothing
	 * while it is false.
	 */
	private boolean pinEnabled = false;
	private String exchangeResponse = "";
	private String exchangeData = null;
	private int exchangeFlag = 0;
	private String encryptedData = "";
	private String encryptedCardData = "";
	/**
	 * Sent back as "cmdSetID" beside the response data when an exchange-data response decodes.
	 */
	private int exchangeMode = 0;
	
	private AudioManager audioManager;
	/**
	 * Volume captured at construction. stopAndNotify restores it.
	 */
	private int originalVolume;
	/**
	 * Volume that startSession forces on the music stream before playing; setMaxVolume can replace
	 * it.
	 */
	private int maxVolume;
	
	/**
	 * Both flags go to CommandBuilder when frames are built, so a setter only changes frames built
	 * after it is called.
	 */
	private boolean reversed;
	private boolean altMode;

	/**
	 * The constructor only stores inputs and derives flags; no audio object is created until
	 * startSession. startThreshold is in ticks: with dly 15 and timeScale 100 it is (15 + 0.5) *
	 * 100 = 1550 ticks, which is 15.5 s.
	 */
	public AudioCommandTask(Handler h, Context c, Command com, double dly)
	{
		handler = h;
		context = c;
		command = com;
		startThreshold = (int)((dly + 0.5) * timeScale);
		running = false;
		state = Status.IDLE;
		
		isInfoCommand = (command == Command.GET_DEVICE_INFO || command == Command.GET_BATTERY_VOLTAGE);
		isExchangeCommand = (command == Command.EXCHANGE_DATA || command == Command.EXCHANGE_APDU || command == Command.SET_ALLINPAY_MASTER_KEY || command == Command.ENCRYPT_EXTERNAL_DATA);
		isKsnCommand = (command == Command.GET_KSN || command == Command.GET_KSN_BLOCKED || command == Command.GET_KSN_BY_COMMAND);
		isSwipeCommand = (command == Command.ENABLE_SWIPE || command == Command.ENABLE_SWIPE_WITH_WK || command == Command.ENABLE_SWIPE_WITH_PIN || command == Command.ENABLE_SWIPE_WITH_PIN_BY_COMMAND || command == Command.ENABLE_SWIPE_WITH_PIN_AND_AMOUNT || command == Command.ENABLE_SWIPE_WITH_RANDOM_NUMBER);
		isSwipeWithPinCommand = (command == Command.ENABLE_SWIPE_WITH_WK || command == Command.ENABLE_SWIPE_WITH_PIN_BY_COMMAND || command == Command.ENABLE_SWIPE_WITH_PIN_AND_AMOUNT || command == Command.ENABLE_SWIPE_WITH_RANDOM_NUMBER || command == Command.PIN_ENTRY_BY_COMMAND);
		isPinOnSwipeCommand = (command == Command.ENABLE_SWIPE_WITH_PIN || command == Command.ENABLE_SWIPE_WITH_PIN_BY_COMMAND || command == Command.ENABLE_SWIPE_WITH_PIN_AND_AMOUNT || command == Command.PIN_ENTRY_BY_COMMAND);

		// The volume is read here, not in startSession, so the value restored at the end is the
		// one from before the task was built.
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		maxVolume = DeviceQuirks.compensateOffset(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		
		reversed = DeviceQuirks.isEligibleDevice();
		altMode = DeviceQuirks.needsExtraDelay();
	}
	
	/**
	 * Used only by the PIN_ENTRY_BY_COMMAND frame; the swipe-with-PIN commands build their PIN
	 * frame with null.
	 */
	private CSwiperController.PINMode pinMode;
	public AudioCommandTask(Handler h, Context c, Command com, double dly, CSwiperController.PINMode mode)
	{
		this(h, c, com, dly);
		
		this.pinMode = mode;
	}
	
	/**
	 * Working-key constructor. It ignores dly and always passes 15, giving a start threshold of
	 * 1550 ticks at timeScale 100.
	 */
	public AudioCommandTask(
			Handler h, 
			Context c, 
			Command com, 
			double dly, 
			
			String workingKeys, 
			int keyIndex, 
			int keyCount, 
			String[] keyValues, 
			String[] keyChecks)
	{
		this(h, c, com, 15);
		
		this.workingKeys = workingKeys;
		this.keyIndex = keyIndex;
		this.keyCount = keyCount;
		this.keyValues = keyValues;
		this.keyChecks = keyChecks;
	}
	
	/**
	 * Constructor for data and APDU exchanges. The mode, data and flag are used when startSession
	 * builds the frame, and the mode is also echoed back in the exchange-data result map.
	 */
	public AudioCommandTask(
			Handler h, 
			Context c, 
			Command com, 
			double dly, 
			
			int exchangeMode, 
			String data, 
			int flag)
	{
		this(h, c, com, dly);
		
		this.exchangeData = data;
		this.exchangeFlag = flag;
		this.exchangeMode = exchangeMode;
	}
	
	/**
	 * batchRequests maps caller keys to three strings each. batchResponses collects one response
	 * per key, and batchIndex is a position in the key order of batchRequests.
	 */
	private HashMap<Integer, String[]> batchRequests;
	private HashMap<Integer, String> batchResponses;
	private ArrayList<byte[]> batchCommands;
	private int batchIndex = 0;
	/**
	 * Batch constructor. It ignores dly and passes 2, so each batch element starts with a window
	 * of (2 + 0.5) * 100 = 250 ticks at timeScale 100.
	 */
	public AudioCommandTask(Handler h, Context c, Command com, double dly, HashMap<Integer, String[]> data)
	{
		this(h, c, com, 2);
		
		this.batchRequests = data;
		this.batchResponses = new HashMap<Integer, String>();
		batchIndex = 0;
	}
	
	/**
	 * Builds one frame per request in the iteration order of batchRequests; only the first frame
	 * gets true for the first-element flag. Each value needs at least three strings, and the last
	 * argument is half the length of the third. With an empty map, get(batchIndex) throws
	 * IndexOutOfBoundsException.
	 */
	private void buildBatchCommands()
	{
		batchCommands = new ArrayList<byte[]>();
		int index = 0;
		for (Integer i : batchRequests.keySet().toArray(new Integer[0]))
		{
			String[] ds = batchRequests.get(i);
			byte[] data = CommandBuilder.buildBatchExchange(command, altMode, (index++ == 0), ds[0], ds[1], ds[2], ds[2].length() / 2);
			batchCommands.add(data);
		}
			
		commandData = batchCommands.get(batchIndex);
	}
	
	/**
	 * Moves to the next frame and returns false once every request is used. With three requests,
	 * the index goes 1 and 2, both returning true, and then 3, which returns false. Keys are
	 * looked up through keySet().toArray() each time, so positions match buildBatchCommands only
	 * while the map is not changed.
	 */
	private boolean advanceBatch()
	{
		batchIndex++;
		if (batchIndex == batchRequests.keySet().toArray(new Integer[0]).length)
			return false;
		commandData = batchCommands.get(batchIndex);
		return true;
	}
	
	/**
	 * Plays a PIN key-location frame on the current track. It only acts after an acknowledgement
	 * has set pinEnabled. A frame that is empty or fails to play ends the whole session with
	 * FAIL_TO_START.
	 */
	final void startPinEntry(Command com, CSwiperController.PINKeyLocation kl)
	{
		if (!pinEnabled)
			return;
		
		pinCommandData = CommandBuilder.buildPinKeyLocation(com, altMode, kl);
		
		if (pinCommandData.length == 0)
		{
			stopAndNotify(Status.FAIL_TO_START, "Failed to start command");
			return;
		}
		if (!playCommand(pinCommandData))
		{
			stopAndNotify(Status.FAIL_TO_START, "Failed to start command");
			return;
		}
	}
	
	/**
	 * Only sets flags. The loop notices at its next read, and a frame decoded meanwhile is
	 * reported as INTERRUPTED instead of its result. A stop before startSession is kept: the
	 * loop is not entered and the run ends as INTERRUPTED.
	 */
	final void stop()
	{
		running = false;
		state = Status.INTERRUPTED;
	}

	/**
	 * Lets the task be handed to a Thread or executor; all the work is in startSession.
	 */
	@Override
	public final void run()
	{
		startSession();
	}
	
	/**
	 * Steps run in this order: volume raised, recorder created but not started, frame built, frame
	 * played, recording started, then the decode loop. Each failure before the loop ends the
	 * session with FAIL_TO_START.
	 */
	final void startSession()
	{
		// A stop() that came before this point left state INTERRUPTED, so running stays false and
		// the loop is skipped.
		running = state != Status.INTERRUPTED;
		Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
		
		// Raised to maxVolume for the whole session; stopAndNotify puts back the volume captured
		// at construction.
		if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) != maxVolume)
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, AudioManager.FLAG_VIBRATE);
		
		boolean recSuccess = true;
		// A recorder left from an earlier session on this instance is stopped and released before
		// a new one is made.
		if (recorder != null)
		{
			recorder.stop();
			recorder.release();
		}
		// The buffer of 220500 bytes holds 2.5 s of 16-bit mono audio at 44100 Hz, which is 88200
		// bytes per second.
		recorder = new AudioRecord(AudioSource.MIC, 44100, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, 220500);
		// An uninitialized recorder is released and reported as a start failure.
		if ((recorder == null) || (recorder.getState() == AudioRecord.STATE_UNINITIALIZED))
		{
			recSuccess = false;
			if ((recorder != null) && (recorder.getState() == AudioRecord.STATE_UNINITIALIZED))
			{	
				recorder.release();
				recorder = null;
			}
		}
	
		if (!recSuccess)
		{
			stopAndNotify(Status.FAIL_TO_START, "Failed to start recording");
			return;
		}

        // Picks the frame builder by command. Any command not listed falls through to
        // buildDeviceCommand.
        if (command == Command.GET_KSN || command == Command.GET_KSN_BLOCKED || command == Command.ENABLE_SWIPE || command == Command.PIN_ENTRY)
        	commandData = CommandBuilder.buildKsnOrSwipe(command, reversed, altMode);
        else if (command == Command.ENABLE_SWIPE_WITH_WK)
        	commandData = CommandBuilder.buildWkCommand(command, altMode, workingKeys, keyIndex, keyCount, keyValues, keyChecks);
        else if (command == Command.EXCHANGE_DATA)
        	commandData = CommandBuilder.buildExchangeData(command, altMode, exchangeMode, exchangeData, exchangeFlag);
        else if (command == Command.EXCHANGE_APDU || command == Command.SET_KEY || command == Command.SET_ALLINPAY_MASTER_KEY || command == Command.ENABLE_SWIPE_WITH_RANDOM_NUMBER || command ==  Command.ENCRYPT_EXTERNAL_DATA)
        	commandData = CommandBuilder.buildApduCommand(command, altMode, exchangeData, exchangeFlag);
        else if (command == Command.PIN_ENTRY_BY_COMMAND)
        	commandData = CommandBuilder.buildPinEntryCommand(command, altMode, pinMode);
        else if (command == Command.ENABLE_SWIPE_WITH_PIN)
        {
        	// ENABLE_SWIPE_WITH_PIN builds a plain swipe frame plus a PIN_ENTRY frame, which is
        	// played once the card has decoded.
        	commandData = CommandBuilder.buildKsnOrSwipe(Command.ENABLE_SWIPE, reversed, altMode);
        	pinCommandData = CommandBuilder.buildKsnOrSwipe(Command.PIN_ENTRY, reversed, altMode);
        }
        else if (command == Command.ENABLE_SWIPE_WITH_PIN_BY_COMMAND || command == Command.ENABLE_SWIPE_WITH_PIN_AND_AMOUNT)
        {
        	// These two send the working-key frame first and keep a PIN_ENTRY_BY_COMMAND frame,
        	// built without a PIN mode, for after the swipe.
        	commandData = CommandBuilder.buildWkCommand(command, altMode, workingKeys, keyIndex, keyCount, keyValues, keyChecks);
        	pinCommandData = CommandBuilder.buildPinEntryCommand(Command.PIN_ENTRY_BY_COMMAND, altMode, null);
        }
        else if (command == Command.BATCH_EXCHANGE_APDU)
        {
        	buildBatchCommands();
        }
        else
    		commandData = CommandBuilder.buildDeviceCommand(command, altMode);
        
        // A builder result that is null or empty ends the session before anything is played.
        if (commandData == null || commandData.length == 0)
        {
        	stopAndNotify(Status.FAIL_TO_START, "Failed to start command");
			return;
        }

		if (!playCommand(commandData))
		{
			stopAndNotify(Status.FAIL_TO_START, "Failed to start command");
			return;
		}

		recSuccess = true;
		if (recorder == null)
			recSuccess = false;
		else if (recorder.getState() == AudioRecord.STATE_UNINITIALIZED)
			recSuccess = false;
		else
			recorder.startRecording();
		
		if (!recSuccess)
		{
			stopAndNotify(Status.FAIL_TO_START, "Failed to start recording");
			return;
		}
		
        // Runs on the calling thread until the session ends; startSession returns only after the
        // final status has been sent.
        recordAndDecode();
    }

	/**
	 * Tick limit for the current phase. recordAndDecode sets it at the start and changes it when
	 * the PIN or EPB phase begins.
	 */
	private int timeout;
	/**
	 * Set once the decoder enters its DATA state. While it is true the timeout checks are skipped,
	 * so a frame that has begun is not cut off.
	 */
	private boolean dataDetected = false;
	/**
	 * False while a swipe-with-PIN command is still waiting for the device to acknowledge its
	 * command frame. It becomes true once the acknowledgement has enabled the swipe or the PIN
	 * entry.
	 */
	private boolean swipeWaiting = false;
	/**
	 * Main loop: each pass reads one chunk, counts one tick, checks the phase timeouts, then
	 * decodes the chunk sample by sample. A complete frame is mapped to a Status, which either
	 * ends the session through stopAndNotify or changes the phase and keeps looping. elapsedTime
	 * measures the current phase and recordedTime measures the time since the last resend.
	 */
	private void recordAndDecode()
	{
		short[] audioBuffer = new short[readChunkSize];
		int readSamples = readChunkSize;
		int elapsedTime = 0;
		Status result = null;
		// Playback length in seconds of a stereo 8-bit 44100 Hz frame, at 88200 bytes per second:
		// an 8820-byte frame lasts 0.1 s.
		double commandDuration = ((double)commandData.length / 88200);
		
		int offset = shortDelay;
			
		// Chooses the tick limit. PIN entry gets 120 s, and swipe and exchange commands get
		// startThreshold. Any other command waits half a second plus its playback time plus the
		// timeout for its frame type; for example, 50 + 100 * (0.1 + t) ticks at timeScale 100.
		if (command == Command.PIN_ENTRY_BY_COMMAND)
		{
			timeout = longTimeout;
			pinEnabled = false;
		}
		else if (isSwipeCommand || isExchangeCommand)
			timeout = startThreshold;
		else
			timeout = offset + (int)(timeScale * (commandDuration + FrameParser.FrameType.getTimeout(command.getCode())));	

		// Swipe-with-PIN commands send no recording status here; their first status comes after
		// the acknowledgement.
		if (isInfoCommand || isExchangeCommand)
			notifyStatus(Status.RECORDING_INFO, "");
		else if (isKsnCommand)
			notifyStatus(Status.RECORDING_KSN, "");
		else if (isSwipeCommand && !isSwipeWithPinCommand)
			notifyStatus(Status.RECORDING_CARD, "");
		else if (command == Command.PIN_ENTRY_BY_COMMAND)
			notifyStatus(Status.RECORDING_PIN, "");

		int recordedTime = 0;
		// true means the loop waits directly for a card or data frame. false starts the
		// acknowledgement phase with its resend and maxWait checks.
		swipeWaiting = !isSwipeWithPinCommand;
		dataDetected = false;
		while (running)
		{
			readSamples = recorder.read(audioBuffer, 0, readChunkSize);
			
			// A read of zero or fewer samples, including the negative error codes of AudioRecord,
			// ends the session with ERROR.
			if (readSamples <= 0)
			{
				stopAndNotify(Status.ERROR, "Record failed");
				return;
			}

			elapsedTime++;
			recordedTime++;

            // Picks a "no response" status for the command; commands not listed here report plain
            // TIMEOUT.
            if ((elapsedTime >= timeout) && !dataDetected)
            {
            	result = Status.TIMEOUT;
            	if (command == Command.GET_DEVICE_INFO)
            		result = Status.NO_DEVICE_INFO_DETECTED;
            	else if (command == Command.GET_BATTERY_VOLTAGE)
            		result = Status.NO_BATTERY_VOLTAGE_DETECTED;
            	else if (command == Command.SET_ALLINPAY_MASTER_KEY)
            		result = Status.NO_ACK_DETECTED;
            	else if (command == Command.ENCRYPT_EXTERNAL_DATA)
            		result = Status.NO_ENCRYPTED_DATA_DETECTED;
            	else if (command == Command.EXCHANGE_DATA)
            		result = Status.NO_EXCHANGE_DATA_RESPONSE_DETECTED;
            	else if(command == Command.EXCHANGE_APDU)
            		result = Status.NO_APDU_RESPONSE_DETECTED;
            	else if (isKsnCommand)
            		result = Status.NO_KSN_DETECTED;
            	
            	
            	// In a batch, a timeout does not end the session: the current key gets an empty
            	// response, and the next frame is played with the phase counters reset. The
            	// session ends only after the last key.
            	if(command != Command.BATCH_EXCHANGE_APDU)
            	{
            		stopAndNotify(result, "");
                    return;
            	}
            	else
            	{
            		Integer key =  batchRequests.keySet().toArray(new Integer[0])[batchIndex];
            		batchResponses.put(key, "");
            		if(!advanceBatch())
	            	{
            			stopAndNotify(Status.BATCH_EXCHANGE_APDU, "");
                        return;
	            	}
            		else
            		{
            			if(commandData == null || commandData.length == 0)
            			{
            				stopAndNotify(Status.FAIL_TO_START, "Failed to start command");
    	                    return;
            			}
            			elapsedTime = 0;
            			dataDetected = false;
            			exchangeResponse = "";
            			
            			if(!playCommand(commandData))
                        {
                            stopAndNotify(Status.FAIL_TO_START, "Failed to start command");
                            return;
                        }
            		}
            	}
            }

            // Acknowledgement phase: the device has maxWait ticks to answer. While state is not
            // RECORDING_PIN, the frame is resent whenever a full playback plus tolerance has
            // passed and one more window still fits before maxWait.
            if (isSwipeWithPinCommand && !swipeWaiting && !dataDetected)
            {
                    if (elapsedTime >= maxWait)
                    {
                            if (isPinOnSwipeCommand && (state == Status.RECORDING_PIN))
                                    stopAndNotify(Status.FAIL_TO_ENTER_PIN_ENTRY, "");
                            else if (command == Command.ENABLE_SWIPE_WITH_WK)
                                    stopAndNotify(Status.WORKING_KEYS_RECEIVE_FAILED, "");
                            else
                                    stopAndNotify(Status.FAIL_TO_START_CARD_SWIPE, "");
                            return;
                    }
                    else if (state != Status.RECORDING_PIN)
                    {
                            // Example at timeScale 100 with an 8820-byte frame: the window is 10 +
                            // 35 = 45 ticks. Resends happen at ticks 45, 90, 135, 180 and 225, but
                            // not at 270 because 270 + 45 is not below 300, and the phase fails at
                            // tick 300.
                            double commandLength = ((double) commandData.length) / 88200;
                            int timeout = (int) (commandLength * timeScale) + tolerance;
                            // Resend the command
                            if ((recordedTime >= timeout) && (elapsedTime + timeout < maxWait))
                            {
                                    recordedTime = 0;
                                    dataDetected = false;
                                    if (!playCommand(commandData))
                                    {
                                            stopAndNotify(Status.FAIL_TO_START, "Failed to start command");
                                            return;
                                    }
                            }
                    }

            }

            // An empty frame means no frame was completed in this chunk. After a frame completes,
            // the remaining samples of the chunk are not passed to the decoder.
            byte[] frame = new byte[0];
            for (short s : audioBuffer)
            {
            	if (decoder.decodeSample(s))
            	{
            		frame = decoder.getBuffer();
            		break;
            	}
            	else if ((!dataDetected) && (decoder.getState() == SignalDecoder.State.DATA))
            	{
            		if (isSwipeCommand && swipeWaiting)
            		{
            			if (state == Status.RECORDING_CARD)
            				notifyStatus(Status.CARD_SWIPE_DETECTED, "");
            		}
            		if (isPinOnSwipeCommand && swipeWaiting)
            		{
            			if (state == Status.RECORDING_EPB)
            				notifyStatus(Status.EPB_DETECTED, "");
            		}
            		dataDetected = true;
            	}
            }
            
            if (frame.length > 0)
            {
            	result = null;
            	
                byte[] data = FrameParser.unwrapFrame(frame);
                
                // A missing or one-byte payload counts as a failure. The failure status depends on
                // the phase first (PIN, EPB) and then on the command.
                if ((data == null) || (data.length <= 1))
                {
                    decodeResult = FrameParser.decodeResult(data);
                    if (state == Status.RECORDING_PIN)
                        result = Status.DECODE_PIN_FAIL;
                    else if (state == Status.RECORDING_EPB)
                        result = Status.DECODE_EPB_FAIL;
                    else
                    {
                        // Outside the PIN and EPB phases a swipe failure is reported as a
                        // communication error, so it does not reach the DECODE_SWIPE_FAIL exit
                        // below.
                        if (decodeResult == CSwiperController.DecodeResult.DECODE_SWIPE_FAIL)
                            decodeResult = CSwiperController.DecodeResult.DECODE_COMM_ERROR;

                        if (command == Command.GET_DEVICE_INFO)
                            result = Status.DECODE_DEVICE_INFO_FAIL;
                        else if (command == Command.GET_BATTERY_VOLTAGE)
                            result = Status.DECODE_BATTERY_VOLTAGE_FAIL;
                        else if (command == Command.SET_ALLINPAY_MASTER_KEY)
                            result = Status.DECODE_ACK_FAIL;
                        else if (command == Command.ENCRYPT_EXTERNAL_DATA)
                        {
                            ksn = "";
                            encryptedData = "";
                            encryptedCardData = "";
                            result = Status.DECODE_ENCRYPTED_DATA_FAIL;
                        }
                        else if (command == Command.EXCHANGE_DATA || command == Command.EXCHANGE_APDU || command == Command.BATCH_EXCHANGE_APDU)
                        {
                            exchangeResponse = "";
                            result = Status.DECODE_APDU_RESPONSE_FAIL;
                        }
                        else if (isKsnCommand)
                            result = Status.DECODE_KSN_FAIL;
                        else if (data != null && data.length > 0 && FrameParser.isFrame240(data))
                        {
                            decodeResult = CSwiperController.DecodeResult.DECODE_SUCCESS;
                            result = Status.TIMEOUT;
                        }
                        else
                        {
                            decodeResult = FrameParser.decodeResult(data);
                            result = Status.DECODE_CARD_FAIL;
                        }
                    }
                }
                else
                {
                    // A payload of two or more bytes. It is dispatched by command for info,
                    // voltage, KSN and encryption, and by frame kind for everything else. Each
                    // parse that returns null, or -1 for the voltage, turns into a failure with
                    // DECODE_UNKNOWN_ERROR.
                    decodeResult = CSwiperController.DecodeResult.DECODE_SUCCESS;
                    if (command == Command.GET_DEVICE_INFO)
                    {
                        deviceInfo = FrameParser.parseVersionInfo(data);
                        if (deviceInfo == null)
                        {
                            result = Status.DECODE_DEVICE_INFO_FAIL;
                            decodeResult = CSwiperController.DecodeResult.DECODE_UNKNOWN_ERROR;
                        }
                        else
                            result = Status.DECODE_DEVICE_INFO_SUCCESS;
                    }
                    else if (command == Command.GET_BATTERY_VOLTAGE)
                    {
                        double voltage = FrameParser.parseVoltage(data);
                        if (voltage == -1)
                        {
                            result = Status.DECODE_BATTERY_VOLTAGE_FAIL;
                            decodeResult = CSwiperController.DecodeResult.DECODE_UNKNOWN_ERROR;
                        }
                        else
                        {
                            batteryVoltage = Double.toString(voltage);
                            result = Status.DECODE_BATTERY_VOLTAGE_SUCCESS;
                        }
                    }
                    else if (isKsnCommand)
                    {
                        ksn = FrameParser.extractKsn(data);
                        if(ksn == null)
                        {
                            result = Status.DECODE_KSN_FAIL;
                            decodeResult = CSwiperController.DecodeResult.DECODE_UNKNOWN_ERROR;
                        }
                        else
                            result = Status.DECODE_KSN_SUCCESS;
                    }
                    else if(command == Command.ENCRYPT_EXTERNAL_DATA)
                    {
                        ksn = FrameParser.extractKsn(data);
                        encryptedData = FrameParser.extractEncWorkingKey(data);
                        encryptedCardData = FrameParser.extractEncData(data);
                        if (ksn == null || encryptedData == null || encryptedCardData == null)
                        {
                            decodeResult = CSwiperController.DecodeResult.DECODE_UNKNOWN_ERROR;
                            result = Status.DECODE_ENCRYPTED_DATA_FAIL;
                        }
                        else
                            result = Status.DECODE_ENCRYPTED_DATA_SUCCESS;
                    }
                    else if (FrameParser.isAck(data))
                    {
                        int status = FrameParser.getResponseCode(data);
                        if (command == Command.SET_ALLINPAY_MASTER_KEY)
                            result = (status == 0x01) ? Status.SET_MASTER_KEY_SUCC : Status.SET_MASTER_KEY_FAIL;
                        else if (state == Status.RECORDING_PIN)
                        {
                            pinEnabled = (FrameParser.getSubStatus(data) == 0x01);
                            result = (status == 0x01) ? Status.PIN_ENTRY_ENABLED : Status.FAIL_TO_ENTER_PIN_ENTRY;
                        }
                        else if (command == Command.ENCRYPT_EXTERNAL_DATA)
                        {
                            ksn = "";
                            encryptedData = "";
                            encryptedCardData = "";
                            result = Status.DECODE_ENCRYPTED_DATA_FAIL;
                        }
                        else if (command == Command.EXCHANGE_DATA)
                        {
                            exchangeResponse = "";
                            result = Status.DECODE_EXCHANGE_DATA_RESPONSE_FAIL;
                        }
                        else if (command == Command.EXCHANGE_APDU || command == Command.BATCH_EXCHANGE_APDU)
                        {
                            exchangeResponse = "";
                            result = Status.DECODE_APDU_RESPONSE_FAIL;
                        }
                        else
                            result = (status == 0x01) ? Status.CARD_SWIPE_ENABLED : Status.INVALID_INPUT_DATA;
                    }
                    else if (FrameParser.isGetPin(data))
                    {
                        pinStatus = FrameParser.getStatusCode(data);
                        result = Status.DECODE_PIN_SUCCESS;
                    }
                    else if (FrameParser.isGetEpb(data))
                    {
                        FrameParser.fillEpbFields(data, epbData);
                        if (FrameParser.hasEpb(epbData))
                            result = Status.DECODE_EPB_SUCCESS;
                        else
                        {
                            result = Status.DECODE_EPB_FAIL;
                            decodeResult = CSwiperController.DecodeResult.DECODE_UNKNOWN_ERROR;
                        }
                    }
                    else if (FrameParser.isExchangeData(data))
                    {
                        exchangeResponse = FrameParser.extractExchangeData(data);
                        if(exchangeResponse == null)
                        {
                            result = Status.DECODE_EXCHANGE_DATA_RESPONSE_FAIL;
                            decodeResult = CSwiperController.DecodeResult.DECODE_UNKNOWN_ERROR;
                        }
                        else
                            result = Status.DECODE_EXCHANGE_DATA_RESPONSE_SUCC;
                    }
                    else if(FrameParser.isExchangeApdu(data))
                    {
                        exchangeResponse = FrameParser.extractApdu(data);
                        if(exchangeResponse == null)
                        {
                            result = Status.DECODE_APDU_RESPONSE_FAIL;
                            decodeResult = CSwiperController.DecodeResult.DECODE_UNKNOWN_ERROR;
                        }
                        else
                            result = Status.DECODE_APDU_RESPONSE_SUCC;
                    }
                    else
                    {
                        FrameParser.fillFields(data, epbData);
                        if (FrameParser.hasRequiredFields(data, epbData))
                        {
                            if ((command == Command.ENABLE_SWIPE_WITH_PIN) || (command == Command.ENABLE_SWIPE_WITH_PIN_BY_COMMAND) || (command == Command.ENABLE_SWIPE_WITH_PIN_AND_AMOUNT))
                            {
                                if (FrameParser.isFormat51Flagged(data))
                                    result = Status.DECODE_CARD_WITH_PIN_ENTRY_REQUIRED;
                                else
                                    result = Status.DECODE_CARD_WITH_PIN_ENTRY_NOT_REQUIRED;
                            }
                            else
                                result = Status.DECODE_CARD_SUCCESS;
                        }
                        else
                        {
                            result = Status.DECODE_CARD_FAIL;
                            decodeResult = CSwiperController.DecodeResult.DECODE_UNKNOWN_ERROR;
                        }
                    }
                }

                // A stop() that comes while a frame is being decoded replaces whatever result was
                // decoded.
                if (state == Status.INTERRUPTED)
                {
                        stopAndNotify(Status.INTERRUPTED, "Interrupted");
                        return;
                }

                if (result == Status.TIMEOUT)
                {
                        stopAndNotify(Status.TIMEOUT, "");
                        return;
                }

                // Only reachable from the PIN or EPB phase, or from the card-failure branch,
                // because other failures were remapped to a communication error.
                if (decodeResult == CSwiperController.DecodeResult.DECODE_SWIPE_FAIL)
                {
                        stopAndNotify(result, "");
                        return;
                }
                else if ((!swipeWaiting) && (isSwipeWithPinCommand))
                {
                        if ((result == Status.INVALID_INPUT_DATA) || (result == Status.INVALID_WORKING_KEYS))
                        {
                                if (command == Command.ENABLE_SWIPE_WITH_WK)
                                        stopAndNotify(Status.INVALID_WORKING_KEYS, "");
                                else
                                        stopAndNotify(Status.INVALID_INPUT_DATA, "");
                                return;
                        }

                        if (result == Status.CARD_SWIPE_ENABLED)
                        {
                                swipeWaiting = true;
                                notifyStatus(Status.RECORDING_CARD, "");
                                elapsedTime = 0;
                                dataDetected = false;
                        }
                        else if (result == Status.FAIL_TO_ENTER_PIN_ENTRY)
                        {
                                stopAndNotify(Status.FAIL_TO_ENTER_PIN_ENTRY, "");
                                return;
                        }
                        else if (result == Status.PIN_ENTRY_ENABLED)
                        {
                                swipeWaiting = true;
                                notifyStatusCode(Status.RECORDING_PIN, 1);
                                elapsedTime = 0;
                                dataDetected = false;
                        }

                        if (!swipeWaiting)
                        {
                                if (command == Command.ENABLE_SWIPE_WITH_WK)
                                        stopAndNotify(Status.WORKING_KEYS_RECEIVE_FAILED, "");
                                else
                                        stopAndNotify(Status.FAIL_TO_START_CARD_SWIPE, "");
                                return;
                        }

                }
                else if ((command == Command.EXCHANGE_DATA) || (command == Command.EXCHANGE_APDU))
                {
                    stopAndNotify(result, "DecodeResult: " + decodeResult.name());
                    return;
                }
                else
                {
                    // A failed APDU decode with a non-success decodeResult ends the batch. An
                    // acknowledgement-based failure has decodeResult DECODE_SUCCESS, so it is
                    // stored as an empty response and the batch goes on to the next key.
                    if(command == Command.BATCH_EXCHANGE_APDU)
                    {
                        if((result == Status.DECODE_APDU_RESPONSE_FAIL) && (decodeResult != CSwiperController.DecodeResult.DECODE_SUCCESS))
                        {
                            stopAndNotify(result, "DecodeResult: " + decodeResult.name());
                            return;
                        }
                        Integer key =  batchRequests.keySet().toArray(new Integer[0])[batchIndex];
                        batchResponses.put(key, exchangeResponse);
                        if(!advanceBatch())
                        {
                            stopAndNotify(Status.BATCH_EXCHANGE_APDU, "DecodeResult: " + decodeResult.name());
                            return;
                        }
                        else
                        {
                            if(commandData == null || commandData.length == 0)
                            {
                                stopAndNotify(Status.FAIL_TO_START, "Failed to start recording");
                                return;
                            }
                            elapsedTime = 0;
                            dataDetected = false;
                            if (!playCommand(commandData))
                            {
                                stopAndNotify(Status.FAIL_TO_START, "Failed to start recording");
                                return;
                            }
                        }
                        continue;
                    }

                    if ((result == Status.DECODE_DEVICE_INFO_SUCCESS) || (result == Status.DECODE_BATTERY_VOLTAGE_SUCCESS) || (result == Status.DECODE_KSN_SUCCESS))
                    {
                        stopAndNotify(result, "");
                        return;
                    }
                    else if (result == Status.DECODE_ENCRYPTED_DATA_SUCCESS)
                    {
                        stopAndNotify(result, "");
                        return;
                    }
                    else if ((result == Status.DECODE_CARD_WITH_PIN_ENTRY_NOT_REQUIRED) || (result == Status.DECODE_EPB_SUCCESS))
                    {
                        stopAndNotify(result, "");
                        return;
                    }
                    else if ((result == Status.DECODE_CARD_SUCCESS) || (result == Status.DECODE_CARD_WITH_PIN_ENTRY_REQUIRED))
                    {
                        if ((command == Command.ENABLE_SWIPE_WITH_PIN) || (command == Command.ENABLE_SWIPE_WITH_PIN_BY_COMMAND) || (command == Command.ENABLE_SWIPE_WITH_PIN_AND_AMOUNT))
                        {
                            timeout = longTimeout;
                            swipeWaiting = !isSwipeWithPinCommand;
                            elapsedTime = 0;
                            dataDetected = false;

                            if (command == Command.ENABLE_SWIPE_WITH_PIN)
                                notifyStatusCode(Status.RECORDING_PIN, 1);
                            else
                                notifyStatusCode(Status.RECORDING_PIN, 0);

                            if (!playCommand(pinCommandData))
                            {
                                stopAndNotify(Status.FAIL_TO_START, "Failed to start recording.");
                                return;
                            }

                        }
                        else
                        {
                            stopAndNotify(result, "DecodeResult: " + decodeResult.name());
                            return;
                        }

                    }
                    else if (result == Status.DECODE_PIN_SUCCESS)
                    {
                        notifyStatusCode(Status.DECODE_PIN_SUCCESS, pinStatus);
                        if (pinStatus == 0x10)
                        {
                            stopAndNotify(Status.PIN_ENTER_WITHOUT_PIN, "");
                            return;
                        }
                        else if (pinStatus == 0x0d)
                        {
                            notifyStatus(Status.RECORDING_EPB, "");
                            timeout = mediumTimeout;
                            elapsedTime = 0;
                            dataDetected = false;
                        }
                        else if (pinStatus == 0x0e)
                        {
                            stopAndNotify(Status.TIMEOUT, "");
                            return;
                        }
                        else if (pinStatus == 0x0c)
                        {
                            stopAndNotify(Status.PIN_ENTRY_CANCEL, "");
                            return;
                        }
                        else
                        {
                            notifyStatusCode(Status.RECORDING_PIN, 0);
                            dataDetected = false;
                        }

                    }
                    else
                    {
                        stopAndNotify(result, "DecodeResult: " + decodeResult.name());
                        return;
                    }
                }
            }
		}

		// Reached only when stop() cleared running, since every stopAndNotify call in the loop is
		// followed by a return. A status sent before the loop may have replaced INTERRUPTED in state.
		stopAndNotify(Status.INTERRUPTED, "Interrupted.");
    }

    /**
     * Ends a session. It clears running so the loop exits, releases the recorder and the track,
     * and restores the volume before the status goes out. A second call finds both objects null
     * and only restores the volume and notifies again.
     */
    private void stopAndNotify(Status aState, String errorMessage)
	{
		running = false;
		if (recorder != null)
		{
			if (recorder.getState() != AudioRecord.STATE_UNINITIALIZED)
				recorder.stop();
			recorder.release();
			recorder = null;
		}
		
		if (playTrack != null)
		{
			if (playTrack.getState() != AudioTrack.STATE_UNINITIALIZED)
			{
				playTrack.pause();
				playTrack.flush();
			}
			playTrack.release();
			playTrack = null;
		}
		
		if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) != originalVolume)
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, AudioManager.FLAG_VIBRATE);
		
		notifyStatus(aState, errorMessage);
	}

    /**
     * Sends what 2 with the status ordinal, the command ordinal and, in obj, the result that the
     * status carries, or else the text. It also records the status in state, which the loop reads
     * as its current phase.
     */
    private void notifyStatus(Status aState, String message)
    {
            state = aState;

            Message m = handler.obtainMessage(2, state.ordinal(), command.ordinal(), getResult(state, message));
            handler.sendMessage(m);
    }

    /**
     * The message object depends on the status. It is the KSN string, the EPB/card map, the
     * decodeResult, an exchange map or string, or the batch map. Any other status carries the text
     * passed in.
     */
    private Object getResult(Status aState, String message)
    {
            HashMap<String, Object> map = new HashMap<String, Object>();
            switch (aState)
            {
            case DECODE_KSN_SUCCESS:
                    return ksn;
            case DECODE_CARD_SUCCESS:
            case DECODE_CARD_WITH_PIN_ENTRY_NOT_REQUIRED:
            case DECODE_EPB_SUCCESS:
            case PIN_ENTER_WITHOUT_PIN:
                    return getEpbData();
            case DECODE_CARD_FAIL:
            case DECODE_PIN_FAIL:
            case DECODE_EPB_FAIL:
                    return decodeResult;
            case DECODE_EXCHANGE_DATA_RESPONSE_SUCC:
                    map.put("cmdSetID", exchangeMode);
                    map.put("data", exchangeResponse);
                    return map;
            case DECODE_APDU_RESPONSE_SUCC:
                    return exchangeResponse;
            case BATCH_EXCHANGE_APDU:
                    return batchResponses;
            case DECODE_ENCRYPTED_DATA_SUCCESS:
                    map.put("ksn", ksn);
                    map.put("encryptedData", encryptedData);
                    map.put("encryptedCardData", encryptedCardData);
                    return map;
            default:
                    return message;
            }
    }

    /**
     * Unlike notifyStatus, arg2 is the given code instead of the command ordinal and no object is
     * attached. The code is 1 or 0 for RECORDING_PIN and the PIN status for DECODE_PIN_SUCCESS.
     */
    private void notifyStatusCode(Status aState, int code)
    {
            state = aState;

            Message m = handler.obtainMessage(2, state.ordinal(), code);
            handler.sendMessage(m);
    }
    
    /**
     * Replaces any earlier track with a static track holding exactly this frame. In stereo 8-bit,
     * two bytes make one sample frame, so the frame plays in length / 88200 seconds. A track that
     * stays uninitialized or does not reach PLAYSTATE_PLAYING makes this return false.
     */
    private boolean playCommand(byte[] command)
	{
        if (playTrack != null)
        {
                playTrack.pause();
                playTrack.flush();
                playTrack.release();
                playTrack = null;
        }
        
        playTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_8BIT, command.length, AudioTrack.MODE_STATIC);
        playTrack.write(command, 0, command.length);
        playTrack.setStereoVolume(1.0f, 1.0f);
        
        if (playTrack == null)
            return false;
        else if (playTrack.getState() == AudioTrack.STATE_UNINITIALIZED)
        {
                playTrack.release();
                playTrack = null;
                return false;
        }
        else
        {
                playTrack.play();
                if (playTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING)
                        return false;
        }
        
        return true;
	}

	/**
	 * These getters return what the last decode left: null, or the initial empty string, until the
	 * matching frame has been parsed. A failed encryption or exchange decode resets its strings to
	 * empty.
	 */
	final CSwiperController.DecodeResult getDecodeResult()
	{
		return decodeResult;
	}

	final HashMap<String, String> getDeviceInfo()
	{
		return deviceInfo;
	}
	
	final String getBatteryVoltage()
	{
		return batteryVoltage;
	}

	final String getKsn()
	{
		return ksn;
	}
	
	final String getExchangeResponse()
	{
		return exchangeResponse;
	}
	
	final String getEncryptedData()
	{
		return encryptedData;
	}
	
	final String getEncryptedCardData()
	{
		return encryptedCardData;
	}
	
	final HashMap<Integer, String> getBatchResponses()
	{
		return batchResponses;
	}

	/**
	 * Removes null entries in place, so the map sent with card and EPB results is this same
	 * instance after cleanup.
	 */
	final HashMap<String, String> getEpbData()
	{
		FrameParser.removeNullEntries(epbData);
		
		return epbData;
	}

	/**
	 * maxVolume is applied when startSession begins, so a call made after that does not change the
	 * running session.
	 */
	final void setMaxVolume(int i)
	{
		maxVolume = i;
	}

	/**
	 * Only frames built after this call use the new value: the first frame in startSession, and
	 * later pinCommandData.
	 */
	final void setReversed (boolean b)
	{
		reversed = b;
	}
	
	final void setAltMode(boolean b)
	{
		altMode = b;
	}
}
