package com.elvonia.iTutor2;

/**
 * The app's own JavaScript object, bound as "Client" once the platform has started.
 */
public class WebBridge {
}
