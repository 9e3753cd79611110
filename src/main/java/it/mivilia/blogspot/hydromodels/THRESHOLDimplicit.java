/*
 * Implicit version of the threshold reservoir. For each key in inRain, run loads a THRESHOLDODE
 * with the start-of-step storage and inputs, and NewtonRaphson solves it for the end-of-step
 * storage. Discharge and actual evapotranspiration are then evaluated at that storage, capped, and
 * written with the balance residual. Storage, the step counter, the ODE and the solver persist in
 * fields. Unlike the explicit module, storage is not clamped to the thresholds after the solve.
 */
package it.mivilia.blogspot.hydromodels;

import it.mivilia.blogspot.numerical.ode.NewtonRaphson;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import oms3.annotations.Description;
import oms3.annotations.Execute;
import oms3.annotations.In;
import oms3.annotations.Out;
import oms3.annotations.Unit;

import org.jgrasstools.gears.libs.modules.JGTConstants;

public class THRESHOLDimplicit {


	@Description("Rainfall input")
    @Unit("mm")
    @In
    public HashMap<Integer,double[]> inRain ;
    
	@Description("Potential evapotranspiration input")
	@Unit("mm")
	@In
	public HashMap<Integer,double[]> inETP ;

	@Description("Maximum storage")
	@Unit("mm")
	@In
	public double maxStorageQ = 1 ;
	
	@Description("Minimum storage")
	@Unit("mm")
	@In
	public double minStorageQ= 0 ;
	
	@Description("Maximum storage")
	@Unit("mm")
	@In
	public double maxStorageAET = 1 ;
	
	@Description("Minimum storage")
	@Unit("mm")
	@In
	public double minStorageAET = 0 ;
	
	@Description("coefficient of Q(S)")
	@Unit("-")
	@In
	public double coefficientDischarge = 1 ;
	
	@Description("exponent of Q(S)")
	@Unit("-")
	@In
	public double exponentDischarge = 1 ;

	@Description("coefficient of Ea(S)")
	@Unit("-")
	@In
	public double coefficientAET = 1 ;
	
	@Description("exponent of Ea(S)")
	@Unit("-")
	@In
	public double exponentAET = 1 ;
	
	
	@Description("Area")
	@Unit("km2")
	@In
	public double area;
	
	@Description("Timestep of the simulation")
	@Unit("minutes")
	@In
	public double timeStepMinutes ;
	

	@Description("Storage")
	@Unit("mm")
	@Out
	public HashMap<Integer,double[]> outStorage = new HashMap<Integer,double[]>();
	

	@Description("Discharge")
	@Unit("m3/s")
	@Out
	public HashMap<Integer,double[]> outDischarge = new HashMap<Integer,double[]>();

	@Description("Volume discharge per unit area")
    @Unit("mm")
    @Out
    public HashMap<Integer,double[]> outDischarge_mm = new HashMap<Integer,double[]>();
	

	@Description("Actual evapotranspiration")
    @Unit("mm")
    @Out
    public HashMap<Integer,double[]> outAET = new HashMap<Integer,double[]>();

	@Description("Mass error")
    @Unit("mm")
    @Out
    public HashMap<Integer,double[]> outMassError = new HashMap<Integer,double[]>();
	
    // PRIVATE 	
	private double rain ;

	private int step ;

	private double storage ;
	private double storage_t ;
	private double discharge ;
	private double etp ;
	private double aet ;
	private double error ;
	private Set<Map.Entry<Integer, double[]>> entrySet;


	private THRESHOLDODE ode ;
	private NewtonRaphson newtonRaphson ;


    @Execute
    public void run() {
    	
    	entrySet = inRain.entrySet();
		for (Map.Entry<Integer, double[]> entry : entrySet) { 

			Integer ID = entry.getKey(); 	

			rain = inRain.get(ID)[0] ;
			if (JGTConstants.isNovalue(rain)) {
				rain = 0.0;
			}
			// inETP needs every key of inRain; a missing key throws NullPointerException.
			etp = inETP.get(ID)[0] ;
			if (JGTConstants.isNovalue(etp)) {
				etp = 0.0;
			}

    		// The first entry starts at the higher threshold and builds the ODE and solver once.
    		// Later entries reuse them and refresh the data only through set.
    		if(step == 0){
				storage_t = Math.max(minStorageQ, minStorageAET) ;
    			ode = new THRESHOLDODE() ;
    			newtonRaphson = new NewtonRaphson() ;
    		}
    		
			storage = storage_t ;
			
			// Argument order differs from the ODE field order: the AET coefficient and exponent
			// come before the thresholds.
			ode.set(storage, rain, etp, coefficientDischarge, exponentDischarge, coefficientAET, exponentAET, maxStorageQ, minStorageQ, maxStorageAET, minStorageAET) ;
				
			// End-of-step storage is the root of THRESHOLDODE.compute, whose derivative is a
			// central difference.
			storage_t = newtonRaphson.solve(storage, ode) ;
			
			// If the solver returns storage below minStorageQ, this base is negative and a
			// non-integer exponent gives NaN.
			discharge = coefficientDischarge * Math.pow((storage_t - minStorageQ) / maxStorageQ, exponentDischarge) ;
			
			aet = Math.min(1, coefficientAET * Math.pow((storage_t - minStorageAET) / maxStorageAET, exponentAET)) * etp ;
			
			// Outflows are limited by rain plus the starting storage.
			if(aet + discharge >= rain + storage){
				discharge = Math.min(rain + storage, discharge) ;
				aet = Math.min(rain + storage - discharge, aet) ;
			}

			// Includes solver tolerance and any capping above, so the value need not be zero.
			error = storage_t - storage - rain + discharge + aet ;
			
			
			outStorage.put(ID, new double[] {storage_t});
			
	    	
			outDischarge_mm.put(ID, new double[] {discharge});
			
			outAET.put(ID, new double[] {aet});

			// mm over the area (km2) per timestep converted to m3/s
			outDischarge.put(ID, new double[] {discharge / 1000 * area * Math.pow(10, 6) / (60 * timeStepMinutes) });

			
			outMassError.put(ID, new double[] {error});
			
	    	step = step+1 ;
		}
		
    }

}
