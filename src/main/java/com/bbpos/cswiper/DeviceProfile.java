/*
 * Detects the running handset once, at class load, from the platform's manufacturer and model
 * strings, and exposes per-device choices derived from them. The static block sets family flags by
 * substring match on the upper-cased model; getBoostLevel and getModeForDevice then pick values by
 * exact model name, with getBoostLevel also reading the Sony family flag. All state is fixed after
 * initialization, so the methods are plain lookups.
 */
package com.bbpos.cswiper;

import android.os.Build;

import java.util.Locale;

class DeviceProfile {
    private static final String manufacturer;
    private static final String model;
    static final boolean samsungI9300Family;
    static final boolean samsungI9500Family;
    static final boolean samsungP7500Family;
    static final boolean samsungP3100Family;
    static final boolean samsungN8000Family;
    static final boolean samsungN900;
    private static boolean sonyC6902Family;

    static {
        // Upper-casing with a fixed locale lets the contains checks below use upper-case literals
        // whatever the device's language settings.
        manufacturer = Build.MANUFACTURER.toUpperCase(Locale.US);
        model = Build.MODEL.toUpperCase(Locale.US);
        // Each family flag needs a Samsung manufacturer and any listed code appearing anywhere in
        // the model, so suffixed names such as "GT-I9300T" also match.
        samsungI9300Family = manufacturer.equalsIgnoreCase("Samsung") && (model.contains("GT-I9300") || model.contains("GT-I9305") || model.contains("SHV-E210") || model.contains("SGH-T999") || model.contains("SGH-I747") || model.contains("SCH-R530") || model.contains("SCH-I535") || model.contains("SPH-L710") || model.contains("GT-I9308") || model.contains("SCH-I939") || model.contains("SGH-N064") || model.contains("SC-06D") || model.contains("SGH-N035") || model.contains("SC-03E") || model.contains("SCH-J021") || model.contains("SCL21"));
        samsungI9500Family = manufacturer.equalsIgnoreCase("Samsung") && (model.contains("GT-I9500") || model.contains("GT-I9505") || model.contains("GT-I9506") || model.contains("SHV-E300") || model.contains("SGH-I337") || model.contains("SGH-I537") || model.contains("SGH-M919") || model.contains("SCH-I545") || model.contains("SPH-L720") || model.contains("SCH-R970") || model.contains("GT-I9502") || model.contains("GT-I9508") || model.contains("SCH-I959") || model.contains("SGH-N045") || model.contains("SC-04E"));
        samsungP7500Family = manufacturer.equalsIgnoreCase("Samsung") && (model.contains("GT-P7500") || model.contains("GT-P7510") || model.contains("SCH-I905"));
        samsungP3100Family = manufacturer.equalsIgnoreCase("Samsung") && (model.contains("GT-P3100") || model.contains("GT-P3110") || model.contains("GT-P3113") || model.contains("SCH-I705"));
        // The result of this check is not used.
        if (manufacturer.equalsIgnoreCase("Samsung") && !model.contains("GT-P5100") && !model.contains("GT-P5110") && !model.contains("GT-P5113")) {
            model.contains("SCH-I915");
        }
        samsungN8000Family = manufacturer.equalsIgnoreCase("Samsung") && (model.contains("GT-N8000") || model.contains("GT-N8010") || model.contains("GT-N8020"));
        // The result of this check is not used.
        if (manufacturer.equalsIgnoreCase("Samsung") && !model.contains("GT-N7100") && !model.contains("GT-N7102") && !model.contains("GT-N7105") && !model.contains("GT-N7105") && !model.contains("GT-N7108") && !model.contains("SCH-I605") && !model.contains("SCH-R950") && !model.contains("SGH-I317") && !model.contains("SGH-T889") && !model.contains("SPH-L900") && !model.contains("SCH-N719") && !model.contains("SGH-N025") && !model.contains("SC-02E")) {
            model.contains("SHV-E250");
        }
        // Being a bare substring, "N900" matches any model containing it, for example "SM-N9005".
        samsungN900 = manufacturer.equalsIgnoreCase("Samsung") && model.contains("N900");
        sonyC6902Family = manufacturer.equalsIgnoreCase("Sony") && (model.contains("C6902") || model.contains("L39H") || model.contains("C6906") || model.contains("C6903") || model.contains("C6943") || model.contains("SO-01F"));
    }

    /**
     * The flag is ignored; every device gets SILENCE.
     */
    static SwipeDecoder.TimeoutMode getSilenceMode(final boolean flag) {
        return SwipeDecoder.TimeoutMode.SILENCE;
    }

    static SwipeDecoder.SwiperType getModeForDevice() {
        // Exact, case-insensitive model match; every other device, including those flagged above,
        // gets NORMAL.
        return (model.equalsIgnoreCase("ST25i") || model.equalsIgnoreCase("LT22i")) ? SwipeDecoder.SwiperType.DiffNew4K : SwipeDecoder.SwiperType.NORMAL;
    }

    static int getBoostLevel() {
        // Checks run in order and the first match wins; a Motorola device returns 1 only for XT800
        // and 0 otherwise, never reaching the later checks.
        if (manufacturer.equalsIgnoreCase("motorola") || manufacturer.equalsIgnoreCase("moto")) {
            if (model.equalsIgnoreCase("XT800")) {
                return 1;
            }
            return 0;
        } else {
            if (model.equalsIgnoreCase("Lenovo A60") || model.equalsIgnoreCase("Lenovo A65") || model.equalsIgnoreCase("Lenovo A590")) {
                return 6;
            }
            if (model.equalsIgnoreCase("Hyundai H6")) {
                return 1;
            }
            // Any Samsung device returns 4 here, whether or not it belongs to a family flagged
            // above.
            if (manufacturer.equalsIgnoreCase("Samsung") || model.equalsIgnoreCase("GHONG W100")) {
                return 4;
            }
            // Only a Sony C6902-family device reaches 34, since that flag requires the Sony
            // manufacturer.
            if (sonyC6902Family) {
                return 34;
            }
            return 0;
        }
    }
}
