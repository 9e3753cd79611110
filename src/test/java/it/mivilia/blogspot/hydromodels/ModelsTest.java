/*
 * Runs single steps of the SIMPLE, THRESHOLD and TRAVEL models, explicit and implicit, by setting
 * their fields directly, calling run(), then reading the ID 1 entry of each output map. Inputs are
 * chosen so the expected storage, discharge and evapotranspiration can be solved by hand; for
 * TRAVELimplicit the test instead puts the result back into the step equation. Further tests cover
 * missing inputs, outflows larger than the water available, storage falling below a threshold, and
 * the bisection of TRAVELcriticalpoint.
 */
package it.mivilia.blogspot.hydromodels;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;

import org.jgrasstools.gears.libs.modules.JGTConstants;
import org.junit.Test;

/**
 * One step of each model on small inputs, checked against values worked out by hand.
 */
public class ModelsTest {

	/**
	 * Absolute tolerance for values reached through floating-point arithmetic or a solver; exact
	 * checks pass 0.0 instead.
	 */
	private static final double TOLERANCE = 1e-9 ;

	// A map with the single ID 1 holding one step's value
	private static HashMap<Integer, double[]> single(double value) {
		HashMap<Integer, double[]> map = new HashMap<Integer, double[]>() ;
		map.put(1, new double[] {value}) ;
		return map ;
	}

	/**
	 * Reads the first value stored under ID 1; a map without ID 1 gives a NullPointerException
	 * here.
	 */
	private static double at1(HashMap<Integer, double[]> output) {
		return output.get(1)[0] ;
	}

	/**
	 * One step from storage 10 of 100 with discharge 0.1*S on 1 km2 and a 60-minute step; only
	 * rain and ETP vary, so tests can compare inputs on otherwise equal runs.
	 */
	private static SIMPLEexplicit simpleExplicit(double rain, double etp) {
		SIMPLEexplicit model = new SIMPLEexplicit() ;
		model.maxStorage = 100 ;
		model.initialCondition = 10 ;
		model.coefficientDischarge = 0.1 ;
		model.exponentDischarge = 1 ;
		model.area = 1 ;
		model.timeStepMinutes = 60 ;
		model.inRain = single(rain) ;
		model.inETP = single(etp) ;
		model.run() ;
		return model ;
	}

	/**
	 * Fixed parameters for one TRAVELimplicit step; minStorageAET = 2 is the value the step
	 * equation in travelImplicitSolvesTheStepEquation uses.
	 */
	private static TRAVELimplicit travelImplicit(double rain, double etp) {
		TRAVELimplicit model = new TRAVELimplicit() ;
		model.coefficientDischarge = 0.1 ;
		model.exponentDischarge2 = 0.1 ;
		model.minStorageAET = 2 ;
		model.maxStorageAET = 50 ;
		model.area = 1 ;
		model.timeStepMinutes = 60 ;
		model.inRain = single(rain) ;
		model.inETP = single(etp) ;
		model.run() ;
		return model ;
	}

	@Test
	public void simpleExplicitAdvancesWithStartOfStepFluxes() {
		SIMPLEexplicit model = simpleExplicit(5, 2) ;

		// Q(10) = 1, AET(10) = 0.1*0.1*2 = 0.02
		assertEquals(13.98, at1(model.outStorage), TOLERANCE) ;
		// Outputs use the end-of-step storage: 0.1*13.98 = 1.398 mm, divided by 3.6 for m3/s on 1
		// km2 over an hour, and AET = 13.98/100*2.
		assertEquals(1.398, at1(model.outDischarge_mm), TOLERANCE) ;
		assertEquals(1.398 / 3.6, at1(model.outDischarge), TOLERANCE) ;
		assertEquals(0.1 * 0.1398 * 2, at1(model.outAET), TOLERANCE) ;
		assertEquals(0.0, at1(model.outMassError), TOLERANCE) ;
	}

	@Test
	public void simpleImplicitSolvesTheStepEquation() {
		SIMPLEimplicit model = new SIMPLEimplicit() ;
		model.maxStorage = 100 ;
		model.initialCondition = 10 ;
		model.coefficientDischarge = 0.1 ;
		model.exponentDischarge = 1 ;
		model.area = 1 ;
		model.timeStepMinutes = 60 ;
		model.inRain = single(5) ;
		model.inETP = single(2) ;
		model.run() ;

		// S = 15 - 0.1*S - 0.001*S*2
		double storage = 15 / 1.102 ;
		// Gathering the S terms gives 1.102*S = 15, about 13.611, and every expected output uses
		// this end-of-step storage.
		assertEquals(storage, at1(model.outStorage), TOLERANCE) ;
		assertEquals(0.1 * storage, at1(model.outDischarge_mm), TOLERANCE) ;
		assertEquals(0.002 * storage, at1(model.outAET), TOLERANCE) ;
		assertEquals(0.0, at1(model.outMassError), TOLERANCE) ;
	}

