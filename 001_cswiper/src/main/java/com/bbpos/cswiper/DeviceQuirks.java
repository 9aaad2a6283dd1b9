package com.bbpos.cswiper;

import android.os.Build;

/**
 *
 *
 * Centralized device-specific workarounds for hardware quirks
 *
 *
 */
final class DeviceQuirks {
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
}
