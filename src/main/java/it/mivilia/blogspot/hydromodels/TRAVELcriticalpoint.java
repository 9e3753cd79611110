/*
 * Finds a root of c·x^(e1+e2·x) − 1 by bisection, with the coefficients from set() or the defaults
 * 2, 1, 2; bisection repeatedly halves [a, b] using func until it is narrower than EPSILON.
 */
package it.mivilia.blogspot.hydromodels;

public class TRAVELcriticalpoint {
	private double coefficientAET = 2;
	private double exponentAET1 = 1;
	private double exponentAET2 = 2;
	static final float EPSILON = 0.00001f;
	
	public void set(double coefficientAET, double exponentAET1, double exponentAET2) {
		this.coefficientAET = coefficientAET;
		this.exponentAET1 = exponentAET1;
		this.exponentAET2 = exponentAET2;
	}
	
	public double func(double x) {
		// With the defaults, func(0.5) = 2·0.5^2 − 1 = −0.5.
		return coefficientAET*Math.pow(x, exponentAET1+exponentAET2*x)-1;
	}
	
	public double bisection(double a, double b) {
		double c = a;
		// If b − a starts below EPSILON, the loop is skipped and a is returned.
		while((b-a) >= EPSILON) {
            // Find middle point
            c = (a+b)/2.0;
            // Check if middle point is root
            if(func(c) == 0.0)
               break;
            // Decide the side to repeat the steps
            if(func(c)*func(a) < 0)
                b = c;
            else
                a = c;
         }
		return c;
	}
}
