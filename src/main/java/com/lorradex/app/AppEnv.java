package com.lorradex.app;

/** What the host tells the library about its environment; both start unset (false, 0). */
public class AppEnv {
    public static volatile boolean flagBit1;
    public static volatile int osVersion;
}
