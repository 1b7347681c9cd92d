/*
 * Carries the outcome of one shell run made by InstallHelper: a success flag, the standard output
 * text and the error text. All fields are final, so a result never changes.
 */
package com.evletix.install;

/**
 * What a root shell command gave back.
 */
public class InstallResult {
	private final boolean success;
	private final String output;
	private final String errorOutput;

	public InstallResult(boolean success, String output, String errorOutput) {
		this.success = success;
		this.output = output;
		this.errorOutput = errorOutput;
	}

	public boolean isSuccess() {
		return success;
	}

	public String getOutput() {
		return output;
	}

	public String getErrorOutput() {
		return errorOutput;
	}
}
