package com.lorradex.ad;

/** One ad an ad request filled. */
public class AdResult {
}
