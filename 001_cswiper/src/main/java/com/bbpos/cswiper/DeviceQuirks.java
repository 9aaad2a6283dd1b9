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

    static boolean isSlowDevice = model.equalsIgnoreCase("7260") || model.equalsIgnoreCase("HYUNDAI H6");

    /**
     * This value is passed to every encodeFrame call in CommandBuilder.
     */
    static int getBaseFactor() {
        return isHtcOrLge ? 2 : 1;
    }

    static int getLenovoFlag() {
        // Only these two models get 0; every other model gets 1.
        if (model.equalsIgnoreCase("Lenovo A789") || model.equalsIgnoreCase("Lenovo P700I")) {
            return 0;
        }
        return 1;
    }

    static boolean isEligibleDevice() {
        return !(model.equalsIgnoreCase("HTC One X") ||
                model.equalsIgnoreCase("Lenovo A668T") ||
                model.equalsIgnoreCase("A500") ||
                model.equalsIgnoreCase("HTC Rhyme S510b") ||
                model.equalsIgnoreCase("GT-I8250") ||
                model.equalsIgnoreCase("HYUNDAI H6") ||
                model.equalsIgnoreCase("Lenovo A360"));
    }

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

    static SwipeDecoder.TimeoutMode getSilenceMode() {
        return SwipeDecoder.TimeoutMode.SILENCE;
    }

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

        return delay;
    }

    private static final String manufacturer2 = Build.MANUFACTURER.toUpperCase(Locale.US);
    private static final String model2 = Build.MODEL.toUpperCase(Locale.US);
    static boolean isZteN881E;
    static boolean legacyAudioDevice;
    static boolean lowRateDevice;
    static boolean htcS720tDevice;
    static boolean htcOneFamily;
    static boolean wildfireFamily;

    static {
        DeviceQuirks.isZteN881E = DeviceQuirks.model2.equalsIgnoreCase("ZTE N881E");
        DeviceQuirks.legacyAudioDevice = (DeviceQuirks.manufacturer2.equalsIgnoreCase("HTC") || DeviceQuirks.model2.equalsIgnoreCase("ZTE-U V880") || DeviceQuirks.model2.equalsIgnoreCase("GT-I9100G") || DeviceQuirks.model2.equalsIgnoreCase("GT-I8268") || DeviceQuirks.model2.equalsIgnoreCase("Lenovo A60") || DeviceQuirks.model2.equalsIgnoreCase("Lenovo A288t")) ? true : false;
        DeviceQuirks.lowRateDevice = (DeviceQuirks.model2.equalsIgnoreCase("HTC T528w") || DeviceQuirks.model2.equalsIgnoreCase("ST25i")) ? true : false;
        DeviceQuirks.htcS720tDevice = DeviceQuirks.model2.equalsIgnoreCase("HTC S720t");
        DeviceQuirks.htcOneFamily = (DeviceQuirks.model2.equalsIgnoreCase("HTC One") || DeviceQuirks.model2.equalsIgnoreCase("HTC One S") || DeviceQuirks.model2.equalsIgnoreCase("HTC One X") || DeviceQuirks.model2.equalsIgnoreCase("HTC Wildfire") || DeviceQuirks.model2.equalsIgnoreCase("HTC T328w") || DeviceQuirks.model2.equalsIgnoreCase("HTC T528w") || DeviceQuirks.model2.equalsIgnoreCase("HTC S720t") || DeviceQuirks.model2.equalsIgnoreCase("HTC Z560e") || DeviceQuirks.model2.equalsIgnoreCase("HTC 603e") || DeviceQuirks.model2.equalsIgnoreCase("HTC 802t") || DeviceQuirks.model2.equalsIgnoreCase("HTC X920e") || DeviceQuirks.model2.equalsIgnoreCase("HTC6435LVW") || DeviceQuirks.model2.equalsIgnoreCase("GT-I9082i") || DeviceQuirks.model2.equalsIgnoreCase("GT-I9128")) ? true : false;
        DeviceQuirks.wildfireFamily = (DeviceQuirks.model2.equalsIgnoreCase("HTC Wildfire") || DeviceQuirks.model2.equalsIgnoreCase("TOOKY T85") || DeviceQuirks.model2.equalsIgnoreCase("TOOKY T1982") || DeviceQuirks.model2.equalsIgnoreCase("HYUNDAI H6") || DeviceQuirks.model2.equalsIgnoreCase("Lenovo A360") || DeviceQuirks.model2.equalsIgnoreCase("Lenovo A680") || DeviceQuirks.model2.equalsIgnoreCase("Lenovo A690") || DeviceQuirks.model2.equalsIgnoreCase("Lenovo S880") || DeviceQuirks.model2.equalsIgnoreCase("HUAWEI C8800") || DeviceQuirks.model2.equalsIgnoreCase("HUAWEI C8812")) ? true : false;
    }

    static int getDefaultValue() {
        return 1;
    }

    static int compensateOffset(final int offset) {
        if (DeviceQuirks.manufacturer2.equalsIgnoreCase("motorola") || DeviceQuirks.manufacturer2.equalsIgnoreCase("moto") || DeviceQuirks.manufacturer2.equalsIgnoreCase("mot")) {
            if (!DeviceQuirks.model2.equalsIgnoreCase("MT620") && !DeviceQuirks.model2.equalsIgnoreCase("MT680")) {
                if (DeviceQuirks.model2.equalsIgnoreCase("milestone") || DeviceQuirks.model2.equalsIgnoreCase("XT702")) {
                    return offset - 4;
                }
                if (DeviceQuirks.model2.equalsIgnoreCase("MB525") || DeviceQuirks.model2.equalsIgnoreCase("DROIDX")) {
                    return offset - 2;
                }
                if (DeviceQuirks.model2.equalsIgnoreCase("MT870")) {
                    return offset - 2;
                }
                return offset - 3;
            } else {
                return offset;
            }
        } else if (DeviceQuirks.manufacturer2.equalsIgnoreCase("samsung")) {
            if (DeviceQuirks.samsungI9500Family || DeviceQuirks.samsungP7500Family || DeviceQuirks.samsungN8000Family || DeviceQuirks.samsungN900 || DeviceQuirks.model2.equalsIgnoreCase("GT-S7568") || DeviceQuirks.model2.equalsIgnoreCase("SCH-R930")) {
                return offset - 1;
            }
            if (DeviceQuirks.samsungI9300Family || DeviceQuirks.model2.equalsIgnoreCase("GT-I9103") || DeviceQuirks.model2.equalsIgnoreCase("SGH-T759") || DeviceQuirks.model2.equalsIgnoreCase("GT-I9128")) {
                return offset - 2;
            }
            if (DeviceQuirks.model2.equalsIgnoreCase("GT-S5570I") || DeviceQuirks.samsungP3100Family || DeviceQuirks.model2.equalsIgnoreCase("SM-G9008V") || DeviceQuirks.model2.equalsIgnoreCase("GT-I9158P")) {
                return offset - 3;
            }
            if (DeviceQuirks.model2.equalsIgnoreCase("Galaxy Nexus")) {
                return offset - 3;
            }
            if (DeviceQuirks.model2.equalsIgnoreCase("GT-I9082") || DeviceQuirks.model2.equalsIgnoreCase("GT-I9082i")) {
                return offset - 6;
            }
            return offset;
        } else if (DeviceQuirks.manufacturer2.equalsIgnoreCase("HTC")) {
            if (DeviceQuirks.model2.equalsIgnoreCase("HTC One")) {
                return offset - 2;
            }
            if (DeviceQuirks.model2.equalsIgnoreCase("HTC 603e")) {
                return offset - 3;
            }
            return offset;
        } else if (DeviceQuirks.manufacturer2.equalsIgnoreCase("Sony")) {
            if (DeviceQuirks.model2.equalsIgnoreCase("S36H")) {
                return offset - 1;
            }
            return offset;
        } else if (DeviceQuirks.manufacturer2.equalsIgnoreCase("Lenovo")) {
            if (DeviceQuirks.model2.equalsIgnoreCase("Lenovo A288t")) {
                return offset - 1;
            }
            return offset;
        } else {
            if (DeviceQuirks.model2.equalsIgnoreCase("T9200") || DeviceQuirks.model2.equalsIgnoreCase("U9200") || DeviceQuirks.model2.equalsIgnoreCase("U9500")) {
                return offset - 2;
            }
            if (DeviceQuirks.model2.equalsIgnoreCase("7260A")) {
                return offset - 6;
            }
            return offset;
        }
    }

    static boolean needsExtraDelay() {
        return DeviceQuirks.model2.equalsIgnoreCase("MB860") || DeviceQuirks.model2.equalsIgnoreCase("MB855") || DeviceQuirks.model2.equalsIgnoreCase("MT870") || DeviceQuirks.model2.equalsIgnoreCase("DROID2") || DeviceQuirks.model2.equalsIgnoreCase("ME722") || DeviceQuirks.model2.equalsIgnoreCase("DROIDX") || DeviceQuirks.model2.equalsIgnoreCase("DROID X2") || DeviceQuirks.model2.equalsIgnoreCase("XT882") || DeviceQuirks.model2.equalsIgnoreCase("U9200") || DeviceQuirks.model2.equalsIgnoreCase("ST25i") || DeviceQuirks.model2.equalsIgnoreCase("LT22i") || DeviceQuirks.model2.equalsIgnoreCase("LG-LS970") || DeviceQuirks.samsungP3100Family || DeviceQuirks.samsungI9500Family;
    }

    static int getModelMode() {
        if (DeviceQuirks.model2.equalsIgnoreCase("HTC Wildfire") || DeviceQuirks.model2.equalsIgnoreCase("GT-I9082i") || DeviceQuirks.model2.equalsIgnoreCase("GT-I9128")) {
            return 2;
        }
        if (DeviceQuirks.model2.equalsIgnoreCase("Lenovo A789") || DeviceQuirks.model2.equalsIgnoreCase("Lenovo P700I")) {
            return 0;
        }
        return DeviceQuirks.getDefaultValue();
    }
}
