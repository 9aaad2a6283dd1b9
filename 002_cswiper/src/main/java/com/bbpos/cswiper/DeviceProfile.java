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
        manufacturer = Build.MANUFACTURER.toUpperCase(Locale.US);
        model = Build.MODEL.toUpperCase(Locale.US);
        samsungI9300Family = (DeviceProfile.manufacturer.equalsIgnoreCase("Samsung") && (DeviceProfile.model.contains("GT-I9300") || DeviceProfile.model.contains("GT-I9305") || DeviceProfile.model.contains("SHV-E210") || DeviceProfile.model.contains("SGH-T999") || DeviceProfile.model.contains("SGH-I747") || DeviceProfile.model.contains("SCH-R530") || DeviceProfile.model.contains("SCH-I535") || DeviceProfile.model.contains("SPH-L710") || DeviceProfile.model.contains("GT-I9308") || DeviceProfile.model.contains("SCH-I939") || DeviceProfile.model.contains("SGH-N064") || DeviceProfile.model.contains("SC-06D") || DeviceProfile.model.contains("SGH-N035") || DeviceProfile.model.contains("SC-03E") || DeviceProfile.model.contains("SCH-J021") || DeviceProfile.model.contains("SCL21"))) ? true : false;
        samsungI9500Family = (DeviceProfile.manufacturer.equalsIgnoreCase("Samsung") && (DeviceProfile.model.contains("GT-I9500") || DeviceProfile.model.contains("GT-I9505") || DeviceProfile.model.contains("GT-I9506") || DeviceProfile.model.contains("SHV-E300") || DeviceProfile.model.contains("SGH-I337") || DeviceProfile.model.contains("SGH-I537") || DeviceProfile.model.contains("SGH-M919") || DeviceProfile.model.contains("SCH-I545") || DeviceProfile.model.contains("SPH-L720") || DeviceProfile.model.contains("SCH-R970") || DeviceProfile.model.contains("GT-I9502") || DeviceProfile.model.contains("GT-I9508") || DeviceProfile.model.contains("SCH-I959") || DeviceProfile.model.contains("SGH-N045") || DeviceProfile.model.contains("SC-04E"))) ? true : false;
        samsungP7500Family = (DeviceProfile.manufacturer.equalsIgnoreCase("Samsung") && (DeviceProfile.model.contains("GT-P7500") || DeviceProfile.model.contains("GT-P7510") || DeviceProfile.model.contains("SCH-I905"))) ? true : false;
        samsungP3100Family = (DeviceProfile.manufacturer.equalsIgnoreCase("Samsung") && (DeviceProfile.model.contains("GT-P3100") || DeviceProfile.model.contains("GT-P3110") || DeviceProfile.model.contains("GT-P3113") || DeviceProfile.model.contains("SCH-I705"))) ? true : false;
        // The result of this check is not used.
        if (DeviceProfile.manufacturer.equalsIgnoreCase("Samsung") && !DeviceProfile.model.contains("GT-P5100") && !DeviceProfile.model.contains("GT-P5110") && !DeviceProfile.model.contains("GT-P5113")) {
            DeviceProfile.model.contains("SCH-I915");
        }
        samsungN8000Family = (DeviceProfile.manufacturer.equalsIgnoreCase("Samsung") && (DeviceProfile.model.contains("GT-N8000") || DeviceProfile.model.contains("GT-N8010") || DeviceProfile.model.contains("GT-N8020"))) ? true : false;
        // The result of this check is not used.
        if (DeviceProfile.manufacturer.equalsIgnoreCase("Samsung") && !DeviceProfile.model.contains("GT-N7100") && !DeviceProfile.model.contains("GT-N7102") && !DeviceProfile.model.contains("GT-N7105") && !DeviceProfile.model.contains("GT-N7105") && !DeviceProfile.model.contains("GT-N7108") && !DeviceProfile.model.contains("SCH-I605") && !DeviceProfile.model.contains("SCH-R950") && !DeviceProfile.model.contains("SGH-I317") && !DeviceProfile.model.contains("SGH-T889") && !DeviceProfile.model.contains("SPH-L900") && !DeviceProfile.model.contains("SCH-N719") && !DeviceProfile.model.contains("SGH-N025") && !DeviceProfile.model.contains("SC-02E")) {
            DeviceProfile.model.contains("SHV-E250");
        }
        samsungN900 = (DeviceProfile.manufacturer.equalsIgnoreCase("Samsung") && DeviceProfile.model.contains("N900"));
        DeviceProfile.sonyC6902Family = (DeviceProfile.manufacturer.equalsIgnoreCase("Sony") && (DeviceProfile.model.contains("C6902") || DeviceProfile.model.contains("L39H") || DeviceProfile.model.contains("C6906") || DeviceProfile.model.contains("C6903") || DeviceProfile.model.contains("C6943") || DeviceProfile.model.contains("SO-01F"))) ? true : false;
    }

    static SwipeDecoder.TimeoutMode getSilenceMode(final boolean flag) {
        return SwipeDecoder.TimeoutMode.SILENCE;
    }

    static SwipeDecoder.SwiperType getModeForDevice() {
        return (DeviceProfile.model.equalsIgnoreCase("ST25i") || DeviceProfile.model.equalsIgnoreCase("LT22i")) ? SwipeDecoder.SwiperType.DiffNew4K : SwipeDecoder.SwiperType.NORMAL;
    }

    static int getBoostLevel() {
        if (DeviceProfile.manufacturer.equalsIgnoreCase("motorola") || DeviceProfile.manufacturer.equalsIgnoreCase("moto")) {
            if (DeviceProfile.model.equalsIgnoreCase("XT800")) {
                return 1;
            }
            return 0;
        } else {
            if (DeviceProfile.model.equalsIgnoreCase("Lenovo A60") || DeviceProfile.model.equalsIgnoreCase("Lenovo A65") || DeviceProfile.model.equalsIgnoreCase("Lenovo A590")) {
                return 6;
            }
            if (DeviceProfile.model.equalsIgnoreCase("Hyundai H6")) {
                return 1;
            }
            if (DeviceProfile.manufacturer.equalsIgnoreCase("Samsung") || DeviceProfile.model.equalsIgnoreCase("GHONG W100")) {
                return 4;
            }
            if (DeviceProfile.sonyC6902Family) {
                return 34;
            }
            return 0;
        }
    }
}
