/*
 * Explicit water-balance step for one power-law reservoir. For each key in inRain, run computes
 * discharge and actual evapotranspiration from the start-of-step storage and caps them by the
 * water available. It then updates storage and writes storage, discharge, evapotranspiration and
 * the balance residual to the output maps. Storage and the step counter are fields, so one storage
 * value carries from each entry to the next and across calls.
 */
package it.mivilia.blogspot.hydromodels;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import oms3.annotations.Description;
import oms3.annotations.Execute;
import oms3.annotations.In;
import oms3.annotations.Out;
import oms3.annotations.Unit;

import org.jgrasstools.gears.libs.modules.JGTConstants;

public class SIMPLEexplicit {
	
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
	

    @Execute
    public void run() {
    	
    	// Rain drives the loop, so inETP must hold every key of inRain; a missing key makes
    	// get(ID)[0] throw NullPointerException.
    	entrySet = inRain.entrySet();
		for (Map.Entry<Integer, double[]> entry : entrySet) { 

			Integer ID = entry.getKey(); 	

			rain = inRain.get(ID)[0] ;
			if (JGTConstants.isNovalue(rain)) {
				rain = 0.0;
			}
			etp = inETP.get(ID)[0] ;
			if (JGTConstants.isNovalue(etp)) {
				etp = 0.0;
			}

			// The initial condition is applied only on the very first entry. Later entries and
			// calls start from the previous end-of-step storage.
			if(step == 0){
				storage_t = initialCondition ;
			}
			
			storage = storage_t ;
			
			discharge = coefficientDischarge*Math.pow(storage,exponentDischarge) ;
			
			// The evapotranspiration fraction grows with storage as a power law and is capped at
			// 1, so aet never exceeds etp.
			aet = Math.min(1.0, coefficientDischarge * Math.pow(storage/maxStorage, exponentDischarge)) * etp ;
			
			// Caps outflows at rain plus storage. For example, storage 1, rain 0, discharge 1.5
			// and aet 0.2 become discharge 1 and aet 0, leaving storage 0.
			if(aet + discharge >= rain + storage){
				discharge = Math.min(rain + storage, discharge) ;
				aet = Math.min(rain + storage - discharge, aet) ;
			}

			storage_t = storage + rain - aet - discharge ;
			
			// Residual of the balance just applied; only floating-point rounding makes it nonzero.
			error = storage_t - storage - rain + aet + discharge ;
			
			// Reported discharge and evapotranspiration are recomputed from the end-of-step
			// storage, not the fluxes used in the update above.
			discharge = coefficientDischarge*Math.pow(storage_t,exponentDischarge) ;
			
			aet = Math.min(1.0, coefficientDischarge * Math.pow(storage_t/maxStorage, exponentDischarge)) * etp ;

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
