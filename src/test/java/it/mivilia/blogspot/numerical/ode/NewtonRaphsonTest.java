/*
 * Checks NewtonRaphson.solve on a linear residual with a known root, and on one with no real root,
 * where solve must still return.
 */
package it.mivilia.blogspot.numerical.ode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import it.mivilia.blogspot.hydromodels.SIMPLEODE;

import org.junit.Test;

public class NewtonRaphsonTest {

	@Test
	public void reachesAKnownRoot() {
		SIMPLEODE ode = new SIMPLEODE() ;
		// The residual is linear, so one Newton step from 10 lands on 7.5 and the next step's zero
		// delta stops the loop.
		ode.set(10, 5, 1, 1, 100, 0) ;

		// x + x - 10 - 5 = 0
		assertEquals(7.5, new NewtonRaphson().solve(10, ode), 1e-12) ;
	}

	/**
	 * The timeout checks that the 1000-iteration cap ends the loop.
	 */
	@Test(timeout = 10000)
	public void returnsTheLastIterateWhenThereIsNoRoot() {
		// x^2 + 1 has no real root, so the iteration never settles
		OrdinaryDifferentialEquation noRoot = new OrdinaryDifferentialEquation() {
			public double compute(double x) { return x * x + 1 ; }
			public double computeDerivative(double x) { return 2 * x ; }
			public double computeP(double x) { return 0 ; }
			public double computePIntegral(double x) { return 0 ; }
			public double computeRHS() { return 0 ; }
		} ;

		double x = new NewtonRaphson().solve(0.5, noRoot) ;

		// x*x + 1 is at least 1 for any finite x, so this checks only that a number comes back.
		assertTrue(noRoot.compute(x) >= 1) ;
	}

}
