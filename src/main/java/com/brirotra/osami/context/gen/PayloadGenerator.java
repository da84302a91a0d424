package com.brirotra.osami.context.gen;

import java.util.Arrays;

/**
 * Builds the payloads of generated context events.
 */
public class PayloadGenerator {

	private PayloadGenerator() {
	}

	/**
	 * @param payloadSize
	 *            the size of the payload in octets
	 * @return a text of that many ASCII characters
	 */
	public static String generate(int payloadSize) {
		// A negative size throws NegativeArraySizeException.
		char[] payload = new char[payloadSize];
		// 'x' is one octet in ASCII and UTF-8, so the char count equals the octet count.
		Arrays.fill(payload, 'x');
		return new String(payload);
	}
}
