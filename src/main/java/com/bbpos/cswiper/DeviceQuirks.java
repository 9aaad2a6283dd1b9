/*
 * Answers device-specific tuning questions from the phone's manufacturer and model strings, which
 * are read from Build once when the class loads. Boolean flags mark groups of models, and the
 * static methods return per-device values: a base factor, a volume level, a mode number, a signal
 * type, and delay or offset corrections that subtract a fixed amount from the caller's value. Name
 * checks are exact and case-insensitive, apart from the TOOKY contains test. In each if-chain the
 * first matching branch wins, so a model that fits several branches gets only the earliest result.
 * No method here changes the flags after class initialization.
 */
package com.bbpos.cswiper;

import android.os.Build;

import java.util.Locale;

/**
 *
 *
 * Centralized device-specific workarounds for hardware quirks
 *
 *
 */
final class DeviceQuirks extends DeviceProfile {
    /**
     * Both strings are captured at class load. Every later check compares them with
     * equalsIgnoreCase, so the case of a listed name does not matter.
     */
    private static final String manufacturer  = Build.MANUFACTURER;
    private static final String model  = Build.MODEL;

    /**
     * These flags are evaluated once from Build at class load. In CommandBuilder's delay chain, a
     * model in several lists gets only the first matching multiplier.
     */
    static boolean isHtcOrLge = manufacturer.equalsIgnoreCase("HTC") ||
            manufacturer.equalsIgnoreCase("LGE") ||
            model.equalsIgnoreCase("MT870") ||
            model.equalsIgnoreCase("Lenovo A668T") ||
            model.equalsIgnoreCase("GT-S5820") ||
            model.equalsIgnoreCase("ST25i");

    /**
     * The contains check is case-sensitive, unlike the exact-name matches after it.
     */
    static boolean isTooky = model.contains("TOOKY") ||
            model.equalsIgnoreCase("TOOKY T85") ||
            model.equalsIgnoreCase("TOOKY T1982") ||
            model.equalsIgnoreCase("Lenovo A360") ||
            model.equalsIgnoreCase("Lenovo A690");

    /**
     * The check is exact, so "7260" here and "7260A" in compensateOffset match different model
     * strings.
     */
    static boolean isSlowDevice = model.equalsIgnoreCase("7260") || model.equalsIgnoreCase("HYUNDAI H6");

    /**
     * This value is passed to every encodeFrame call in CommandBuilder.
     */
    static int getBaseFactor() {
        // Any device caught by isHtcOrLge gets 2, including the listed non-HTC models such as
        // MT870 or ST25i.
        return isHtcOrLge ? 2 : 1;
    }

    /**
     * getModelMode returns 0 for the same two models. It tests its own group for the value 2
     * before this pair.
     */
    static int getLenovoFlag() {
        // Only these two models get 0; every other model gets 1.
        if (model.equalsIgnoreCase("Lenovo A789") || model.equalsIgnoreCase("Lenovo P700I")) {
            return 0;
        }
        return 1;
    }

    /**
     * Returns false only for the seven listed models. Lenovo A668T is also in isHtcOrLge, so that
     * device gets both the doubled factor and ineligibility.
     */
    static boolean isEligibleDevice() {
        return !(model.equalsIgnoreCase("HTC One X") ||
                model.equalsIgnoreCase("Lenovo A668T") ||
                model.equalsIgnoreCase("A500") ||
                model.equalsIgnoreCase("HTC Rhyme S510b") ||
                model.equalsIgnoreCase("GT-I8250") ||
                model.equalsIgnoreCase("HYUNDAI H6") ||
                model.equalsIgnoreCase("Lenovo A360"));
    }

    /**
     * Needs an exact model match and ignores the manufacturer. needsExtraDelay checks an
     * overlapping but different list.
     */
    static boolean isLegacyDevice() {
        return model.equalsIgnoreCase("MB860") ||
                model.equalsIgnoreCase("MB855") ||
                model.equalsIgnoreCase("DROID2") ||
                model.equalsIgnoreCase("ME722") ||
                model.equalsIgnoreCase("DROIDX") ||
                model.equalsIgnoreCase("DROID X2") ||
                model.equalsIgnoreCase("XT882") ||
                model.equalsIgnoreCase("GT-P3100") ||
                model.equalsIgnoreCase("GT-P3110") ||
                model.equalsIgnoreCase("GT-P3113") ||
                model.equalsIgnoreCase("U9200") ||
                model.equalsIgnoreCase("ST25i") ||
                model.equalsIgnoreCase("MT870");
    }

