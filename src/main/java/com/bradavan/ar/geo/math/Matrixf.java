package com.bradavan.ar.geo.math;

/**
 * The device rotation matrix that the geo manager keeps; the native geo code computes the
 * orientation itself, so nothing is read from it on the Java side.
 */
public class Matrixf {

	public Matrixf() {
	}
}
