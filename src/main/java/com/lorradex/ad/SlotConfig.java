package com.lorradex.ad;

/** An ad slot's configuration. */
public class SlotConfig {
}
