/*
 * Advances one hillslope storage a single explicit step for each entry of the rain map. Discharge
 * and actual evapotranspiration come from the storage at the start of the step. They are capped so
 * they never remove more than rain plus storage, and then subtracted to give the new storage. That
 * storage stays in a field and is the starting storage of the next entry or call, so one state is
 * chained across all IDs in map iteration order.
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

/**
 *
 * Explicit implementation of the TRAVEL hillslope model
 * for a single time step.
 * @params coefficientDischarge     coefficient of Q(S)
 * @params exponentDischarge1       first exponent of Q(S)
 * @params exponentDischarge2       second exponent of Q(S)
 * @params maxStorageAET            maximum storage in AET(S)
 * @params minStorageAET            minimum storage in AET(S)
 * @params coefficientAET           coefficient of AET(S)
 * @params exponentAET1             first exponent of AET(S)
 * @params exponentAET2             second exponent of AET(S)
 */

public class TRAVELexplicit {
    @Description("Rainfall input")
    @Unit("mm")
    @In
    public HashMap<Integer,double[]> inRain;

    /**
     * Must hold every key of inRain, or get(ID) returns null and indexing it throws.
     */
    @Description("Potential evapotranspiration input")
    @Unit("mm")
    @In
    public HashMap<Integer,double[]> inETP;

    @Description("Coefficient of Q(S)")
    @Unit("-")
    @In
    public double	coefficientDischarge	= 1.0;

    @Description("First exponent of Q(S)")
    @Unit("-")
    @In
    public double	exponentDischarge1		= 1.0;

    @Description("Second exponent of Q(S)")
    @Unit("1/mm")
    @In
    public double	exponentDischarge2		= 0.0;

    @Description("Maximum storage AET(S)")
    @Unit("mm")
    @In
    public double	maxStorageAET			= 1.0;

    @Description("Minimum storage AET(S)")
    @Unit("mm")
    @In
    public double	minStorageAET			= 0.0;

    @Description("Coefficient of AET(S)")
    @Unit("-")
    @In
    public double	coefficientAET			= 1.0;

    @Description("First exponent of AET(S)")
    @Unit("-")
    @In
    public double	exponentAET1			= 1.0;

    @Description("Second exponent of AET(S)")
    @Unit("1/mm")
    @In
    public double	exponentAET2			= 0.0;

    @Description("Area")
    @Unit("km2")
    @In
    public double	area;

    @Description("Timestep of the simulation")
    @Unit("minutes")
    @In
    public double	timeStepMinutes;

    @Description("Storage")
    @Unit("mm")
    @Out
    public HashMap<Integer,double[]> outStorage			= new HashMap<>();

    @Description("Discharge")
    @Unit("m3/s")
    @Out
    public HashMap<Integer,double[]> outDischarge		= new HashMap<>();

    @Description("Volume discharge per unit area")
    @Unit("mm")
    @Out
    public HashMap<Integer,double[]> outDischarge_mm	= new HashMap<>();

    @Description("Actual evapotranspiration")
    @Unit("mm")
    @Out
    public HashMap<Integer,double[]> outAET				= new HashMap<>();

    @Description("Mass error")
    @Unit("mm")
    @Out
    public HashMap<Integer,double[]> outMassError		= new HashMap<>();

    /**
     * These are fields, so storage_t survives between calls to run and carries the state forward.
     */
    private double rain,storage,storage_t,discharge,etp,aet,error;
    private int step;
    private Set<Map.Entry<Integer,double[]>> entrySet;

    @Execute
    public void run() {
        entrySet				= inRain.entrySet();
        for(Map.Entry<Integer,double[]> entry : entrySet){
            Integer ID			= entry.getKey();
            rain				= inRain.get(ID)[0];
            if(JGTConstants.isNovalue(rain)) rain=0.0;
            etp					= inETP.get(ID)[0];
            if(JGTConstants.isNovalue(etp)) etp=0.0;

            // Only the first entry ever processed starts from the minimum storage; later ones
            // start from the previous result.
            if(step==0) storage_t	= minStorageAET;
            storage				= storage_t;
            // Q(S) = coefficientDischarge * S^(exponentDischarge1 + exponentDischarge2*S); with
            // the defaults Q = S.
            discharge			= coefficientDischarge*Math.pow(storage,(exponentDischarge1+exponentDischarge2*storage));
            // ETP is scaled by a factor capped at 1 that is zero at minStorageAET; with the
            // defaults and S = 10 the factor is min(1, 10) = 1.
            aet					= Math.min(1.0,coefficientAET*Math.pow((storage-minStorageAET)/(maxStorageAET), (exponentAET1+exponentAET2*storage)))*etp;

            /* Physical constraint of the state variable */
            if(aet+discharge>=rain+storage){
                // Discharge is served first and AET gets what is left: S = 10, rain 0, ETP 2 gives
                // Q = 10 and AET 2, so discharge stays 10, AET drops to 0 and storage ends at 0.
                discharge	= Math.min(rain+storage,discharge);
                aet			= Math.min(rain+storage-discharge,aet);
            }
            /* Discretized equation */
            storage_t			= storage+rain-aet-discharge;
            // This residual comes from the same balance just applied, so it only shows
            // floating-point rounding.
            error				= storage_t-storage-rain+aet+discharge;

            /* Checks on the threshold capacity */
            if(storage_t<minStorageAET){
                discharge		= 0.0;
                // The error above was taken before this reset.
                storage_t		= minStorageAET;
            }

            /* Constitutive equations */
            discharge			= coefficientDischarge*Math.pow(storage_t,(exponentDischarge1+exponentDischarge2*storage_t));
            aet					= Math.min(1.0,coefficientAET*Math.pow((storage_t-minStorageAET)/(maxStorageAET), (exponentAET1+exponentAET2*storage_t)))*etp;

            outStorage.put(ID,new double[]{storage_t});
            outDischarge_mm.put(ID,new double[]{discharge});
            outAET.put(ID,new double[]{aet});
            // Converts mm over the area per step to m3/s: 1 mm on 1 km2 over 60 minutes is 0.001 m
            // * 1e6 m2 / 3600 s ≈ 0.278 m3/s.
            outDischarge.put(ID,new double[]{discharge/1000*area*Math.pow(10.0,6)/(60.0*timeStepMinutes)});
            outMassError.put(ID,new double[]{error});
            step				= step+1;
        }
    }
}