    /**
     * The result does not depend on the device. In SignalDecoder, SILENCE mode closes a frame when
     * the state moves from DATA to IDLE rather than by a length count.
     */
    static SwipeDecoder.TimeoutMode getSilenceMode() {
        return SwipeDecoder.TimeoutMode.SILENCE;
    }

    /**
     * Only ST25i gets DiffNew2K. That model also appears in isHtcOrLge, isLegacyDevice,
     * lowRateDevice and needsExtraDelay.
     */
    static SwipeDecoder.SwiperType getSignalMode() {
        return model.equalsIgnoreCase("ST25i") ?
                SwipeDecoder.SwiperType.DiffNew2K : SwipeDecoder.SwiperType.NORMAL;
    }

    static int getVolumeLevel() {
        // Motorola manufacturer names are checked first, so their models never reach the later
        // branches.
        if (manufacturer.equalsIgnoreCase("motorola") || manufacturer.equalsIgnoreCase("moto") || manufacturer.equalsIgnoreCase("mot")) {
            return model.equalsIgnoreCase("XT800") ? 1 : 0;
        } else if (model.equalsIgnoreCase("Lenovo A60") ||
                model.equalsIgnoreCase("Lenovo A65")) {
            // Lenovo A60 and A65 get the largest level. For example, a Samsung-branded GT-I9300
            // falls through to the Samsung branch and gets 4, and an unlisted maker gets 0.
            return 6;
        } else if (model.equalsIgnoreCase("Hyundai H6")) {
            return 1;
        } else if (manufacturer.equalsIgnoreCase("Samsung")) {
            return 4;
        }
        return 0;
    }

    /**
     * This returns delay reduced by 0 to 4, with no lower bound, so a small delay can go negative.
     * For example, 10 on a milestone gives 6. The manufacturer test comes first, so the MT870 case
     * applies only to Motorola-branded devices.
     */
    static int adjustDelay(int delay) {
        if (manufacturer.equalsIgnoreCase("motorola") || manufacturer.equalsIgnoreCase("moto") || manufacturer.equalsIgnoreCase("mot")) {
            if (model.equalsIgnoreCase("MT620") || model.equalsIgnoreCase("MT680")) {
                return delay;
            } else if (model.equalsIgnoreCase("milestone") ||
                    model.equalsIgnoreCase("XT702")) {
                return delay-4;
            } else if (model.equalsIgnoreCase("MB525") || model.equalsIgnoreCase("DROIDX")) {
                return delay-2;
            } else if (model.equalsIgnoreCase("MT870")) {
                return delay-2;
            } else {
                return delay-3;
            }
        } else if (model.equalsIgnoreCase("GT-P7510")) {
            return delay-1;
        } else if (model.equalsIgnoreCase("GT-S5570I") || model.equalsIgnoreCase("GT-P3100") || model.equalsIgnoreCase("GT-P3110") ||
                model.equalsIgnoreCase("GT-P3113")) {
            return delay-3;
        } else if (model.equalsIgnoreCase("GT-I9103") || model.equalsIgnoreCase("GT-I9300") || model.equalsIgnoreCase("GT-I9308")) {
            return delay-2;
        } else if (model.equalsIgnoreCase("Galaxy Nexus")) {
            return delay-3;
        } else if (model.equalsIgnoreCase("T9200") || model.equalsIgnoreCase("U9200") || model.equalsIgnoreCase("U9500")) {
            return delay-2;
        }

        // Unlisted models get the delay back unchanged.
        return delay;
    }

    /**
     * Uppercasing with Locale.US keeps the result the same under any default locale. The
     * comparisons below still use equalsIgnoreCase.
     */
    private static final String upperManufacturer = Build.MANUFACTURER.toUpperCase(Locale.US);
    private static final String upperModel = Build.MODEL.toUpperCase(Locale.US);
    static boolean isZteN881E;
    static boolean legacyAudioDevice;
    static boolean lowRateDevice;
    static boolean htcS720tDevice;
    static boolean htcOneFamily;
    static boolean wildfireFamily;

