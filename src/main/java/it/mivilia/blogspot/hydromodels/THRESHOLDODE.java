/*
 * Residual for an implicit step of a reservoir whose discharge and evapotranspiration begin only
 * above separate storage thresholds. After set loads the data, compute gives f(x) for end-of-step
 * storage x, and computeDerivative differentiates it numerically.
 */
package it.mivilia.blogspot.hydromodels;

import it.mivilia.blogspot.numerical.ode.OrdinaryDifferentialEquation;

public class THRESHOLDODE implements
		OrdinaryDifferentialEquation {

	/*
	 * Data for the ODE 
	 */
	private double initialCondition ;
	private double rainfall ;
	private double etp ;
	private double coefficientDischarge ;
	private double exponentDischarge ;
	private double maxStorageQ ;
	private double minStorageQ ;
	private double coefficientAET ;
	private double exponentAET ;
	private double maxStorageAET ;
	private double minStorageAET ;
	/**
	 * Half-width of the finite-difference stencil; the constructor sets it to 1e-7 and set leaves
	 * it unchanged.
	 */
	private double eps ;
	
	public THRESHOLDODE() {

		eps = Math.pow(10, -7) ;
		

	}
	
	public void set(double initialCondition, double rainfall, double etp,  double coefficientDischarge, double exponentDischarge, 
			double coefficientAET, double exponentAET,
			double maxStorageQ, double minStorageQ, double maxStorageAET, double minStorageAET ) {
		this.initialCondition = initialCondition ;
		this.rainfall = rainfall ;
		this.etp = etp ;
		this.coefficientDischarge = coefficientDischarge ;
		this.exponentDischarge = exponentDischarge ;				
		this.maxStorageQ = maxStorageQ ;
		this.minStorageQ = minStorageQ ;
		this.coefficientAET = coefficientAET ;
		this.exponentAET = exponentAET ;				
		this.maxStorageAET = maxStorageAET ;
		this.minStorageAET = minStorageAET ;
	}
	
	
	@Override
	public double compute(double x) {	
		
		// Storage above the discharge threshold, scaled by maxStorageQ. Below the threshold this
		// is negative, and Math.pow yields NaN for a non-integer exponent.
		double aux = (x - minStorageQ) / maxStorageQ ;

		// With coefficients 1, exponents 1, thresholds 0, scales 1 and etp 0, this reduces to 2x -
		// start - rain. Start 4 and rain 2 then give x = 3.
		double result = x
				+ coefficientDischarge*Math.pow(aux,exponentDischarge)
				+ Math.min(1.0, coefficientAET* Math.pow((x - minStorageAET) / maxStorageAET,exponentAET)) * etp
				- initialCondition 
				- rainfall ;		

		return result;
	}

	@Override
	public double computeDerivative(double x) {

		// central finite difference
		double result = (compute(x + eps ) - compute(x - eps)) / (2.0 * eps) ;
		
		return result;
	}

	@Override
	public double computeP(double x) {
		return 0.0;
	}

	@Override
	public double computePIntegral(double x) {
		return 0.0;
	}

	@Override
	public double computeRHS() {
		return 0.0;
	}

}
