package com.lanravo.api;

import static org.junit.Assert.assertEquals;

import com.squareup.otto.Subscribe;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class SingletonBusTest {

    public static class Listener {
        final List<String> got = new ArrayList<>();

        @Subscribe
        public void on(String event) {
            got.add(event);
        }
    }

    @Test
    public void eventsPostedWhilePausedArriveInOrderOnResume() {
        Listener listener = new Listener();
        SingletonBus.INSTANCE.register(listener);
        try {
            SingletonBus.INSTANCE.setPaused(true);
            SingletonBus.INSTANCE.post("one");
            SingletonBus.INSTANCE.post("two");
            assertEquals(0, listener.got.size());

            SingletonBus.INSTANCE.setPaused(false);
            SingletonBus.INSTANCE.post("three");
            assertEquals("[one, two, three]", listener.got.toString());
        } finally {
            SingletonBus.INSTANCE.unregister(listener);
        }
    }
}
