package com.dallator.canvas.impl2;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;

import org.w3c.dom.DOMException;

/**
 * Builds the final java.awt.Shape
 */
final class PathBuilder2 {

	// --- Members -------------------------------------------------------------

	private static final double TWO_PI = 2.0 * Math.PI;
	private static final double HALF_PI = 0.5 * Math.PI;

	private final CanvasContext context;
	private final Path2D.Double path;
	private Point2D.Double current;

	// --- Constructor ---------------------------------------------------------

	public PathBuilder2(CanvasContext context) {
		this.path = new Path2D.Double();
		this.context = context;
	}

	// --- Methods -------------------------------------------------------------

	public void reset() {
		path.reset();
		current = null;
	}

	public void closePath() {
		if (current != null) {
			path.closePath();
		}
	}

	public Shape getShape() {
		if (current != null) {
			return path;
		}

		return null;
	}

	public Rectangle getBounds() {
		Shape shape = getShape();
		if (shape != null) {
			return shape.getBounds();
		}

		return null;
	}

	public boolean contains(double x, double y) {
		Shape shape = getShape();
		if (shape != null) {
			return shape.contains(x, y);
		}

		return false;
	}

	public void moveTo(double x, double y) {
		final Point2D.Double p = context.state.transformPoint(x, y);
		path.moveTo(p.x, p.y);
		current = new Point2D.Double(x, y);
	}

	public void lineTo(double x, double y) {
		moveToIfNeeded(x, y, false);

		final Point2D.Double p = context.state.transformPoint(x, y);
		path.lineTo(p.x, p.y);
		current = new Point2D.Double(x, y);
	}

	public void quadTo(double cpx, double cpy, double x, double y) {
		moveToIfNeeded(cpx, cpy, false);

		final Point2D.Double p0 = context.state.transformPoint(cpx, cpy);
		final Point2D.Double p1 = context.state.transformPoint(x, y);
		path.quadTo(p0.x, p0.y, p1.x, p1.y);
		current = new Point2D.Double(x, y);
	}

	public void curveTo(double cpx1, double cpy1, double cpx2, double cpy2, double x, double y) {
		moveToIfNeeded(cpx1, cpy1, false);

		final Point2D.Double p0 = context.state.transformPoint(cpx1, cpy1);
		final Point2D.Double p1 = context.state.transformPoint(cpx2, cpy2);
		final Point2D.Double p2 = context.state.transformPoint(x, y);
		path.curveTo(p0.x, p0.y, p1.x, p1.y, p2.x, p2.y);
		current = new Point2D.Double(x, y);
	}

