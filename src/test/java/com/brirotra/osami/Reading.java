/*
 * A unit-and-value bean with public fields and a no-argument constructor that a JSON mapper can
 * fill, and with equality on both fields, so a round-tripped reading equals the one sent.
 */
package com.brirotra.osami;

import java.util.Objects;

/** A bean as producers publish them, for the JSON round trips. */
public class Reading {

	public String unit;
	public double value;

	public Reading() {
	}

	public Reading(String unit, double value) {
		this.unit = unit;
		this.value = value;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Reading && Objects.equals(unit, ((Reading) o).unit) && value == ((Reading) o).value;
	}

	@Override
	public int hashCode() {
		return Objects.hash(unit, value);
	}

	@Override
	public String toString() {
		return value + " " + unit;
	}
}
