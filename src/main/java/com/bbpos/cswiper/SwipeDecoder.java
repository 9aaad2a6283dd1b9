/*
 * Turns a stream of 16-bit audio samples from a card swiper into bits, one sample per decodeSample
 * call. Each call first runs a front end chosen by SwiperType. That front end filters the sample
 * and slices it into a two-level signal in 64-slot ring buffers. The call then looks for level
 * changes at a point 10 samples behind the newest sample. The time between changes is a pulse
 * width, and a state machine held in the SignalDecoder moves from IDLE through PREAMBLE to DATA as
 * widths match half or whole multiples of its ratio. In DATA, groups of widths become bits passed
 * to writeBit, while slicing thresholds adapt from peaks recorded along the way.
 */
package com.bbpos.cswiper;

import com.bbpos.cswiper.SignalDecoder.State;

/**
 * All decoding state lives in fields and carries over between calls, so one instance must receive
 * the samples of a stream in order.
 */
final class SwipeDecoder {
	
	/**
	 * Chooses the front end in decodeSample; NexusOneWithOldSwiper also keeps the thresholds fixed
	 * at ±300 and turns off peak recording.
	 */
	enum SwiperType {
		NORMAL,
		MOTOROLA,
		NexusOneWithOldSwiper,
		DiffNew2K,
		DiffNew4K
	}

	/**
	 * Compared with the SignalDecoder's signalType; when that is LENGTH, thresholds stay at ±300
	 * and recordPeak stores nothing.
	 */
	enum TimeoutMode {
		SILENCE, LENGTH
	}

	/**
	 * Direction of the sliced signal between the slot before windowIndex and windowIndex; NO_EDGE
	 * when the level is unchanged.
	 */
	enum EdgeType {
		NO_EDGE, RAISING, FALLING
	}

	/**
	 * Ring slot, 0 to 63, where the current sample and its derived values are written.
	 */
	private int sampleIndex = 0;
	/**
	 * Slot the edge detector reads, always 10 behind sampleIndex. The double modulo keeps the
	 * result in 0 to 63, because Java's % gives a negative result for a negative left side, so the
	 * start is (0 − 10) mod 64 = 54. The lag lets each front end rewrite recent slots before they
	 * are inspected.
	 */
	private int windowIndex = ((sampleIndex - 10) % 64 + 64) % 64;
	/**
	 * Samples processed since construction; the time base for pulse widths, Motorola peak spacing
	 * and difference-peak gaps.
	 */
	private long sampleCount = 0;
	/**
	 * Samples since the last transition; decodeSample drops to IDLE once this passes six times the
	 * ratio.
	 */
	private int idleCounter = 0;
	private EdgeType currentEdge = EdgeType.NO_EDGE;
	private int pulseWidth = 99999;
	private long lastEdgeTime = 0;
	private EdgeType previousEdge = EdgeType.NO_EDGE;
	/**
	 * The 99999 start makes the first measured width sum far too large for any preamble range, so
	 * no preamble can begin on the first pulse.
	 */
	private int lastPulseWidth = 99999;
	/**
	 * Half-period pulses accepted in the current preamble; two of the three DATA entry rules need
	 * at least 48.
	 */
	private int preambleCount = 0;
	/**
	 * Bits are 0 or 1; 2 means no bit yet, and invertBit keeps it as 2.
	 */
	private byte currentBit = 2;
	private byte previousBit = 2;
	/**
	 * These 64-slot rings are all indexed by sampleIndex and the previousIndex fields. They hold
	 * the raw input, the sliced ±32767/−32768 levels, the filter output, and the Nexus and
	 * difference-detector intermediates.
	 */
	private double[] inputSamples;
	private double[] filteredSamples;
	private double[] filteredOutput;
	private double[] nexusFiltered;
	private double[] diffSamples;
	private double[] absDiff;
	private double[] gate;
	private double[] weightedDiff;
	private double[] edgeEnergy;
	private SignalDecoder audioInput;
	/**
	 * Slicer levels: filter output at or above upperThreshold becomes high, output at or below
	 * lowerThreshold becomes low, and anything between keeps the last level.
	 */
	private int upperThreshold;
	private int lowerThreshold;
	/**
	 * Next write slots in the 24-entry fallingLevels and risingLevels rings. resetThresholds
	 * rewinds both, and updateThresholds runs when fallingIndex stands at 21.
	 */
	private int fallingIndex;
	private int risingIndex;
	private double[] fallingLevels;
	private double[] risingLevels;
	private SwiperType swiperType;
	/**
	 * Samples still to skip after a Motorola peak before another peak can be accepted.
	 */
	private int motorolaHold;
	/**
	 * The 48 latest preamble widths. historySum is kept equal to their total, so averagePulse is
	 * updated without a loop.
	 */
	private int[] pulseHistory;
	private int historyIndex;
	private int historySum;
	private double averagePulse;
	private long lastMotorolaTime;
	/**
	 * Each previousIndexK holds (sampleIndex − K) mod 64; decodeSample shifts them down by one at
	 * the end of every call instead of recomputing them.
	 */
	private int previousIndex1;
	private int previousIndex2;
	private int previousIndex3;
	private int previousIndex4;
	private int previousIndex5;
	private int previousIndex6;
	private int previousIndex7;
	private int previousIndex8;
	private int previousIndex9;
	private int previousIndex10;
	private int previousIndex11;	
	/**
	 * Slot just before windowIndex, compared with it to detect an edge.
	 */
	private int previousWindowIndex;
	/**
	 * Samples during which the NORMAL front end keeps filtering after a preamble begins, even if
	 * the state falls back to IDLE.
	 */
	private int preambleHold;
	/**
	 * pendingBits and preambleFlag together enable the second DATA entry rule, which needs
	 * preambleFlag 2 and pendingBits above 0.
	 */
	private int pendingBits;
	private int preambleFlag;
	private int configFlags;
	/**
	 * Ring of the 20 latest DATA pulse widths. pulseWriteIndex is where the next width goes, and
	 * pulseReadIndex is the oldest width not yet turned into bits.
	 */
	private int[] pulseWindow;
	private int pulseWriteIndex;
	private int pulseReadIndex;
	/**
	 * Samples left before the difference detectors may mark another peak.
	 */
	private int cooldown;
	/**
	 * Signed value, slot and sample time of the last marked difference peak. A later peak of the
	 * same sign within 30 samples clears the earlier one from edgeEnergy.
	 */
	private int lastEdgeSign;
	private int lastEdgeIndex;
	private long lastEdgeSampleTime;