	public void arcTo(double x1, double y1, double x2, double y2, double radius) {
		moveToIfNeeded(x1, y1, true);

		if (current.x == x1 && current.y == y1) {
			return;
		}

		Point2D.Double p0 = new Point2D.Double(current.x, current.y);
		Point2D.Double p1 = new Point2D.Double(x1, y1);
		Point2D.Double p2 = new Point2D.Double(x2, y2);

		double a = p0.distance(p1);
		double b = p0.distance(p2);
		double c = p1.distance(p2);

		// Half of the interior angle at (x1, y1), from the law of cosines with a = |p0p1|, c =
		// |p1p2|, b = |p0p2|. Example: a right angle at p1 gives acos(0) = PI/2, so gamma = PI/4.
		double gamma = HALF_PI - (Math.acos((a * a + c * c - b * b) / (2.0 * a * c))) / 2.0;

		// Distance from the corner (x1, y1) to the tangent points; with gamma = PI/4 this equals
		// the radius.
		double dist = Math.tan(gamma) * radius;

		// Unit vectors from the corner toward the previous point and toward (x2, y2).
		Point2D.Double d1 = new Point2D.Double((p0.x - p1.x) / a, (p0.y - p1.y) / a);
		Point2D.Double d2 = new Point2D.Double((p2.x - p1.x) / c, (p2.y - p1.y) / c);

		Point2D.Double start = new Point2D.Double(p1.x + d1.x * dist, p1.y + d1.y * dist);

		Point2D.Double orto;
		// The sign of the turn decides which side of the first leg the circle centre lies on.
		double angle = angleBetween(d1, d2);
		if (angle < 0) {
			orto = new Point2D.Double(d1.y, -d1.x);
		} else {
			orto = new Point2D.Double(-d1.y, d1.x);
		}

		Point2D.Double mid = new Point2D.Double(start.x + orto.x * radius, start.y + orto.y * radius);

		Point2D.Double c1 = new Point2D.Double(p1.x - mid.x, p1.y - mid.y);
		double sa = angleOf(c1);

		// These points are in user space, so the segment is built separately and transformed as a
		// whole before it is appended.
		Path2D.Double transformedPath = new Path2D.Double();
		double[] res = new double[8];
		transformedPath.moveTo(p0.x, p0.y);
		transformedPath.lineTo(start.x, start.y);
		if (angle < 0) {
			// The arc is drawn as two Bezier pieces of gamma radians each, placed on either side
			// of the direction from the centre to the corner.
			arcCurveSegment(mid.x, mid.y, radius, sa - gamma, gamma, res, false);
			transformedPath.curveTo(res[2], res[3], res[4], res[5], res[6], res[7]);
			arcCurveSegment(mid.x, mid.y, radius, sa, gamma, res, false);
			transformedPath.curveTo(res[2], res[3], res[4], res[5], res[6], res[7]);
			// From here on, current holds a point computed in untransformed space.
			current = new Point2D.Double(res[6], res[7]);
		} else {
			arcCurveSegment(mid.x, mid.y, radius, sa, gamma, res, false);
			// Control points are read in reverse so that each piece is traversed in the opposite
			// direction.
			transformedPath.curveTo(res[4], res[5], res[2], res[3], res[0], res[1]);
			arcCurveSegment(mid.x, mid.y, radius, sa - gamma, gamma, res, false);
			transformedPath.curveTo(res[4], res[5], res[2], res[3], res[0], res[1]);
			current = new Point2D.Double(res[0], res[1]);
		}

		transformedPath.transform(context.state.getTransform());
		path.append(transformedPath, true);
	}

	public void addArc(double x, double y, double radius, double startAngle, double endAngle, boolean anticlockwise) {
		if (radius < 0) {
			throw new DOMException(DOMException.INDEX_SIZE_ERR, "Radius cannot be negative");
		}

		int numberOfCurves = 0;
		double sweep;
		double sa = 0.0;
		if (anticlockwise) {
			sweep = startAngle - endAngle;
		} else {
			sweep = endAngle - startAngle;
		}

		// A sweep of a full turn or more is drawn as one quarter-turn lead segment plus three
		// quarter-turn curves, which makes a complete circle.
		if (sweep >= TWO_PI || sweep <= -TWO_PI) {
			numberOfCurves = 3;
			sa = HALF_PI;
		} else if (sweep < 0) {
			// wrap the negative sweep into the positive range
			double temp = sweep % TWO_PI;
			double ss = TWO_PI + temp;
			// The sweep is split into whole quarter turns plus a remainder sa that is drawn first.
			// Example: a sweep of 3.5 gives 2 quarter turns and a remainder of about 0.358.
			numberOfCurves = (int) Math.floor(ss / HALF_PI);
			sa = ss - numberOfCurves * HALF_PI;
		} else if (sweep > 0) {
			numberOfCurves = (int) Math.floor(sweep / HALF_PI);
			sa = sweep - numberOfCurves * HALF_PI;
		}

		Path2D.Double transformedPath = new Path2D.Double();
		double[] res = new double[8];

		// The first segment covers the remainder sa; when sa is zero it reduces to a single point
		// at the start angle.
		arcCurveSegment(x, y, radius, startAngle, sa, res, anticlockwise);

		transformedPath.moveTo(res[0], res[1]);
		transformedPath.curveTo(res[2], res[3], res[4], res[5], res[6], res[7]);

		for (int i = 0; i < numberOfCurves; i++) {
			if (anticlockwise) {
				// Each following quarter turn begins where the previous segment ended, offset from
				// the start angle in the sweep direction.
				arcCurveSegment(x, y, radius, startAngle - (sa + i * HALF_PI), HALF_PI, res, anticlockwise);
			} else {
				arcCurveSegment(x, y, radius, startAngle + (sa + i * HALF_PI), HALF_PI, res, anticlockwise);
			}
			transformedPath.curveTo(res[2], res[3], res[4], res[5], res[6], res[7]);
		}

		transformedPath.transform(context.state.getTransform());
		// Passing true connects this segment to the open subpath, so a line is drawn from the
		// previous point to the start of the arc.
		path.append(transformedPath, true);
		current = new Point2D.Double(res[6], res[7]);
	}

