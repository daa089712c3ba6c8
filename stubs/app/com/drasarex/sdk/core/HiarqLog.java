package com.drasarex.sdk.core;

/**
 * Stand-in for the native recognition engine's log type (no native library exists here). The
 * app only declares fields of this type and never fills or reads them, so it has no members.
 */
public class HiarqLog {
}
