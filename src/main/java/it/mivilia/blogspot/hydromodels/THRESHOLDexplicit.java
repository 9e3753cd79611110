/*
 * Explicit water-balance step for a reservoir with separate storage thresholds for discharge and
 * evapotranspiration. For each key in inRain, run computes both fluxes from the start-of-step
 * storage, caps them by rain plus storage, and updates storage. If storage falls below the higher
 * threshold, it is raised back to it. Storage, discharge, evapotranspiration and the residual are
 * written to the output maps. Storage and the step counter persist in fields across entries and
 * calls.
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

public class THRESHOLDexplicit {
	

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
	public double coefficientDischarge = 1.0 ;
	
	@Description("exponent of Q(S)")
	@Unit("-")
	@In
	public double exponentDischarge = 1.0 ;

	@Description("coefficient of Ea(S)")
	@Unit("-")
	@In
	public double coefficientAET = 1.0 ;
	
	@Description("exponent of Ea(S)")
	@Unit("-")
	@In
	public double exponentAET = 1.0 ;
	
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



    @Execute
    public void run() {
    	
    	entrySet = inRain.entrySet();
		for (Map.Entry<Integer, double[]> entry : entrySet) { 

			Integer ID = entry.getKey(); 	

			// inETP needs every key of inRain; a missing key throws NullPointerException.
			rain = inRain.get(ID)[0] ;
			if (JGTConstants.isNovalue(rain)) {
				rain = 0.0;
			}
			
			etp = inETP.get(ID)[0] ;
			if (JGTConstants.isNovalue(etp)) {
				etp = 0.0;
			}


			// There is no initial-condition input here. The first entry starts at the higher of
			// the two thresholds, where both power laws give zero for positive exponents.
			if(step == 0){
				storage_t = Math.max(minStorageQ, minStorageAET) ;

			}

			storage = storage_t ;

			discharge = coefficientDischarge * Math.pow((storage - minStorageQ) / maxStorageQ, exponentDischarge) ;
			
			aet = Math.min(1, coefficientAET * Math.pow((storage - minStorageAET) / maxStorageAET, exponentAET)) * etp ;
			
			// Caps outflows at available water. For example, storage 1, rain 0, discharge 1.5 and
			// aet 0.2 become 1 and 0.
			if(aet + discharge >= rain + storage){
				discharge = Math.min(rain + storage, discharge) ;
				aet = Math.min(rain + storage - discharge, aet) ;
			}
			
			
			storage_t = storage + rain - aet - discharge ;
			
			// Taken before the threshold clamp below, so water added by raising storage to the
			// threshold is not counted in outMassError.
			error = storage_t - storage - rain + aet + discharge ;
			
			// Keeps storage at or above both thresholds, so the next step's power laws see
			// non-negative bases. The zero discharge set here is overwritten just below.
			if(storage_t < Math.max(minStorageQ,minStorageAET)){
				discharge = 0 ;
				storage_t = Math.max(minStorageQ,minStorageAET) ;
			}
			
			// Reported fluxes come from the end-of-step storage, not the ones used in the update.
			discharge = coefficientDischarge * Math.pow((storage_t - minStorageQ) / maxStorageQ, exponentDischarge) ;
			
			aet = Math.min(1, coefficientAET * Math.pow((storage_t - minStorageAET) / maxStorageAET, exponentAET)) * etp ;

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
