package com.lorradex.ad;

/** What a caller knows about one ad load. */
public class LoadInfo {
}