    static {
        // Static initializers run in source order. This block must stay after upperManufacturer
        // and upperModel, or it would call equalsIgnoreCase on a null reference.
        isZteN881E = upperModel.equalsIgnoreCase("ZTE N881E");
        // Any HTC manufacturer sets this flag, along with five exact non-HTC models.
        legacyAudioDevice = upperManufacturer.equalsIgnoreCase("HTC") || upperModel.equalsIgnoreCase("ZTE-U V880") || upperModel.equalsIgnoreCase("GT-I9100G") || upperModel.equalsIgnoreCase("GT-I8268") || upperModel.equalsIgnoreCase("Lenovo A60") || upperModel.equalsIgnoreCase("Lenovo A288t");
        lowRateDevice = upperModel.equalsIgnoreCase("HTC T528w") || upperModel.equalsIgnoreCase("ST25i");
        htcS720tDevice = upperModel.equalsIgnoreCase("HTC S720t");
        // Despite the HTC names, the group also includes two GT- models, GT-I9082i and GT-I9128.
        htcOneFamily = upperModel.equalsIgnoreCase("HTC One") || upperModel.equalsIgnoreCase("HTC One S") || upperModel.equalsIgnoreCase("HTC One X") || upperModel.equalsIgnoreCase("HTC Wildfire") || upperModel.equalsIgnoreCase("HTC T328w") || upperModel.equalsIgnoreCase("HTC T528w") || upperModel.equalsIgnoreCase("HTC S720t") || upperModel.equalsIgnoreCase("HTC Z560e") || upperModel.equalsIgnoreCase("HTC 603e") || upperModel.equalsIgnoreCase("HTC 802t") || upperModel.equalsIgnoreCase("HTC X920e") || upperModel.equalsIgnoreCase("HTC6435LVW") || upperModel.equalsIgnoreCase("GT-I9082i") || upperModel.equalsIgnoreCase("GT-I9128");
        // Only HTC Wildfire is an HTC model here. The rest are TOOKY, HYUNDAI, Lenovo and HUAWEI
        // names.
        wildfireFamily = upperModel.equalsIgnoreCase("HTC Wildfire") || upperModel.equalsIgnoreCase("TOOKY T85") || upperModel.equalsIgnoreCase("TOOKY T1982") || upperModel.equalsIgnoreCase("HYUNDAI H6") || upperModel.equalsIgnoreCase("Lenovo A360") || upperModel.equalsIgnoreCase("Lenovo A680") || upperModel.equalsIgnoreCase("Lenovo A690") || upperModel.equalsIgnoreCase("Lenovo S880") || upperModel.equalsIgnoreCase("HUAWEI C8800") || upperModel.equalsIgnoreCase("HUAWEI C8812");
    }

    static int getDefaultValue() {
        // getModelMode falls back to this value for any model outside its two lists.
        return 1;
    }