	public void addRect(double x, double y, double w, double h) {
		// All four corners are transformed separately, so a rotated or skewed transform still
		// produces the correct quadrilateral.
		final Point2D.Double p0 = context.state.transformPoint(x, y);
		final Point2D.Double p1 = context.state.transformPoint(x + w, y);
		final Point2D.Double p2 = context.state.transformPoint(x, y + h);
		final Point2D.Double p3 = context.state.transformPoint(x + w, y + h);
		path.moveTo(p0.x, p0.y);
		path.lineTo(p1.x, p1.y);
		path.lineTo(p3.x, p3.y);
		path.lineTo(p2.x, p2.y);
		path.closePath();

		// start a new subpath at the rectangle's origin
		path.moveTo(p0.x, p0.y);
		current = new Point2D.Double(x, y);
	}

	public void addEllipse(double x, double y, double rx, double ry, double angle) {
		if (rx < 0 || ry < 0) {
			throw new DOMException(DOMException.INDEX_SIZE_ERR, "Radius cannot be negative");
		}

		// The ellipse is turned about its centre in user space, then mapped by the current
		// transform, and starts a subpath of its own.
		AffineTransform turn = AffineTransform.getRotateInstance(angle, x, y);
		Path2D.Double transformedPath = new Path2D.Double(new Ellipse2D.Double(x - rx, y - ry, 2 * rx, 2 * ry), turn);
		transformedPath.transform(context.state.getTransform());
		path.append(transformedPath, false);

		// the outline starts and ends at the end of the first radius
		current = new Point2D.Double(x + rx * Math.cos(angle), y + rx * Math.sin(angle));
	}

	private void moveToIfNeeded(double x, double y, boolean full) {
		// If there is no current point yet, start a subpath at the given point;
		// the point only becomes the current point if requested.
		if (current == null) {
			// Only the path receives the transformed point; current always stores the
			// untransformed coordinates.
			Point2D.Double p = context.state.transformPoint(x, y);
			path.moveTo(p.x, p.y);
			if (full) {
				current = new Point2D.Double(x, y);
			}
		}
	}

	/**
	 * Computes the angle between two vectors. The angle is signed and positive, if
	 * the sweep from a to b is clockwise, negative, if anticlockwise.
	 */
	private double angleBetween(Point2D.Double a, Point2D.Double b) {
		double alpha = angleOf(a);
		double beta = angleOf(b);

		double sweep = positiveSweep(alpha, beta);
		// The result is folded into (-PI, PI] so that the sign gives the shorter turn direction.
		if (sweep > Math.PI) {
			sweep = sweep - TWO_PI;
		}

		return sweep;
	}

	/**
	 * Returns absolute angle of the vector.
	 * 
	 * @param vec Vector to compute angle from
	 * @return Absolute angle of the vector
	 */
	private double angleOf(Point2D.Double vec) {
		double vecLen = Math.sqrt(vec.x * vec.x + vec.y * vec.y);
		// asin alone only gives angles in [-PI/2, PI/2]; the quadrant checks below map the result
		// into [0, 2*PI).
		double angle = Math.asin(vec.y / vecLen);
		if (vec.y >= 0) {
			if (vec.x >= 0) {
				// angle is between 0 and 90 => first quadrant
				return angle;
			} else {
				// angle is between 90 and 180 => second quadrant
				return Math.PI - angle;
			}
		} else {
			if (vec.x >= 0) {
				// angle is between 360 and 270 => fourth quadrant
				return TWO_PI + angle;
			} else {
				// angle is between 270 and 180 => third quadrant
				return Math.PI - angle;
			}
		}
	}

