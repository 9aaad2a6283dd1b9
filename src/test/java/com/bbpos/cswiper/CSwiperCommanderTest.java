/*
 * Covers two edge cases of the commander's handler. A full swipe with a null listener must still
 * reach STATE_IDLE without throwing. A status message given to an EventHandler built with null
 * must return normally. The swipe queues the acknowledgement and the card frame from
 * SwipeJobsTest.card36, then polls getState.
 */
package com.bbpos.cswiper;

import static com.bbpos.cswiper.Answers.frame;

import android.content.Context;
import android.os.Message;

import com.bbpos.cswiper.CSwiperController.CSwiperControllerState;
import com.bbpos.cswiper.stub.CardReaderStub;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The commander's own handler, with no listener and with no commander left. */
@RunWith(RobolectricTestRunner.class)
public class CSwiperCommanderTest {
    @Test
    public void swipeEndsWithoutAListener() {
        Context context = RuntimeEnvironment.getApplication();
        CardReaderStub reader = CardReaderStub.attach();
        CardReaderStub.plug(context, true);
        // With a null listener, every callback of the swipe has no receiver. The test passes only
        // if the state still returns to idle.
        final CSwiperCommander commander = new CSwiperCommander(context, null);
        reader.answer(frame(0xf1, 0x02, 0x01, 0x00), frame(SwipeJobsTest.card36()));
        commander.enableSwipe();
        Events.idleUntil(new BooleanSupplier() {
            public boolean getAsBoolean() {
                return commander.getState() == CSwiperControllerState.STATE_IDLE;
            }
        }, "STATE_IDLE");
        commander.release();
    }

    @Test
    public void statusForACollectedCommanderIsDropped() {
        // Called directly, with no looper involved: a message with what 2 and arg1 set to
        // Status.ERROR's ordinal. The test passes only if handleMessage returns normally.
        new CSwiperCommander.EventHandler(null).handleMessage(Message.obtain(null, 2, AudioCommandTask.Status.ERROR.ordinal(), 0));
    }
}
