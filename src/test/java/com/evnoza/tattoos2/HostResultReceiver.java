package com.evnoza.tattoos2;

import org.robolectric.annotation.Implements;

import android.os.ResultReceiver;

/**
 * ResultReceiver as Android runs it, in place of Robolectric's own shadow, which calls
 * onReceiveResult at once on the sending thread: a receiver made with a handler gets its result
 * through that handler.
 */
@Implements(ResultReceiver.class)
public class HostResultReceiver {
}
