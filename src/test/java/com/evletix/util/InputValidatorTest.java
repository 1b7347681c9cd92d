/*
 * Checks InputValidator's two static predicates at their edges: one character under and over each
 * length limit, a disallowed ASCII character, Chinese characters and null, each of which must be
 * rejected.
 */
package com.evletix.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The account and password rules that the register, reset-password and password-protection
 * screens check before they send anything.
 */
public class InputValidatorTest {

	@Test
	public void accountIsSixToTwelveLettersOrDigits() {
		// Six and twelve characters are the accepted bounds; five and thirteen fail.
		assertTrue(InputValidator.isValidAccount("abc123"));
		assertTrue(InputValidator.isValidAccount("ABCdef123456"));
		assertFalse(InputValidator.isValidAccount("abc12"));
		assertFalse(InputValidator.isValidAccount("abcdef1234567"));
		assertFalse(InputValidator.isValidAccount("abc_123"));
		assertFalse(InputValidator.isValidAccount("用户abc123"));
		assertFalse(InputValidator.isValidAccount(null));
	}

	@Test
	public void passwordIsSixToSixteenVisibleAsciiCharacters() {
		// Six and sixteen are the length bounds; a space or non-ASCII characters fail even within
		// them.
		assertTrue(InputValidator.isValidPassword("ab!@#1"));
		assertTrue(InputValidator.isValidPassword("Abcdefgh12345678"));
		assertFalse(InputValidator.isValidPassword("ab!@1"));
		assertFalse(InputValidator.isValidPassword("Abcdefgh123456789"));
		assertFalse(InputValidator.isValidPassword("abc 123"));
		assertFalse(InputValidator.isValidPassword("密码123456"));
		assertFalse(InputValidator.isValidPassword(null));
	}
}