    /**
     * Branches on the manufacturer first, then on the model. The Motorola table gives the same
     * amounts as adjustDelay, but Galaxy Nexus and the Samsung GT- models are reduced only when
     * the manufacturer is samsung. For example, an offset of 10 on a Samsung GT-I9082 returns 4.
     * Nothing bounds the result below, so it can go negative.
     */
    static int compensateOffset(final int offset) {
        if (upperManufacturer.equalsIgnoreCase("motorola") || upperManufacturer.equalsIgnoreCase("moto") || upperManufacturer.equalsIgnoreCase("mot")) {
            if (!upperModel.equalsIgnoreCase("MT620") && !upperModel.equalsIgnoreCase("MT680")) {
                if (upperModel.equalsIgnoreCase("milestone") || upperModel.equalsIgnoreCase("XT702")) {
                    return offset - 4;
                }
                if (upperModel.equalsIgnoreCase("MB525") || upperModel.equalsIgnoreCase("DROIDX")) {
                    return offset - 2;
                }
                if (upperModel.equalsIgnoreCase("MT870")) {
                    return offset - 2;
                }
                return offset - 3;
            } else {
                return offset;
            }
        } else if (upperManufacturer.equalsIgnoreCase("samsung")) {
            // The order of these tests decides the amount. A model that meets conditions in more
            // than one test gets the first one's reduction, 1 here before 2 or 3.
            if (samsungI9500Family || samsungP7500Family || samsungN8000Family || samsungN900 || upperModel.equalsIgnoreCase("GT-S7568") || upperModel.equalsIgnoreCase("SCH-R930")) {
                return offset - 1;
            }
            if (samsungI9300Family || upperModel.equalsIgnoreCase("GT-I9103") || upperModel.equalsIgnoreCase("SGH-T759") || upperModel.equalsIgnoreCase("GT-I9128")) {
                return offset - 2;
            }
            if (upperModel.equalsIgnoreCase("GT-S5570I") || samsungP3100Family || upperModel.equalsIgnoreCase("SM-G9008V") || upperModel.equalsIgnoreCase("GT-I9158P")) {
                return offset - 3;
            }
            if (upperModel.equalsIgnoreCase("Galaxy Nexus")) {
                return offset - 3;
            }
            if (upperModel.equalsIgnoreCase("GT-I9082") || upperModel.equalsIgnoreCase("GT-I9082i")) {
                // This is the largest reduction. GT-I9082i is also in htcOneFamily and takes mode
                // 2 in getModelMode.
                return offset - 6;
            }
            return offset;
        } else if (upperManufacturer.equalsIgnoreCase("HTC")) {
            // Only two HTC models are adjusted. Every other HTC model keeps its offset.
            if (upperModel.equalsIgnoreCase("HTC One")) {
                return offset - 2;
            }
            if (upperModel.equalsIgnoreCase("HTC 603e")) {
                return offset - 3;
            }
            return offset;
        } else if (upperManufacturer.equalsIgnoreCase("Sony")) {
            if (upperModel.equalsIgnoreCase("S36H")) {
                return offset - 1;
            }
            return offset;
        } else if (upperManufacturer.equalsIgnoreCase("Lenovo")) {
            if (upperModel.equalsIgnoreCase("Lenovo A288t")) {
                return offset - 1;
            }
            return offset;
        } else {
            // These models are reached only when the manufacturer is none of motorola, moto, mot,
            // samsung, HTC, Sony or Lenovo.
            if (upperModel.equalsIgnoreCase("T9200") || upperModel.equalsIgnoreCase("U9200") || upperModel.equalsIgnoreCase("U9500")) {
                return offset - 2;
            }
            if (upperModel.equalsIgnoreCase("7260A")) {
                return offset - 6;
            }
            return offset;
        }
    }

    static boolean needsExtraDelay() {
        // ST25i, U9200 and the Motorola DROID names overlap with isLegacyDevice. LT22i, LG-LS970
        // and the two Samsung family flags appear only here.
        return upperModel.equalsIgnoreCase("MB860") || upperModel.equalsIgnoreCase("MB855") || upperModel.equalsIgnoreCase("MT870") || upperModel.equalsIgnoreCase("DROID2") || upperModel.equalsIgnoreCase("ME722") || upperModel.equalsIgnoreCase("DROIDX") || upperModel.equalsIgnoreCase("DROID X2") || upperModel.equalsIgnoreCase("XT882") || upperModel.equalsIgnoreCase("U9200") || upperModel.equalsIgnoreCase("ST25i") || upperModel.equalsIgnoreCase("LT22i") || upperModel.equalsIgnoreCase("LG-LS970") || samsungP3100Family || samsungI9500Family;
    }

    static int getModelMode() {
        // This group is tested before the Lenovo pair. A model in neither list gets
        // getDefaultValue(), which is 1.
        if (upperModel.equalsIgnoreCase("HTC Wildfire") || upperModel.equalsIgnoreCase("GT-I9082i") || upperModel.equalsIgnoreCase("GT-I9128")) {
            return 2;
        }
        if (upperModel.equalsIgnoreCase("Lenovo A789") || upperModel.equalsIgnoreCase("Lenovo P700I")) {
            return 0;
        }
        return getDefaultValue();
    }
}
