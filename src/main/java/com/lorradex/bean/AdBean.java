package com.lorradex.bean;

/** One ad as a list item. */
public class AdBean {
}