	/**
	 * Stores the swiper type and flags, builds the SignalDecoder that holds the state, ratio and
	 * bit output, and sizes the peak and pulse rings. reset runs last because it calls
	 * audioInput.reset().
	 */
	public SwipeDecoder(TimeoutMode timeoutMode, int baseFrequency, int sampleRate, SwiperType swiper,
			Reserved[] lastPastReserved, int flags) {
		swiperType = swiper;
		audioInput = new SignalDecoder(timeoutMode, 2000, 44100, null);
		configFlags = flags;
		fallingLevels = new double[24];
		risingLevels = new double[24];
		pulseHistory = new int[48];
		pulseWindow = new int[20];

		reset();
	}

	/**
	 * Returns every field to its starting value and gives each sample ring a fresh zeroed array,
	 * so the filters' feedback terms start from silence. The previousIndex fields are derived from
	 * sampleIndex here, keeping them consistent with the 10-slot lag of windowIndex.
	 */
	private void reset() {
		sampleIndex = 0;
		windowIndex = ((sampleIndex - 10) % 64 + 64) % 64;
		sampleCount = 0;
		idleCounter = 0;
		currentEdge = EdgeType.NO_EDGE;
		pulseWidth = 99999;
		lastEdgeTime = 0;
		previousEdge = EdgeType.NO_EDGE;
		lastPulseWidth = 99999;
		preambleCount = 0;
		currentBit = 2;
		previousBit = 2;
		inputSamples = new double[64];
		filteredSamples = new double[64];
		filteredOutput = new double[64];
		nexusFiltered = new double[64];
		diffSamples = new double[64];
		absDiff = new double[64];
		gate = new double[64];
		weightedDiff = new double[64];
		edgeEnergy = new double[64];
		audioInput.reset();
		// A hold of 7 means the Motorola detector cannot accept a peak during the first seven
		// samples.
		motorolaHold = 7;
		lastMotorolaTime = 0;
		resetThresholds(true);
		resetHistory();
		previousIndex1 = ((sampleIndex - 1) % 64 + 64) % 64;
		previousIndex2 = ((sampleIndex - 2) % 64 + 64) % 64;
		previousIndex3 = ((sampleIndex - 3) % 64 + 64) % 64;
		previousIndex4 = ((sampleIndex - 4) % 64 + 64) % 64;
		previousIndex5 = ((sampleIndex - 5) % 64 + 64) % 64;
		previousIndex6 = ((sampleIndex - 6) % 64 + 64) % 64;
		previousIndex7 = ((sampleIndex - 7) % 64 + 64) % 64;
		previousIndex8 = ((sampleIndex - 8) % 64 + 64) % 64;
		previousIndex9 = ((sampleIndex - 9) % 64 + 64) % 64;
		previousIndex10 = ((sampleIndex - 10) % 64 + 64) % 64;
		previousIndex11 = ((sampleIndex - 11) % 64 + 64) % 64;
		previousWindowIndex = ((windowIndex - 1) % 64 + 64) % 64;
		preambleHold = 0;
		pendingBits = 0;
		preambleFlag = 0;
		// The difference detectors likewise wait 8 samples before they can mark the first peak.
		cooldown = 8;
		lastEdgeSign = 0;
		lastEdgeIndex = 0;
		lastEdgeSampleTime = 0;
	}

	/**
	 * Restores the ±300 thresholds and rewinds both peak indexes. With full false, the old peak
	 * values stay in the arrays, so the next average still includes entries in slots not yet
	 * overwritten. With full true they are cleared as well, as happens when a preamble starts.
	 */
	private void resetThresholds(boolean full) {
		upperThreshold = 300;
		lowerThreshold = -300;
		fallingIndex = 0;
		risingIndex = 0;

		if (full) {
			fallingLevels = new double[24];
			risingLevels = new double[24];
		}
	}

	/**
	 * Sums the 24 falling-edge maxima, each truncated to int, then divides by 24 and halves the
	 * result, or quarters it when flag bit 4 is set, to give upperThreshold. The rising-edge
	 * minima give lowerThreshold the same way. For example, 24 maxima of 8000 give 8000·24/24/2 =
	 * 4000, or 2000 with bit 4. The Nexus front end and a LENGTH signal use fixed ±300 instead.
	 */
	private void updateThresholds() {
		if (swiperType == SwiperType.NexusOneWithOldSwiper || audioInput.signalType == TimeoutMode.LENGTH) {
			upperThreshold = 300;
			lowerThreshold = -300;
		} else {
			upperThreshold = 0;
			lowerThreshold = 0;

			for (int i = 0; i < 24; i++) {
				upperThreshold += (int) fallingLevels[i];
				lowerThreshold += (int) risingLevels[i];
			}

			if ((configFlags & 4) == 4) {
        upperThreshold = upperThreshold / 24 / 4;
        lowerThreshold = lowerThreshold / 24 / 4;
      } else {
        upperThreshold = upperThreshold / 24 / 2;
        lowerThreshold = lowerThreshold / 24 / 2;
      } 
		}
	}

	/**
	 * Clears the preamble width history; the zero entries pull averagePulse down until 48 real
	 * widths replace them.
	 */
	private void resetHistory() {
		pulseHistory = new int[48];
		historyIndex = 0;
		historySum = 0;
		averagePulse = 0;
	}

	/**
	 * On a rising edge, scans filteredOutput backward from windowIndex over (int) ratio slots and
	 * stores the minimum in risingLevels. On a falling edge, it stores the maximum in
	 * fallingLevels. The scan wraps from slot 0 to 63. If the scan length is zero, the starting
	 * extremes 32767 or −32768 are stored.
	 */
	private void recordPeak() {
		if (swiperType == SwiperType.NexusOneWithOldSwiper || audioInput.signalType == TimeoutMode.LENGTH)
			return;

		int tempWindow;

		if (currentEdge == EdgeType.RAISING) {
			double minVal = 32767;
			tempWindow = windowIndex;

			for (int i = 0; i < (int) audioInput.ratio; i++) {
				if (filteredOutput[tempWindow] < minVal) {
					minVal = filteredOutput[tempWindow];
				}

				tempWindow--;
				if (tempWindow < 0) {
					tempWindow = 63;
				}
			}

			risingLevels[risingIndex] = minVal;
			risingIndex = (risingIndex + 1) % 24;
		} else if (currentEdge == EdgeType.FALLING) {
			double maxVal = -32768;
			tempWindow = windowIndex;

			for (int i = 0; i < (int) audioInput.ratio; i++) {
				if (filteredOutput[tempWindow] > maxVal) {
					maxVal = filteredOutput[tempWindow];
				}

				tempWindow--;
				if (tempWindow < 0) {
					tempWindow = 63;
				}
			}

			fallingLevels[fallingIndex] = maxVal;
			fallingIndex = (fallingIndex + 1) % 24;
		}
	}

