package com.lorradex.adn;

/** An ad network's channel settings. */
public class AdnChannel {
}