	@Test
	public void thresholdExplicitStartsAtTheHigherThreshold() {
		// No initialCondition is set; the test expects the store to start at 2, the larger of
		// minStorageQ and minStorageAET.
		THRESHOLDexplicit model = new THRESHOLDexplicit() ;
		model.minStorageQ = 2 ;
		model.maxStorageQ = 10 ;
		model.minStorageAET = 1 ;
		model.maxStorageAET = 20 ;
		model.area = 1 ;
		model.timeStepMinutes = 60 ;
		model.inRain = single(10) ;
		model.inETP = single(4) ;
		model.run() ;

		// From S = 2: Q = 0, AET = (1/20)*4 = 0.2
		assertEquals(11.8, at1(model.outStorage), TOLERANCE) ;
		// 2 + 10 - 0.2 leaves 11.8, and the outputs then use it: Q = (11.8-2)/10 = 0.98 and AET =
		// (11.8-1)/20*4 = 2.16.
		assertEquals(0.98, at1(model.outDischarge_mm), TOLERANCE) ;
		assertEquals(10.8 / 20 * 4, at1(model.outAET), TOLERANCE) ;
		assertEquals(0.0, at1(model.outMassError), TOLERANCE) ;
	}

	@Test
	public void thresholdImplicitSolvesTheStepEquation() {
		THRESHOLDimplicit model = new THRESHOLDimplicit() ;
		model.minStorageQ = 2 ;
		model.maxStorageQ = 10 ;
		model.minStorageAET = 1 ;
		model.maxStorageAET = 20 ;
		model.area = 1 ;
		model.timeStepMinutes = 60 ;
		model.inRain = single(10) ;
		model.inETP = single(4) ;
		model.run() ;

		// S + (S-2)/10 + (S-1)/20*4 = 12, so 1.3*S = 12.4
		double storage = 12.4 / 1.3 ;
		// 1.3*S = 12.4 gives S about 9.538, Q about 0.754 and AET about 1.708, which add back to
		// 12, the starting 2 plus 10 of rain.
		assertEquals(storage, at1(model.outStorage), TOLERANCE) ;
		assertEquals((storage - 2) / 10, at1(model.outDischarge_mm), TOLERANCE) ;
		assertEquals((storage - 1) / 5, at1(model.outAET), TOLERANCE) ;
		assertEquals(0.0, at1(model.outMassError), TOLERANCE) ;
	}

	@Test
	public void travelExplicitUsesStorageDependentExponent() {
		TRAVELexplicit model = new TRAVELexplicit() ;
		model.coefficientDischarge = 0.1 ;
		model.exponentDischarge2 = 0.1 ;
		model.maxStorageAET = 50 ;
		model.area = 1 ;
		model.timeStepMinutes = 60 ;
		model.inRain = single(10) ;
		model.inETP = single(5) ;
		model.run() ;

		// From S = 0 nothing flows out; at S = 10, Q = 0.1*10^(1+0.1*10) = 10
		assertEquals(10.0, at1(model.outStorage), TOLERANCE) ;
		// End-of-step outputs at S = 10: Q is 10 mm, or 10/3.6 m3/s on 1 km2 over an hour, and AET
		// = 10/50*5 = 1.
		assertEquals(10.0, at1(model.outDischarge_mm), TOLERANCE) ;
		assertEquals(10.0 / 3.6, at1(model.outDischarge), TOLERANCE) ;
		assertEquals(1.0, at1(model.outAET), TOLERANCE) ;
	}

	@Test
	public void travelImplicitSolvesTheStepEquation() {
		TRAVELimplicit model = travelImplicit(10, 5) ;

		// With no closed form, the test reads the solved storage and checks that S + Q(S) + AET(S)
		// equals 12, the starting 2 plus 10 of rain.
		double storage = at1(model.outStorage) ;
		double discharge = 0.1 * Math.pow(storage, 1 + 0.1 * storage) ;
		double aet = (storage - 2) / 50 * 5 ;
		assertEquals(12.0, storage + discharge + aet, TOLERANCE) ;
		assertEquals(discharge, at1(model.outDischarge_mm), TOLERANCE) ;
		assertEquals(aet, at1(model.outAET), TOLERANCE) ;
		assertEquals(0.0, at1(model.outMassError), TOLERANCE) ;
	}

	@Test
	public void travelCriticalPointBisectsToTheRoot() {
		TRAVELcriticalpoint point = new TRAVELcriticalpoint() ;
		point.set(2, 1, 2) ;

		// The function is -1 at x = 0 and 1 at x = 1, so the interval brackets the root; a root
		// found within EPSILON leaves a residual under 10*EPSILON.
		double root = point.bisection(0, 1) ;

		// 2*x^(1+2x) - 1 changes sign once in (0, 1) and its slope there is below 10
		assertEquals(0.0, point.func(root), 10 * TRAVELcriticalpoint.EPSILON) ;
	}