	/**
	 * Computes the sweep between two start and end angles.
	 * 
	 * @param sa Start angle
	 * @param ea End angle
	 * @return Non-negative angular sweep from sa to ea, less than 2 pi for angles
	 *         within 0..2 pi
	 */
	private double positiveSweep(double sa, double ea) {
		if (ea >= sa) {
			return ea - sa;
		}

		// end angle < start angle => wrap around
		return TWO_PI - (sa - ea);
	}

	/**
	 * Creates one bezier curve segment and fills the 8 coordinates of its four
	 * points into a double array. The entries of the passed in doubles array have
	 * the following ids:
	 * <p>
	 * <ul>
	 * <li>0 -> circle segment start x</li>
	 * <li>1 -> circle segment start y</li>
	 * <li>2 -> start control point x</li>
	 * <li>3 -> start control point y</li>
	 * <li>4 -> end control point x</li>
	 * <li>5 -> end control point y</li>
	 * <li>6 -> circle segment end x</li>
	 * <li>7 -> circle segment end y</li>
	 * </ul>
	 * 
	 * @param midX         x of center of circle to compute arc subsegment of
	 * @param midY         y of center of circle to compute arc subsegment of
	 * @param radius       Radius of circle to compute arc segment of
	 * @param startAngle   Start Angle of circle segment
	 * @param sweepAngle   Sweep angle of the segment
	 * @param res          a double array of size 8 to write the output points
	 *                     into
	 * @param anticlockwise whether sweep direction is clockwise (false) or counter
	 *                     clock wise (true)
	 */
	private void arcCurveSegment(double midX, double midY, double radius, double startAngle, double sweepAngle, double[] res, boolean anticlockwise) {
		// compute arc start and end point
		double cosArg = Math.cos(sweepAngle / 2.0);
		double sinArg = -Math.sin(sweepAngle / 2.0);
		double k;

		k = (4.0 - cosArg) / 3.0;
		// k and h place the control points for an arc that is symmetric around the mid angle sa.
		// Example: for a quarter turn, cos(PI/4) is about 0.707, which gives k of about 1.098.
		double h = (1.0 - cosArg) * (3.0 - cosArg) / (3.0 * sinArg);
		double kinv = k;
		double hinv = -h;

		double a0_c, b0_s, a0_s, b0_c;

		double sa;
		// sa is the angle at the middle of the segment; its ends lie half the sweep on either side
		// of it.
		if (anticlockwise) {
			sa = (startAngle - sweepAngle / 2.0);
		} else {
			sa = (startAngle + sweepAngle / 2.0);
		}

		a0_c = Math.cos(sa) * radius;
		b0_s = Math.sin(sa) * radius;
		a0_s = Math.sin(sa) * radius;
		b0_c = Math.cos(sa) * radius;

		double sx0 = midX + cosArg * a0_c - sinArg * b0_s;
		double sy0 = midY + cosArg * a0_s + sinArg * b0_c;

		double sx1 = midX + k * a0_c - h * b0_s;
		double sy1 = midY + k * a0_s + h * b0_c;
		double sx2 = midX + kinv * a0_c - hinv * b0_s;
		double sy2 = midY + kinv * a0_s + hinv * b0_c;

		double e0_c = cosArg;
		double f0_s = -sinArg;

		double ex0 = midX + e0_c * a0_c - f0_s * b0_s;
		double ey0 = midY + e0_c * a0_s + f0_s * b0_c;

		// For the anticlockwise case the same four points are stored in reverse order, so the
		// curve runs the other way.
		if (anticlockwise) {
			res[0] = ex0;
			res[1] = ey0;
			res[2] = sx2;
			res[3] = sy2;
			res[4] = sx1;
			res[5] = sy1;
			res[6] = sx0;
			res[7] = sy0;
		} else {
			res[0] = sx0;
			res[1] = sy0;
			res[2] = sx1;
			res[3] = sy1;
			res[4] = sx2;
			res[5] = sy2;
			res[6] = ex0;
			res[7] = ey0;
		}
	}
}
