package com.evletix.util;

/**
 * Account and password rules of the login, register and password screens.
 */
public class InputValidator {

	/** An account is 6-12 letters or digits. */
	public static boolean isValidAccount(String account) {
		// matches needs the whole string to fit, so "new_01" fails on its underscore.
		return account != null && account.matches("[A-Za-z0-9]{6,12}");
	}

	/** A password is 6-16 visible ASCII characters: letters, digits or symbols, no spaces. */
	public static boolean isValidPassword(String password) {
		return password != null && password.matches("[\\x21-\\x7E]{6,16}");
	}
}