	/**
	 * Feeds one sample through the front end, the edge detector and the state machine, then
	 * advances every ring index and sampleCount. Samples must arrive in order, because the filters
	 * and detectors read slots written by earlier calls. Returns the SignalDecoder's swapped field
	 * as it stands after this sample.
	 */
	final boolean decodeSample(short sample) {
		// Store input sample
		inputSamples[sampleIndex] = sample;

		// Normal Swiper Filtering
		if (swiperType == SwiperType.NORMAL) {
			// Flag bit 2 makes the NORMAL front end always filter. Without it, the raw sample
			// passes straight through whenever flag bit 1 is set, or while idle with no preamble
			// hold and preambleFlag 0.
			if ((configFlags & 2) == 2) {
				// Recursive filter with nine input taps and eight feedback taps read from the
				// rings; the coefficient set depends on whether baseFrequency is below 6000.
				if (audioInput.baseFrequency < 6000) {
					filteredOutput[sampleIndex] = 
							0.00122130219055 * inputSamples[sampleIndex] 
									+ 0.009770417524403 * inputSamples[previousIndex1] 
											+ 0.034196461335411 * inputSamples[previousIndex2]
													+ 0.068392922670821 * inputSamples[previousIndex3] 
															+ 0.085491153338527 * inputSamples[previousIndex4]
																	+ 0.068392922670821 * inputSamples[previousIndex5]
																			+ 0.034196461335411 * inputSamples[previousIndex6]
																					+ 0.009770417524403 * inputSamples[previousIndex7]
																							+ 0.00122130219055 * inputSamples[previousIndex8] 
																									- (-2.18280371723522 * filteredOutput[previousIndex1]
																											+ 2.990304913083172 * filteredOutput[previousIndex2]
																													- 2.530910169286827 * filteredOutput[previousIndex3] 
																															+ 1.500195796490402 * filteredOutput[previousIndex4] 
																																	- 0.60090342497911 * filteredOutput[previousIndex5] 
																																			+ 0.160374894400523 * filteredOutput[previousIndex6] 
																																					- 0.02545031672786 * filteredOutput[previousIndex7]
																																							+ 0.001845385035817 * filteredOutput[previousIndex8]);

				} else {
					filteredOutput[sampleIndex] = 0.015790482894183 * inputSamples[sampleIndex]
							+ 0.126323863153463 * inputSamples[previousIndex1]
							+ 0.442133521037121 * inputSamples[previousIndex2]
							+ 0.884267042074242 * inputSamples[previousIndex3]
							+ 1.105333802592802 * inputSamples[previousIndex4]
							+ 0.884267042074242 * inputSamples[previousIndex5]
							+ 0.442133521037121 * inputSamples[previousIndex6]
							+ 0.126323863153463 * inputSamples[previousIndex7]
							+ 0.015790482894183 * inputSamples[previousIndex8]
							- (0.703089537654633 * filteredOutput[previousIndex1]
									+ 1.260523059873258 * filteredOutput[previousIndex2]
									+ 0.553059169732008 * filteredOutput[previousIndex3]
									+ 0.392799319753115 * filteredOutput[previousIndex4]
									+ 0.09882634346948 * filteredOutput[previousIndex5]
									+ 0.030423827492119 * filteredOutput[previousIndex6]
									+ 0.003366207326548 * filteredOutput[previousIndex7]
									+ 0.000276155609659 * filteredOutput[previousIndex8]);
				}
			} else {
				if ((audioInput.state == State.IDLE && preambleHold == 0 && preambleFlag == 0)
						|| (configFlags & 1) == 1) {
					filteredOutput[sampleIndex] = inputSamples[sampleIndex];
				} else {
					// Same two coefficient sets and the same 6000 split as the flag bit 2 path.
					if (audioInput.baseFrequency < 6000) {
						filteredOutput[sampleIndex] = 0.00122130219055 * inputSamples[sampleIndex]
								+ 0.009770417524403*inputSamples[previousIndex1]
										+ 0.034196461335411*inputSamples[previousIndex2]
												+ 0.068392922670821*inputSamples[previousIndex3] 
														+ 0.085491153338527*inputSamples[previousIndex4]
																+ 0.068392922670821*inputSamples[previousIndex5]
																		+ 0.034196461335411*inputSamples[previousIndex6] 
																				+ 0.009770417524403*inputSamples[previousIndex7] 
																						+ 0.00122130219055*inputSamples[previousIndex8] 
																								- (-2.18280371723522*filteredOutput[previousIndex1]
																										+ 2.990304913083172*filteredOutput[previousIndex2] 
																												- 2.530910169286827*filteredOutput[previousIndex3] 
																														+ 1.500195796490402*filteredOutput[previousIndex4] 
																																- 0.60090342497911*filteredOutput[previousIndex5] 
																																		+ 0.160374894400523*filteredOutput[previousIndex6] 
																																				- 0.02545031672786*filteredOutput[previousIndex7] 
																																						+ 0.001845385035817*filteredOutput[previousIndex8]);
					} else {
						filteredOutput[sampleIndex] = 0.015790482894183
								* inputSamples[sampleIndex]
										+ 0.126323863153463
										* inputSamples[previousIndex1]
												+ 0.442133521037121
												* inputSamples[previousIndex2]
														+ 0.884267042074242
														* inputSamples[previousIndex3]
																+ 1.105333802592802
																* inputSamples[previousIndex4]
																		+ 0.884267042074242
																		* inputSamples[previousIndex5]
																				+ 0.442133521037121
																				* inputSamples[previousIndex6]
																						+ 0.126323863153463
																						* inputSamples[previousIndex7]
																								+ 0.015790482894183
																								* inputSamples[previousIndex8] 
																										- (0.703089537654633
																												* filteredOutput[previousIndex1]
																														+ 1.260523059873258
																														* filteredOutput[previousIndex2]
																																+ 0.553059169732008
																																* filteredOutput[previousIndex3]
																																		+ 0.392799319753115
																																		* filteredOutput[previousIndex4]
																																				+ 0.09882634346948
																																				* filteredOutput[previousIndex5] 
																																						+ 0.030423827492119
																																						* filteredOutput[previousIndex6]
																																								+ 0.003366207326548
																																								* filteredOutput[previousIndex7]
																																										+ 0.000276155609659
																																										* filteredOutput[previousIndex8]);
					}

					// Counts down the 150-sample hold set when a preamble starts; once it and
					// preambleFlag are zero, the raw path applies again while IDLE.
					if (preambleHold > 0) {
						preambleHold = preambleHold - 1;
					}
				}
			}

			// Hysteresis slicer: holding the level in the middle band stops small noise from
			// toggling the output.
			if (filteredOutput[sampleIndex] >= upperThreshold) {
				filteredSamples[sampleIndex] = 32767;
			} else if (filteredOutput[sampleIndex] <= lowerThreshold) {
				filteredSamples[sampleIndex] = -32768;
			} else {
				filteredSamples[sampleIndex] = filteredSamples[previousIndex1];
			}

			// Removes one-slot spikes. A low-high-low or high-low-high triple has its middle slot
			// set to match its neighbours. The change lands on previousIndex1, which the edge
			// detector reaches nine calls later.
			if (audioInput.baseFrequency < 6000) {
				if (filteredSamples[previousIndex2] <= -32768
						&& filteredSamples[previousIndex1] >= 32767
						&& filteredSamples[sampleIndex] <= -32768) {
					filteredSamples[previousIndex1] = -32768;
				} else if (filteredSamples[previousIndex2] >= 32767
						&& filteredSamples[previousIndex1] <= -32768
						&& filteredSamples[sampleIndex] >= 32767) {
					filteredSamples[previousIndex1] = 32767;
				}
			}

			// Below 5000, two-slot spikes are also removed; for example low, high, high, low
			// becomes four lows.
			if (audioInput.baseFrequency < 5000) {
				if (filteredSamples[previousIndex3] <= -32768
						&& filteredSamples[previousIndex2] >= 32767
						&& filteredSamples[previousIndex1] >= 32767
						&& filteredSamples[sampleIndex] <= -32768) {
					filteredSamples[previousIndex1] = -32768;
					filteredSamples[previousIndex2] = -32768;
				} else if (filteredSamples[previousIndex3] >= 32767
						&& filteredSamples[previousIndex2] <= -32768
						&& filteredSamples[previousIndex1] <= -32768
						&& filteredSamples[sampleIndex] >= 32767) {
					filteredSamples[previousIndex1] = 32767;
					filteredSamples[previousIndex2] = 32767;
				}
			}
		} 
		
		else if (swiperType == SwiperType.MOTOROLA) {
			// Passes samples through unfiltered; the sliced level flips at each strong peak
			// instead of following a threshold.
			filteredOutput[sampleIndex] = inputSamples[sampleIndex];

			// Peaks are tested only when no hold is running. The candidate is the sample five
			// back. It must be at least every value in the 11-slot window from the current slot to
			// ten back, and at least 7000. Its distance from the last accepted peak must be at
			// most 14 or at least 18 samples.
			if (motorolaHold == 0) {
				// Local peak above 7000, away from the previous peak
				if (filteredOutput[previousIndex5] >= filteredOutput[previousIndex10]
						&& filteredOutput[previousIndex5] >= filteredOutput[previousIndex9]
						&& filteredOutput[previousIndex5] >= filteredOutput[previousIndex8]
						&& filteredOutput[previousIndex5] >= filteredOutput[previousIndex7]
						&& filteredOutput[previousIndex5] >= filteredOutput[previousIndex6]
						&& filteredOutput[previousIndex5] >= filteredOutput[sampleIndex]
						&& filteredOutput[previousIndex5] >= filteredOutput[previousIndex1]
						&& filteredOutput[previousIndex5] >= filteredOutput[previousIndex2]
						&& filteredOutput[previousIndex5] >= filteredOutput[previousIndex3]
						&& filteredOutput[previousIndex5] >= filteredOutput[previousIndex4]
						&& filteredOutput[previousIndex5] >= 7000
						&& (filteredOutput[previousIndex5] > 0 || filteredOutput[((sampleIndex - 4) % 64 + 64) % 64] > 0)
						&& (sampleCount - lastMotorolaTime <= 14 || sampleCount - lastMotorolaTime >= 18)) {
					// Each accepted peak flips the sliced level: the slot just before it decides
					// the new value. The result is written five slots back, still ahead of
					// windowIndex.
					if (filteredSamples[((sampleIndex - 6) % 64 + 64) % 64] >= 0) {
						filteredSamples[previousIndex5] = -32768;
					} else {
						filteredSamples[previousIndex5] = 32767;
					}

					// Restarts the 7-sample hold and records when this peak happened, for the
					// spacing test.
					motorolaHold = 7;
					lastMotorolaTime = sampleCount;
				} else {
					// With no peak, the previous level is carried forward so the sliced signal
					// stays continuous.
					filteredSamples[previousIndex5] = filteredSamples[(((sampleIndex - 6) % 64 + 64) % 64)];
				}
			} else {
				filteredSamples[previousIndex5] = filteredSamples[(((sampleIndex - 6) % 64 + 64) % 64)];

				if (motorolaHold > 0) {
					motorolaHold = motorolaHold - 1;
				}
			}
		} 

		else if (swiperType == SwiperType.NexusOneWithOldSwiper) {
			// Removes spikes from the raw samples first. This only changes slots one and two back.
			nexusFiltered[sampleIndex] = inputSamples[sampleIndex];

			if (nexusFiltered[previousIndex2] <= -32768
					&& nexusFiltered[previousIndex1] >= 32767
					&& nexusFiltered[sampleIndex] <= -32768) {
				nexusFiltered[previousIndex1] = -32768;
			} else if (nexusFiltered[previousIndex2] >= 32767
					&& nexusFiltered[previousIndex1] <= -32768
					&& nexusFiltered[sampleIndex] >= 32767) {
				nexusFiltered[previousIndex1] = 32767;
			}

			if (nexusFiltered[previousIndex3] <= -32768
					&& nexusFiltered[previousIndex2] >= 32767
					&& nexusFiltered[previousIndex1] >= 32767
					&& nexusFiltered[sampleIndex] <= -32768) {
				nexusFiltered[previousIndex1] = -32768;
				nexusFiltered[previousIndex2] = -32768;
			} else if (nexusFiltered[previousIndex3] >= 32767
					&& nexusFiltered[previousIndex2] <= -32768
					&& nexusFiltered[previousIndex1] <= -32768
					&& nexusFiltered[sampleIndex] >= 32767) {
				nexusFiltered[previousIndex1] = 32767;
				nexusFiltered[previousIndex2] = 32767;
			}

			// The filter runs three slots behind, on raw slots 3 to 11 back, so it only reads
			// slots the spike removal above will not change again. Its feedback uses the outputs 4
			// to 11 back.
			filteredOutput[previousIndex3] =
					0.00122130219055 * nexusFiltered[previousIndex3]
							+ 0.009770417524403 * nexusFiltered[previousIndex4]
									+ 0.034196461335411 * nexusFiltered[previousIndex5]
											+ 0.068392922670821 * nexusFiltered[previousIndex6]
													+ 0.085491153338527 * nexusFiltered[previousIndex7]
															+ 0.068392922670821 * nexusFiltered[previousIndex8]
																	+ 0.034196461335411 * nexusFiltered[previousIndex9]
																			+ 0.009770417524403 * nexusFiltered[previousIndex10]
																					+ 0.00122130219055 * nexusFiltered[previousIndex11] 
																							- (-2.18280371723522 * filteredOutput[previousIndex4]
																									+ 2.990304913083172 * filteredOutput[previousIndex5] 
																											- 2.530910169286827 * filteredOutput[previousIndex6] 
																													+ 1.500195796490402 * filteredOutput[previousIndex7] 
																															- 0.60090342497911 * filteredOutput[previousIndex8] 
																																	+ 0.160374894400523 * filteredOutput[previousIndex9] 
																																			- 0.02545031672786 * filteredOutput[previousIndex10] 
																																					+ 0.001845385035817 * filteredOutput[previousIndex11]);

			// Slices and removes spikes from the filter output with the same rules as NORMAL,
			// shifted three slots back; thresholds here stay at ±300.
			if (filteredOutput[previousIndex3] >= upperThreshold) {
				filteredSamples[previousIndex3] = 32767;
			} else if (filteredOutput[previousIndex3] <= lowerThreshold) {
				filteredSamples[previousIndex3] = -32768;
			} else {
				filteredSamples[previousIndex3] = filteredSamples[previousIndex4];
			}

			if (filteredSamples[previousIndex5] <= -32768
					&& filteredSamples[previousIndex4] >= 32767
					&& filteredSamples[previousIndex3] <= -32768) {
				filteredSamples[previousIndex4] = -32768;
			} else if (filteredSamples[previousIndex5] >= 32767
					&& filteredSamples[previousIndex4] <= -32768
					&& filteredSamples[previousIndex3] >= 32767) {
				filteredSamples[previousIndex4] = 32767;
			}

			if (filteredSamples[previousIndex6] <= -32768
					&& filteredSamples[previousIndex5] >= 32767
					&& filteredSamples[previousIndex4] >= 32767
					&& filteredSamples[previousIndex3] <= -32768) {
				filteredSamples[previousIndex4] = -32768;				
				filteredSamples[previousIndex5] = -32768;
			} else if (filteredSamples[previousIndex6] >= 32767
					&& filteredSamples[previousIndex5] <= -32768
					&& filteredSamples[previousIndex4] <= -32768
					&& filteredSamples[previousIndex3] >= 32767) {
				filteredSamples[previousIndex4] = 32767;				
				filteredSamples[previousIndex5] = 32767;
			}
		} 

		else if (swiperType == SwiperType.DiffNew2K) {
			// Filters the input, then marks peaks in its slope instead of slicing by level.
			filteredOutput[sampleIndex] = 5.6153572214e-05 * inputSamples[sampleIndex]
					+ 0.00044922857771 * inputSamples[previousIndex1]
							+ 0.001572300021984 * inputSamples[previousIndex2]
									+ 0.003144600043967 * inputSamples[previousIndex3]
											+ 0.003930750054959 * inputSamples[previousIndex4]
													+ 0.003144600043967 * inputSamples[previousIndex5]
															+ 0.001572300021984 * inputSamples[previousIndex6]
																	+ 0.00044922857771 * inputSamples[previousIndex7]
																			+ 5.6153572214e-05 * inputSamples[previousIndex8]
																					- (-4.355808286466951 * filteredOutput[previousIndex1] 
																							+ 8.818291617321238 * filteredOutput[previousIndex2]
																									- 10.652441899879769 * filteredOutput[previousIndex3]
																											+ 8.326165573036315 * filteredOutput[previousIndex4]
																													- 4.286901445233071 * filteredOutput[previousIndex5]
																															+ 1.414001912920507 * filteredOutput[previousIndex6]
																																	- 0.272318832763285 * filteredOutput[previousIndex7] 
																																			+ 0.023386675551722 * filteredOutput[previousIndex8]);

			// Slope as the change over two samples; DiffNew4K uses three.
			diffSamples[sampleIndex] = filteredOutput[sampleIndex] - filteredOutput[previousIndex2];
			absDiff[sampleIndex] = Math.abs(diffSamples[sampleIndex]);

			// The gate is cleared first, so an unmarked slot yields a weightedDiff of 0.
			gate[previousIndex5] = 0;

			// The candidate five back is marked when its absolute slope is at least that of the
			// slots 8, 9, 10 and 2, 1, 0 back and the cooldown has run out. Each mark restarts an
			// 8-sample cooldown.
			if (cooldown == 0
					&& absDiff[previousIndex5] - absDiff[previousIndex8] >= 0
					&& absDiff[previousIndex5] - absDiff[previousIndex9] >= 0
					&& absDiff[previousIndex5] - absDiff[previousIndex10] >= 0
					&& absDiff[previousIndex5] - absDiff[previousIndex2] >= 0
					&& absDiff[previousIndex5] - absDiff[previousIndex1] >= 0
					&& absDiff[previousIndex5] - absDiff[sampleIndex] >= 0) {
				gate[previousIndex5] = 1000;
				cooldown = 8;
			}

			if (cooldown > 0) {
				cooldown = cooldown - 1;
			}

			// gate is 0 or 1000, so this keeps the slope at a marked peak and gives 0 everywhere
			// else.
			weightedDiff[previousIndex5] = (gate[previousIndex5] * diffSamples[previousIndex5]) / 1000;

			// Clears the slot read on the previous call. When that slot comes round again as
			// previousIndex5 without a new peak, it must read 0 rather than a value from the last
			// lap of the ring.
			edgeEnergy[((sampleIndex - 31) % 64 + 64) % 64] = 0;

			// Gap since the last marked peak, measured before this sample's peak is recorded.
			long timeDiff = sampleCount - lastEdgeSampleTime;

			// A positive peak that follows a positive one within 30 samples cancels the earlier
			// one, so runs of the same sign collapse to their latest peak. The negative branch
			// below does the same for negative peaks.
			if (weightedDiff[previousIndex5] > 0) {
				edgeEnergy[previousIndex5] = weightedDiff[previousIndex5];

				if (lastEdgeSign > 0 && timeDiff <= 30) {
					edgeEnergy[lastEdgeIndex] = 0;
				}

				lastEdgeSign = (int) edgeEnergy[previousIndex5];
				lastEdgeIndex = previousIndex5;
				lastEdgeSampleTime = sampleCount;
			} else if (weightedDiff[previousIndex5] < 0) {
				edgeEnergy[previousIndex5] = weightedDiff[previousIndex5];

				if (lastEdgeSign < 0 && timeDiff <= 30) {
					edgeEnergy[lastEdgeIndex] = 0;
				}

				lastEdgeSign = (int) edgeEnergy[previousIndex5];
				lastEdgeIndex = previousIndex5;
				lastEdgeSampleTime = sampleCount;
			}

			// After more than 30 samples without a peak, the sign memory is dropped, so the next
			// peak cancels nothing.
			if (timeDiff > 30) {
				lastEdgeSign = 0;
			}

			// The level comes from the energy 30 slots back: positive gives high, negative gives
			// low, and zero keeps the level. The delay gives a following same-sign peak time to
			// cancel this one first.
			if (edgeEnergy[((sampleIndex - 30) % 64 + 64) % 64] > 0) {
				filteredSamples[sampleIndex] = 32767;
			} else if (edgeEnergy[((sampleIndex - 30) % 64 + 64) % 64] < 0) {
				filteredSamples[sampleIndex] = -32768;
			} else {
				filteredSamples[sampleIndex] = filteredSamples[previousIndex1];
			}
		} 

		else if (swiperType == SwiperType.DiffNew4K) {
			filteredOutput[sampleIndex] =
					0.000189134728832 * inputSamples[sampleIndex]
							+ 0.00151307783066 * inputSamples[previousIndex1] 
									+ 0.005295772407309 * inputSamples[previousIndex2] 
											+ 0.010591544814617 * inputSamples[previousIndex3]																																								
													+ 0.013239431018271 * inputSamples[previousIndex4]
															+ 0.010591544814617 * inputSamples[previousIndex5]
																	+ 0.005295772407309 * inputSamples[previousIndex6]
																			+ 0.00151307783066 * inputSamples[previousIndex7] 
																					+ 0.000189134728832 * inputSamples[previousIndex8] 
																							- (-3.630227895916819 * filteredOutput[previousIndex1] 
																									+ 6.428098786417692 * filteredOutput[previousIndex2] 
																											- 6.942983628806667 * filteredOutput[previousIndex3] 
																													+ 4.932067023910494 * filteredOutput[previousIndex4] 
																															- 2.335152309910459 * filteredOutput[previousIndex5] 
																																	+ 0.715004275771348 * filteredOutput[previousIndex6] 
																																			- 0.128800362342363 * filteredOutput[previousIndex7] 
																																					+ 0.01041260145788 * filteredOutput[previousIndex8]);

			diffSamples[sampleIndex] = filteredOutput[sampleIndex] - filteredOutput[previousIndex3];
			absDiff[sampleIndex] = Math.abs(diffSamples[sampleIndex]);

			gate[previousIndex5] = 0;

			if (cooldown == 0 && absDiff[previousIndex5] - absDiff[previousIndex7] >= 0
					&& absDiff[previousIndex5] - absDiff[previousIndex8] >= 0
					&& absDiff[previousIndex5] - absDiff[previousIndex3] >= 0
					&& absDiff[previousIndex5] - absDiff[previousIndex2] >= 0) {
				gate[previousIndex5] = 1000;
				cooldown = 4;
			}

			if (cooldown > 0) {
				cooldown = cooldown - 1;
			}

			weightedDiff[previousIndex5] = (gate[previousIndex5] * diffSamples[previousIndex5]) / 1000;

			edgeEnergy[((sampleIndex - 31) % 64 + 64) % 64] = 0;

			long timeDiffMax = sampleCount - lastEdgeSampleTime;

			if (weightedDiff[previousIndex5] > 0) {
				edgeEnergy[previousIndex5] = weightedDiff[previousIndex5];

				if (lastEdgeSign > 0 && timeDiffMax <= 30) {
					edgeEnergy[lastEdgeIndex] = 0;
				}

				lastEdgeSign = (int) edgeEnergy[previousIndex5];
				lastEdgeIndex = previousIndex5;
				lastEdgeSampleTime = sampleCount;
			} else if (weightedDiff[previousIndex5] < 0) {
				edgeEnergy[previousIndex5] = weightedDiff[previousIndex5];

				if (lastEdgeSign < 0 && timeDiffMax <= 30) {
					edgeEnergy[lastEdgeIndex] = 0;
				}

				lastEdgeSign = (int) edgeEnergy[previousIndex5];
				lastEdgeIndex = previousIndex5;
				lastEdgeSampleTime = sampleCount;
			}

			if (timeDiffMax > 30) {
				lastEdgeSign = 0;
			}

			if (edgeEnergy[((sampleIndex - 30) % 64 + 64) % 64] > 0) {
				filteredSamples[sampleIndex] = 32767;
			} else if (edgeEnergy[((sampleIndex - 30) % 64 + 64) % 64] < 0) {
				filteredSamples[sampleIndex] = -32768;
			} else {
				filteredSamples[sampleIndex] = filteredSamples[previousIndex1];
			}
		}

		// Edge detection runs at windowIndex, ten slots behind the newest, after every front end
		// has finished rewriting that slot.
		if (filteredSamples[windowIndex] > filteredSamples[previousWindowIndex]) {
			currentEdge = EdgeType.RAISING;
		} else if (filteredSamples[windowIndex] < filteredSamples[previousWindowIndex]) {
			currentEdge = EdgeType.FALLING;
		} else {
			currentEdge = EdgeType.NO_EDGE;
		}

		// A transition counts only when the direction reverses; its width is the number of samples
		// since the previous transition.
		if ((currentEdge == EdgeType.RAISING && previousEdge == EdgeType.FALLING)
				|| (currentEdge == EdgeType.FALLING && previousEdge == EdgeType.RAISING)) {
			pulseWidth = (int) (sampleCount - lastEdgeTime);
			idleCounter = 0;

			if (audioInput.state == State.IDLE) {
				// Two consecutive half-period pulses start the preamble
				if (inRange(pulseWidth + lastPulseWidth, 0.75, 1.25) 	&& 
						inRange(pulseWidth, 0.25, 0.75) 				&& 
						inRange(lastPulseWidth, 0.25, 0.75)) {
					// With ratio 20, widths 10 and 10 each fall in 5 to 15 and sum to 20, inside
					// 15 to 25, so the preamble starts and the adaptive thresholds and width
					// history begin again.
					audioInput.setState(State.PREAMBLE);
					preambleCount = 0;
					resetThresholds(true);
					resetHistory();
					// Keeps NORMAL filtering on for 150 samples, even if the state drops back to
					// IDLE.
					preambleHold = 150;
				} else {
					// setState is called even when already IDLE; the peak indexes are rewound but
					// the stored levels are kept.
					audioInput.setState(State.IDLE);
					resetThresholds(false);
				}

			} else if (audioInput.state == State.PREAMBLE) {
				// A full-period pulse after a half-period pulse ends the preamble
				if ((inRange(pulseWidth + lastPulseWidth, 1.25, 1.75) 		&& 
						inRange(pulseWidth, 0.75, 1.25) 					&& 
						inRange(lastPulseWidth, 0.25, 0.75) 				&& 
						preambleCount >= 48 								&& 
						inRange(averagePulse, 0.45, 0.55)) 					||
						(preambleFlag == 2 && 
						pendingBits > 0 && 
						inRange(pulseWidth + lastPulseWidth, 1.25, 1.75) 	&& 
						inRange(pulseWidth, 0.75, 1.25) 					&& 
						inRange(lastPulseWidth, 0.25, 0.75)) ||
						(audioInput.sampleRate==16000 && 
						audioInput.baseFrequency>=3000 && 
						inRange(pulseWidth, 0.85, 1.25) && 
						preambleCount >= 48 			&&
						inRange(averagePulse, 0.45, 0.55))) {
					// The preamble ends under any of three rules. The first is a full pulse after
					// a half pulse, once 48 half pulses are counted and averagePulse is 0.45 to
					// 0.55 of ratio. The second is the same pulse shape with preambleFlag 2 and
					// pendingBits remaining. The third applies at a 16000 sample rate with
					// baseFrequency at least 3000: any 0.85 to 1.25 pulse passing the same count
					// and average tests. DATA then starts with previousBit 1 and an empty pulse
					// ring.
					previousBit = 1;
					audioInput.setState(State.DATA);
					updateThresholds();

					pulseWindow = new int[20];
					pulseWriteIndex = 0;
					pulseReadIndex = 0;

					// preambleFlag moves from 1 to 2, and each DATA entry uses up one pending bit;
					// when none are left, the flag is cleared.
					if (preambleFlag == 1) {
						preambleFlag = 2;
					}

					if (pendingBits > 0) {
						pendingBits = pendingBits - 1;
					} else {
						preambleFlag = 0;
					}
				} else if (inRange(pulseWidth + lastPulseWidth, 0.75, 1.25)) {
					preambleCount = preambleCount + 1;

					recordPeak();

					// Refreshes the thresholds whenever the falling-peak index stands at 21.
					// Rising-edge calls leave fallingIndex alone, so this can run on two
					// transitions in a row.
					if (fallingIndex == 21) {
						updateThresholds();						
					}	
					
					// Pulse widths outside the expected half-period range count as 9999
					int sampleCount = pulseWidth;
					// The local sampleCount here holds the pulse width, not the field. The
					// accepted band is 0.35 to 0.65 of ratio, widened to reach at least ratio − 2
					// and ratio + 2. With ratio 20, min is 7 and max is 13, then raised to 22, so
					// widths from 7 to 22 are stored unchanged.
					int minSamples = (int) (audioInput.ratio * 0.7 / 2);
					int maxSamples = (int) (audioInput.ratio * 1.3 / 2);
					int baseSamples = (int) (audioInput.ratio);

					if (minSamples > baseSamples - 2) {
						minSamples = baseSamples - 2;
					}

					if (maxSamples < baseSamples + 2) {
						maxSamples = baseSamples + 2;
					}

					if (sampleCount < minSamples) {
						sampleCount = 9999;
					} else if (sampleCount > maxSamples) {
						sampleCount = 9999;
					}

					// Replaces the oldest of the 48 widths and keeps historySum equal to their
					// total. With ratio 20 and 48 widths of 10, averagePulse is 10, inside 9 to
					// 11. A single 9999 entry adds about 208 and blocks entry to DATA until 48
					// more widths push it out.
					historySum = historySum - pulseHistory[historyIndex];
					historySum = historySum + sampleCount;
					pulseHistory[historyIndex] = sampleCount;
					averagePulse = historySum / 48.0;
					historyIndex = (historyIndex + 1) % 48;
				} else {
					// Any other width pair abandons the preamble.
					audioInput.setState(State.IDLE);
					resetThresholds(false);
				}
			} else if (audioInput.state == State.DATA) {
				// Store the new pulse length
				pulseWindow[pulseWriteIndex] = pulseWidth;

				// index0 to index3 are the four oldest unread widths.
				int index0 = pulseReadIndex;
				int index1 = (index0 + 1) % 20;
				int index2 = (index1 + 1) % 20;
				int index3 = (index2 + 1) % 20;

				int availablePulses;

				// Counts unread widths without the one just stored, since pulseWriteIndex has not
				// advanced yet. At least five are needed, so decoding runs a few pulses behind the
				// signal.
				if (pulseWriteIndex < pulseReadIndex) {
					availablePulses = pulseWriteIndex + 20 - pulseReadIndex;
				} else {
					availablePulses = pulseWriteIndex - pulseReadIndex;
				}

				// Patterns are tried from the longest span down. Each one consumes the widths it
				// explains and writes one or two bits: two half pulses in one period repeat
				// previousBit, and a full pulse writes its inverse, which becomes the new
				// previousBit. With ratio 20, widths 10, 10, 20 match the second pattern and write
				// previousBit and then its inverse, consuming three widths.
				if (availablePulses >= 5) {
					// Four pulses spanning two bit periods
					if (inRange(pulseWindow[index0] + pulseWindow[index1] + pulseWindow[index2] + pulseWindow[index3], 
							1.75, 2.25)) {
						currentBit = previousBit;
						audioInput.writeBit(currentBit);

						pulseReadIndex = (pulseReadIndex + 1) % 20;
						pulseReadIndex = (pulseReadIndex + 1) % 20;

						currentBit = previousBit;
						audioInput.writeBit(currentBit);

						pulseReadIndex = (pulseReadIndex + 1) % 20;
						pulseReadIndex = (pulseReadIndex + 1) % 20;
					}
					// Two half-period pulses followed by a full-period pulse
					else if (inRange(pulseWindow[index0] + pulseWindow[index1] + pulseWindow[index2],
							1.75, 2.25) && 
							inRange(pulseWindow[index0], 0.2, 0.8) && 
							inRange(pulseWindow[index1], 0.2, 0.8) && 
							inRange(pulseWindow[index2],
									0.7, 1.3)) {
						currentBit = previousBit;
						audioInput.writeBit(currentBit);

						pulseReadIndex = (pulseReadIndex + 1) % 20;
						pulseReadIndex = (pulseReadIndex + 1) % 20;

						currentBit = invertBit(previousBit);
						audioInput.writeBit(currentBit);
						previousBit = currentBit;

						pulseReadIndex = (pulseReadIndex + 1) % 20;
					}
					// A full-period pulse followed by two half-period pulses
					else if (inRange(pulseWindow[index0] + pulseWindow[index1] + pulseWindow[index2], 
							1.75, 2.25) &&
							inRange(pulseWindow[index0], 
									0.7, 1.3) && 
							inRange(pulseWindow[index1], 
									0.2, 0.8) && 
							inRange(pulseWindow[index2], 
									0.2, 0.8)) {
						currentBit = invertBit(previousBit);
						audioInput.writeBit(currentBit);
						previousBit = currentBit;

						pulseReadIndex = (pulseReadIndex + 1) % 20;

						currentBit = previousBit;
						audioInput.writeBit(currentBit);

						pulseReadIndex = (pulseReadIndex + 1) % 20;
						pulseReadIndex = (pulseReadIndex + 1) % 20;
					}
					// Two full-period pulses
					else if (inRange(pulseWindow[index0] + pulseWindow[index1], 
							1.75, 2.25) && 
							inRange(pulseWindow[index0], 
									0.7, 1.3) && 
							inRange(pulseWindow[index1], 
									0.7, 1.3)) {
						currentBit = invertBit(previousBit);
						audioInput.writeBit(currentBit);
						previousBit = currentBit;

						pulseReadIndex = (pulseReadIndex + 1) % 20;

						currentBit = invertBit(previousBit);
						audioInput.writeBit(currentBit);
						previousBit = currentBit;

						pulseReadIndex = (pulseReadIndex + 1) % 20;
					}
					// Two pulses spanning one bit period
					else if (inRange(pulseWindow[index0] + pulseWindow[index1], 
							0.75, 1.25)) {
						currentBit = previousBit;
						audioInput.writeBit(currentBit);

						pulseReadIndex = (pulseReadIndex + 1) % 20;
						pulseReadIndex = (pulseReadIndex + 1) % 20;
					}
					// A single full-period pulse
					else if (inRange(pulseWindow[index0], 0.75, 1.25)) {
						currentBit = invertBit(previousBit);
						audioInput.writeBit(currentBit);
						previousBit = currentBit;

						pulseReadIndex = (pulseReadIndex + 1) % 20;
					}
					// A single stretched pulse
					else if (inRange(pulseWindow[index0], 0.75, 2)) {
						currentBit = invertBit(previousBit);
						audioInput.writeBit(currentBit);
						previousBit = currentBit;

						pulseReadIndex = (pulseReadIndex + 1) % 20;
					}
					// Second and third pulses span one bit period
					else if (inRange(pulseWindow[index1] + pulseWindow[index2], 
							0.75, 1.25)) {
						currentBit = invertBit(previousBit);
						audioInput.writeBit(currentBit);
						previousBit = currentBit;

						pulseReadIndex = (pulseReadIndex + 1) % 20;

						currentBit = previousBit;
						audioInput.writeBit(currentBit);

						pulseReadIndex = (pulseReadIndex + 1) % 20;
						pulseReadIndex = (pulseReadIndex + 1) % 20;
					}
					// Second pulse is a full or stretched pulse
					else if (inRange(pulseWindow[index1], 0.75, 2)) {
						currentBit = invertBit(previousBit);
						audioInput.writeBit(currentBit);
						previousBit = currentBit;

						pulseReadIndex = (pulseReadIndex + 1) % 20;

						currentBit = invertBit(previousBit);
						audioInput.writeBit(currentBit);
						previousBit = currentBit;

						pulseReadIndex = (pulseReadIndex + 1) % 20;
					}
					// Unrecognised pulse pattern
					else {
						// No pattern fits, so DATA is abandoned without consuming anything; the
						// ring is rebuilt on the next DATA entry.
						audioInput.setState(State.IDLE);
						resetThresholds(false);
					}
				}

				// Advances only after decoding, so the width just stored becomes readable on later
				// transitions.
				pulseWriteIndex = (pulseWriteIndex + 1) % 20;

				// Data pulses also feed the peak rings, so the thresholds keep tracking the signal
				// during DATA.
				recordPeak();

				if (fallingIndex == 21) {
					updateThresholds();					
				}
			}

			// Saved after the state machine runs, so the checks above compared this width with the
			// one before it.
			lastEdgeTime = sampleCount;
			previousEdge = currentEdge;
			lastPulseWidth = pulseWidth;
		} else if (currentEdge != EdgeType.NO_EDGE && previousEdge == EdgeType.NO_EDGE) {
			lastEdgeTime = sampleCount;
			previousEdge = currentEdge;
			lastPulseWidth = 99999;
			audioInput.setState(State.IDLE);
			resetThresholds(false);
		}

		idleCounter = idleCounter + 1;

		// More than six ratios of samples without a transition (120 with ratio 20) ends any
		// preamble or data.
		if (idleCounter > audioInput.ratio * 6) {
			idleCounter = 0;

			audioInput.setState(State.IDLE);
			resetThresholds(false);
		}

		// Shift the index values
		previousIndex11 = previousIndex10;
		previousIndex10 = previousIndex9;
		previousIndex9 = previousIndex8;
		previousIndex8 = previousIndex7;
		previousIndex7 = previousIndex6;
		previousIndex6 = previousIndex5;
		previousIndex5 = previousIndex4;
		previousIndex4 = previousIndex3;
		previousIndex3 = previousIndex2;
		previousIndex2 = previousIndex1;
		// The newest slot becomes previousIndex1, ready for the next call.
		previousIndex1 = sampleIndex;

		sampleIndex = sampleIndex + 1;

		if (sampleIndex >= 64) {
			sampleIndex = 0;
		}

		// windowIndex advances in step with sampleIndex, so the 10-slot lag never changes.
		previousWindowIndex = windowIndex;
		windowIndex = windowIndex + 1;

		if (windowIndex >= 64) {
			windowIndex = 0;
		}		
		sampleCount = sampleCount + 1;

		// Reports the SignalDecoder's swapped field after this sample's work.
		return audioInput.swapped;
	}

	/**
	 * Hands back whatever getPayload returns from the shared SignalDecoder.
	 */
	final byte[] getBuffer() {
		return audioInput.getPayload();
	}

	/**
	 * State as last set through setState.
	 */
	final State getState() {
		return audioInput.state;
	}

	/**
	 * Tests n against a band given in multiples of ratio, inclusive at both ends; with ratio 20,
	 * min 0.25 and max 0.75 accept 5 to 15.
	 */
	private boolean inRange(double n, double min, double max) {
		if (n >= audioInput.ratio * min && n <= audioInput.ratio * max)
			return true;
		else
			return false;
	}

	/**
	 * Swaps 0 and 1; any other value, such as the starting 2, becomes 2.
	 */
	private static byte invertBit(byte bit) {
		if (bit == 0)
			return 1;
		else if (bit == 1)
			return 0;
		else 
			return 2;
	}	
}
