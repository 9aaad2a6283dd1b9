package com.bbpos.cswiper;

import android.os.Build;

import java.util.Locale;

final class DeviceQuirks extends DeviceProfile {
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
