package it.mivilia.blogspot.numerical.ode;

/**
 * Newton-Raphson iteration for the root of an OrdinaryDifferentialEquation's residual.
 */
public class NewtonRaphson {

	/*
	 * Stop when a step is smaller than TOLERANCE, or after MAX_ITERATIONS steps
	 */
	private static final double TOLERANCE = 1e-10 ;
	private static final int MAX_ITERATIONS = 1000 ;

	/**
	 * Iterates x = x - f(x)/f'(x) from initialGuess and returns the last iterate, whether or not
	 * it converged.
	 */
	public double solve(double initialGuess, OrdinaryDifferentialEquation ode) {

		double x = initialGuess ;

		for (int i = 0; i < MAX_ITERATIONS; i++) {
			// A zero derivative makes delta infinite or NaN. NaN never passes the check, so the
			// loop then runs all MAX_ITERATIONS.
			double delta = ode.compute(x) / ode.computeDerivative(x) ;
			x = x - delta ;
			// The check comes after the update, so the returned x already includes the last small
			// step.
			if (Math.abs(delta) < TOLERANCE) {
				break ;
			}
		}

		return x ;
	}

}
