package com.bradavan.ar.geo.math;

/**
 * A point or vector in three dimensions, in double precision.
 */
public class Point3D {
	public double X, Y, Z;

	public Point3D() {
	}

	public Point3D(double x, double y, double z) {
		X = x;
		Y = y;
		Z = z;
	}

	public void set(Point3D other) {
		X = other.X;
		Y = other.Y;
		Z = other.Z;
	}
}
