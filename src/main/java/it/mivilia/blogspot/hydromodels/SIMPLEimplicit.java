/*
 * Implicit version of the same single-reservoir balance. For each key in inRain, run loads a
 * SIMPLEODE with the start-of-step storage and inputs, and NewtonRaphson solves it for the
 * end-of-step storage. Discharge and actual evapotranspiration are then evaluated at that storage,
 * capped, and written with the storage and balance residual to the output maps. Storage, the step
 * counter, the ODE and the solver are fields that persist across entries and calls.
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

public class SIMPLEimplicit {
	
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
	public double maxStorage ;
	
	@Description("Initial condition for the reservoir")
	@Unit("mm")
	@In
	public double initialCondition ;
	
	@Description("Coefficient of Q(S)")
	@Unit("-")
	@In
	public double coefficientDischarge ;
	
	@Description("exponent of Q(S)")
	@Unit("-")
	@In
	public double exponentDischarge ;
	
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
	private double etp ;
	
	private int step ;
	
	private double storage ;
	private double storage_t ;
	
	private double aet ;
	
	private double discharge ;

	private double error ;

	private Set<Map.Entry<Integer, double[]>> entrySet;
	
	private SIMPLEODE ode ;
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
			// inETP needs every key of inRain; a missing key throws NullPointerException here.
			etp = inETP.get(ID)[0] ;
			if (JGTConstants.isNovalue(etp)) {
				etp = 0.0;
			}

    		// The ODE and solver are built once, on the first entry, and reused. Later entries
    		// only refresh the ODE's data through set.
    		if(step == 0){
				storage_t = initialCondition ;
    			ode = new SIMPLEODE() ;
    			newtonRaphson = new NewtonRaphson() ;
    		}
    		
			storage = storage_t ;
			

			// The ODE's initialCondition slot receives the start-of-step storage, so each solve
			// advances one step from the current state.
			ode.set(storage, rain, coefficientDischarge, exponentDischarge, maxStorage, etp) ;
				
			// End-of-step storage is the root of SIMPLEODE.compute: the storage at which new
			// storage plus outflows at that storage equal start storage plus rain.
			storage_t = newtonRaphson.solve(storage, ode) ;
			
			discharge = coefficientDischarge * Math.pow(storage_t, exponentDischarge) ;
			

			// Fluxes here use the solved storage, so the reported values are the end-of-step ones.
			aet = Math.min(1.0, coefficientDischarge * Math.pow(storage_t/maxStorage, exponentDischarge)) * etp ;
			
			
			// Outflows are limited by rain + the start-of-step storage, as in the explicit scheme.
			if(aet + discharge >= rain + storage){
				discharge = Math.min(rain + storage, discharge) ;
				aet = Math.min(rain + storage - discharge, aet) ;
			}
			
			// Measures how far the solved storage and reported outflows miss the balance. Solver
			// tolerance and any capping above both show up in this value.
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
