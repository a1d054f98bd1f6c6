package com.lorradex.task;

/** One ad task. */
public class AdTask {
}
