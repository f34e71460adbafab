/*
 * Runs submitted tasks one at a time on a single worker thread, in queue order.
 */
package com.pelrirex.traveller.util;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class SerialExecutor extends ThreadPoolExecutor{
	public SerialExecutor(BlockingQueue<Runnable> queue) {
		super(1, 1, 5, TimeUnit.SECONDS, queue);
	}
}
