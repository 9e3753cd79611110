/*
 * Residual of an implicit one-step water balance for one power-law reservoir: set loads the start
 * storage, rain, potential evapotranspiration and coefficients, then compute and computeDerivative
 * give f(x) and f'(x) for the end-of-step storage x.
 */
package it.mivilia.blogspot.hydromodels;

import it.mivilia.blogspot.numerical.ode.OrdinaryDifferentialEquation;

public class SIMPLEODE implements
		OrdinaryDifferentialEquation {

	/*
	 * Data for the ODE 
	 */
	private double initialCondition ;
	private double rainfall ;
	private double etp ;
	private double coefficientDischarge ;
	private double exponentDischarge ;
	private double maxStorage ;

	
	public void set(double initialCondition, double rainfall, double coefficientDischarge, double exponentDischarge, double maxStorage, double etp) {
		this.initialCondition = initialCondition ;
		this.rainfall = rainfall ;
		this.etp = etp ;		
		this.coefficientDischarge = coefficientDischarge ;
		this.exponentDischarge = exponentDischarge ;
		this.maxStorage = maxStorage ;
	}
	
	
	@Override
	public double compute(double x) {	

		// Zero when x equals start storage plus rain minus outflows evaluated at x. For example,
		// coefficient 0.1, exponent 1, start 10, rain 2 and etp 0 give f(x) = 1.1x - 12, whose
		// root is about 10.909.
		double result = x
				+ coefficientDischarge*Math.pow(x,exponentDischarge)
				- initialCondition 
				- rainfall
				+ coefficientDischarge * Math.pow(x/maxStorage, exponentDischarge) * etp;		

		return result;
	}

	@Override
	public double computeDerivative(double x) {
		// With an exponent below 1, Math.pow at x = 0 returns infinity here.
		double result =  1.0 
				+ exponentDischarge * coefficientDischarge * Math.pow(x,exponentDischarge-1.0)
				+ Math.min(1.0, exponentDischarge * coefficientDischarge * Math.pow(x/maxStorage,exponentDischarge-1.0) / maxStorage ) * etp;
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
