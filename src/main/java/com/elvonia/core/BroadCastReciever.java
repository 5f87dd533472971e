package com.elvonia.core;

import android.content.BroadcastReceiver;

/**
 * Base of the app's broadcast receivers.
 */
public abstract class BroadCastReciever extends BroadcastReceiver {
}
