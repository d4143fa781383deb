// Stand-in for Twilio Voice 2.x (not served by any registry): log levels of the voice SDK.
package com.twilio.voice;

public enum LogLevel {
    ALL, TRACE, DEBUG, INFO, WARNING, ERROR, OFF
}
