package com.lorradex.ad;

/** An ad whose result is reported. */
public class AdInfo {
}