	@Test
	public void missingValuesCountAsZero() {
		// NaN and the library's no-value marker are expected to give exactly the same storage and
		// AET as zero inputs, hence the 0.0 delta.
		SIMPLEexplicit explicitMissing = simpleExplicit(Double.NaN, JGTConstants.doubleNovalue) ;
		SIMPLEexplicit explicitZero = simpleExplicit(0, 0) ;
		assertEquals(at1(explicitZero.outStorage), at1(explicitMissing.outStorage), 0.0) ;
		assertEquals(at1(explicitZero.outAET), at1(explicitMissing.outAET), 0.0) ;

		// The same check through the implicit solver, with the two markers swapped between rain
		// and ETP.
		TRAVELimplicit implicitMissing = travelImplicit(JGTConstants.doubleNovalue, Double.NaN) ;
		TRAVELimplicit implicitZero = travelImplicit(0, 0) ;
		assertEquals(at1(implicitZero.outStorage), at1(implicitMissing.outStorage), 0.0) ;
		assertEquals(at1(implicitZero.outAET), at1(implicitMissing.outAET), 0.0) ;
	}

	@Test
	public void explicitOutflowsAreCappedByRainPlusStorage() {
		// At storage 10 the start-of-step fluxes are Q = 20 and AET = 10/10*5 = 5, against 10 + 1
		// available; the test expects storage exactly 0 with zero mass error.
		SIMPLEexplicit model = new SIMPLEexplicit() ;
		model.maxStorage = 10 ;
		model.initialCondition = 10 ;
		model.coefficientDischarge = 2 ;
		model.exponentDischarge = 1 ;
		model.area = 1 ;
		model.timeStepMinutes = 60 ;
		model.inRain = single(1) ;
		model.inETP = single(5) ;
		model.run() ;

		// Q = 20 and AET = 5 would drain more than the 11 mm there are
		assertEquals(0.0, at1(model.outStorage), 0.0) ;
		assertEquals(0.0, at1(model.outMassError), TOLERANCE) ;
	}

	@Test
	public void implicitOutflowsKeepTheMassBalanceWhenStorageDrains() {
		// From S = 10 with Q = 2*S and no rain: S = 10/3 and Q = 20/3, more than rain + S
		SIMPLEimplicit simple = new SIMPLEimplicit() ;
		// Area and timeStepMinutes keep their defaults, since only mm values and the mass error
		// are checked.
		simple.maxStorage = 100 ;
		simple.initialCondition = 10 ;
		simple.coefficientDischarge = 2 ;
		simple.exponentDischarge = 1 ;
		simple.inRain = single(0) ;
		simple.inETP = single(0) ;
		simple.run() ;
		// Q exceeds the 10 mm stored, yet the balance closes: 10 = 10/3 + 20/3.
		assertEquals(20.0 / 3, at1(simple.outDischarge_mm), TOLERANCE) ;
		assertEquals(0.0, at1(simple.outMassError), TOLERANCE) ;

		// Only minStorageAET = 10 is set; the same 20/3 is expected as for SIMPLEimplicit starting
		// from 10.
		THRESHOLDimplicit threshold = new THRESHOLDimplicit() ;
		threshold.minStorageAET = 10 ;
		threshold.coefficientDischarge = 2 ;
		threshold.inRain = single(0) ;
		threshold.inETP = single(0) ;
		threshold.run() ;
		assertEquals(20.0 / 3, at1(threshold.outDischarge_mm), TOLERANCE) ;
		assertEquals(0.0, at1(threshold.outMassError), TOLERANCE) ;

		TRAVELimplicit travel = new TRAVELimplicit() ;
		travel.minStorageAET = 10 ;
		travel.coefficientDischarge = 2 ;
		travel.inRain = single(0) ;
		travel.inETP = single(0) ;
		travel.run() ;
		assertEquals(20.0 / 3, at1(travel.outDischarge_mm), TOLERANCE) ;
		assertEquals(0.0, at1(travel.outMassError), TOLERANCE) ;
	}

	@Test
	public void explicitStorageIsRaisedBackToTheThreshold() {
		// One instance runs twice, so the second step starts from the first step's 15: the
		// threshold 5 plus 10 of rain, with no outflow at the threshold.
		THRESHOLDexplicit threshold = new THRESHOLDexplicit() ;
		threshold.minStorageQ = 5 ;
		threshold.minStorageAET = 5 ;
		threshold.inRain = single(10) ;
		threshold.inETP = single(2) ;
		threshold.run() ;
		threshold.inRain = single(0) ;
		threshold.run() ;

		// From 15: Q = 10 and AET = 2 leave 3, below the threshold of 5
		assertEquals(5.0, at1(threshold.outStorage), 0.0) ;
		// Exact checks: the store is set to the threshold itself, and discharge is reported as 0
		// rather than 10.
		assertEquals(0.0, at1(threshold.outDischarge_mm), 0.0) ;

		// Starts at minStorageAET = 5 with no rain or ETP.
		TRAVELexplicit travel = new TRAVELexplicit() ;
		travel.minStorageAET = 5 ;
		travel.inRain = single(0) ;
		travel.inETP = single(0) ;
		travel.run() ;

		// From 5: Q = 5 empties the store, below the threshold of 5
		assertEquals(5.0, at1(travel.outStorage), 0.0) ;
	}

}
