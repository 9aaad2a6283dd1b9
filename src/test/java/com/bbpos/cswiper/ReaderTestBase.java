/*
 * Runs each test under Robolectric with a fresh CardReaderStub attached as the audio source and
 * player listener. The reader is reported as plugged in before the controller is created, so the
 * controller starts with a device present, and each test deletes its controller afterwards.
 * awaitIdle waits through Events.idleUntil until the controller reports STATE_IDLE, while
 * assertIdle checks that state at once.
 */
package com.bbpos.cswiper;

import android.content.Context;

import com.bbpos.cswiper.stub.CardReaderStub;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A plugged-in reader stand-in and a controller created as an app creates it. */
@RunWith(RobolectricTestRunner.class)
public abstract class ReaderTestBase {
    final Context context = RuntimeEnvironment.getApplication();
    final Events events = new Events();
    CardReaderStub reader;
    CSwiperController controller;

    @Before
    public void setUp() {
        reader = CardReaderStub.attach();
        CardReaderStub.plug(context, true);
        controller = CSwiperController.createInstance(context, events);
    }

    @After
    public void tearDown() {
        controller.deleteCSwiper();
    }

    void awaitIdle() {
        Events.idleUntil(new java.util.function.BooleanSupplier() {
            public boolean getAsBoolean() {
                return controller.getCSwiperState() == CSwiperController.CSwiperControllerState.STATE_IDLE;
            }
        }, "STATE_IDLE");
    }

    void assertIdle() {
        org.junit.Assert.assertEquals(CSwiperController.CSwiperControllerState.STATE_IDLE, controller.getCSwiperState());
    }
}
