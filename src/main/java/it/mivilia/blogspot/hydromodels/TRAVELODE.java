/*
 * Residual for an implicit reservoir step in which the discharge and evapotranspiration exponents
 * vary linearly with storage. After set loads the start storage, inputs and parameters, compute
 * gives f(x) for end-of-step storage x, and computeDerivative takes a central difference.
 */
package it.mivilia.blogspot.hydromodels;

import it.mivilia.blogspot.numerical.ode.OrdinaryDifferentialEquation;

public class TRAVELODE implements
		OrdinaryDifferentialEquation {

	/*
	 * Data for the ODE 
	 */
	private double initialCondition ;
	private double rainfall ;
	private double etp ;
	private double maxStorageAET ;
	private double minStorageAET ;
	private double coefficientDischarge ;
	private double exponentDischarge1 ;
	private double exponentDischarge2 ;
	private double coefficientAET ;
	private double exponentAET1 ;
	private double exponentAET2 ;	
	private double eps ;

	
	public TRAVELODE() {
		// Stencil half-width of 1e-7; set leaves it unchanged.
		eps = Math.pow(10, -7) ;
	}

	/**
	 * Takes minStorageAET before maxStorageAET, the reverse of the order in THRESHOLDODE.set.
	 */
	public void set(double initialCondition, double rainfall, double etp, 
			double coefficientDischarge, double exponentDischarge1, double exponentDischarge2,
			double coefficientAET, double exponentAET1, double exponentAET2,
			double minStorageAET, double maxStorageAET) {
		this.initialCondition = initialCondition ;
		this.rainfall = rainfall ;
		this.etp = etp ;		
		this.coefficientDischarge = coefficientDischarge ;
		this.exponentDischarge1 = exponentDischarge1 ;		
		this.exponentDischarge2 = exponentDischarge2 ;
		this.maxStorageAET = maxStorageAET ;
		this.minStorageAET = minStorageAET ;
		this.coefficientAET = coefficientAET ;
		this.exponentAET1 = exponentAET1 ;
		this.exponentAET2 = exponentAET2 ;
	}
	
	
	@Override
	public double compute(double x) {	

		// The discharge exponent is exponentDischarge1 + exponentDischarge2*x; for example, 1 and
		// 0.1 at x = 10 give c*10^2. Discharge has no threshold here, unlike the
		// evapotranspiration term.
		double result = x
				+ coefficientDischarge*Math.pow(x, exponentDischarge1 + exponentDischarge2*x)
				+ Math.min(1.0, coefficientAET* Math.pow((x - minStorageAET) / maxStorageAET, exponentAET1 + exponentAET2*x)) * etp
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
