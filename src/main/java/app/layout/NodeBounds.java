/*
 * Reads and writes a rectangle's position and size as doubles.
 */
package app.layout;

public interface NodeBounds {
	double getX();

	double getY();

	double getWidth();

	double getHeight();

	void setLocation(double x, double y);

	void setSize(double width, double height);
}
