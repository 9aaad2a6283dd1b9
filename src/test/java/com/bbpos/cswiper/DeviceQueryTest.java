/*
 * Tests controller calls that return their result directly instead of through the listener, using
 * the controller, reader, context and events that ReaderTestBase provides. Each test queues the
 * reader's answer before the call that reads it. It also covers replacing the controller instance,
 * and a reader that is not plugged in.
 */
package com.bbpos.cswiper;

import static com.bbpos.cswiper.Answers.badCrc;
import static com.bbpos.cswiper.Answers.frame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.bbpos.cswiper.stub.CardReaderStub;

import org.junit.Test;

/** The jobs that answer directly, through CSwiperController as an app calls it. */
public class DeviceQueryTest extends ReaderTestBase {
    @Test
    public void deviceIsHereOnlyWithTheProductIdTheModeExpects() {
        reader.answer(frame(0x00, 0x05, 1, 2, 3, 0x36, 0));
        // The answers differ only in their last byte: 0 is accepted and 1 is not.
        assertTrue(controller.isDeviceHere());
        reader.answer(frame(0x00, 0x05, 1, 2, 3, 0x36, 1));
        assertFalse(controller.isDeviceHere());
    }

    @Test
    public void firmwareVersionComesFromTheDeviceInfo() {
        reader.answer(frame(0x00, 0x05, 1, 2, 3, 0x36, 0));
        assertEquals("1.2.3", controller.getFirmwareVersion());
        reader.answer(badCrc(0x00, 0x05, 1, 2, 3, 0x36, 0));
        // A CRC mismatch gives the text "null", not a null reference.
        assertEquals("null", controller.getFirmwareVersion());
    }

    @Test
    public void silentReaderGivesNoFirmwareVersion() {
        long start = System.currentTimeMillis();
        assertEquals("null", controller.getFirmwareVersion());
        // A reader that never answers must still give up within ten seconds and leave the
        // controller idle.
        assertTrue(System.currentTimeMillis() - start < 10000);
        assertIdle();
    }

    @Test
    public void batteryVoltageIsInVolts() {
        reader.answer(frame(0x09, 0x02, 0x0E, 0x74));
        // 0x0E74 = 14 * 256 + 116 = 3700, reported as "3.7".
        assertEquals("3.7", controller.getBatteryVoltage());
    }

    @Test
    public void ksnInBlockModeIsReturnedInHex() {
        reader.answer(frame(0x02, 0x0a, 0xff, 0xff, 0x98, 0x76, 0x54, 0x32, 0x10, 0xe0, 0x00, 0x01));
        // The ten bytes after the 0x02, 0x0a header come back as lowercase hex.
        assertEquals("ffff9876543210e00001", controller.getCSwiperKsnInBlockMode());
    }

    @Test
    public void deletingAReplacedControllerLeavesTheNewOne() {
        CSwiperController replaced = controller;
        // A second createInstance replaces the first controller. Deleting the replaced one must
        // leave getInstance returning the new one.
        controller = CSwiperController.createInstance(context, events);
        replaced.deleteCSwiper();
        assertSame(controller, CSwiperController.getInstance());
    }

    @Test
    public void withoutTheReaderNothingStarts() {
        // After unplugging, both presence checks fail and startCSwiper reports through the
        // listener, with exactly these two callbacks in this order.
        CardReaderStub.plug(context, false);
        assertFalse(controller.isDevicePresent());
        assertFalse(controller.isDeviceHere());
        controller.startCSwiper();
        events.await("onNoDeviceDetected");
        assertEquals("[onWaitingForDevice, onNoDeviceDetected]", events.names.toString());
        assertIdle();
    }
}
