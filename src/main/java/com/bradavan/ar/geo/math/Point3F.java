package com.bradavan.ar.geo.math;

/**
 * A three-component vector in single precision, such as one sensor reading.
 */
public class Point3F {
	public float X, Y, Z;

	public Point3F() {
	}
}
