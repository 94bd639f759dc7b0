package nl.raltezo.android.fractals.engine;

import java.math.BigDecimal;

/**
 * One visited region: its centre and radius, as kept in the engine screen's history.
 */
public class Position {
	private final BigDecimal x;
	private final BigDecimal y;
	private final double radius;

	public Position(BigDecimal x, BigDecimal y, double radius) {
		this.x = x;
		this.y = y;
		this.radius = radius;
	}

	public BigDecimal getX() {
		return x;
	}

	public BigDecimal getY() {
		return y;
	}

	public double getRadius() {
		return radius;
	}
}
