/*
 * Single no-argument callback: implementers put the work in execute().
 */
package com.evletix.util;

public interface Task {
	public void execute();
}
