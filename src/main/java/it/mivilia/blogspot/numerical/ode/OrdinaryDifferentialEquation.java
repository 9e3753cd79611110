package it.mivilia.blogspot.numerical.ode;

/**
 * An equation solved for x by the numerical methods of this package: compute(x) is the residual,
 * zero at the solution, and computeDerivative(x) its slope.
 */
public interface OrdinaryDifferentialEquation {

	public double compute(double x) ;

	public double computeDerivative(double x) ;

	/**
	 * NewtonRaphson calls only compute and computeDerivative, never these three.
	 */
	public double computeP(double x) ;

	public double computePIntegral(double x) ;

	public double computeRHS() ;

}
