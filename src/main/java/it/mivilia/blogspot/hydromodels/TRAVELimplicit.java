/*
 * Advances one hillslope storage a single implicit step for each entry of the rain map, reading
 * the first rain and ETP value and treating no-data as zero. A TRAVELODE is filled with the
 * previous storage, forcings and parameters, and NewtonRaphson.solve turns it into the end-of-step
 * storage. Discharge and AET are then evaluated at that storage, capped against rain plus the
 * previous storage, and checked with a mass-balance residual. Storage and the solver objects live
 * in fields, so the state chains across IDs in map iteration order and across calls to run.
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

/**
 *
 * Implicit implementation of the TRAVEL hillslope model for a single time step.
 * @params coefficientDischarge		coefficient of Q(S)
 * @params exponentDischarge1		first exponent of Q(S)
 * @params exponentDischarge2		second exponent of Q(S)
 * @params maxStorageAET			maximum storage in AET(S)
 * @params minStorageAET			minimum storage in AET(S)
 * @params coefficientAET			coefficient of AET(S)
 * @params exponentAET1				first exponent of AET(S)
 * @params exponentAET2				second exponent of AET(S)
 */

public class TRAVELimplicit {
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


    private double rain,storage,storage_t,discharge,etp,aet,error;
    private int step;
    private Set<Map.Entry<Integer,double[]>> entrySet;
    /**
     * Both are created on the first entry ever processed and reused afterwards; ode is refilled
     * before every solve.
     */
    private TRAVELODE ode; private NewtonRaphson newtonRaphson;

    @Execute
    public void run() {
        // Rain keys drive the loop; each output map gets one single-element array per key,
        // replacing any value left from an earlier call.
        entrySet			= inRain.entrySet();
        for(Map.Entry<Integer,double[]> entry : entrySet){
            Integer ID		= entry.getKey();
            rain			= inRain.get(ID)[0];
            if(JGTConstants.isNovalue(rain)) rain=0.0;
            etp				= inETP.get(ID)[0];
            if(JGTConstants.isNovalue(etp)) etp=0.0;

            // Only the first entry starts from the minimum storage; later entries start from the
            // previous solution.
            if(step==0){
                storage_t	= minStorageAET;
                ode			= new TRAVELODE();
                newtonRaphson= new NewtonRaphson();
            }
            storage			= storage_t;
            /* Solving the discretized equation */
            ode.set(storage, rain,etp,coefficientDischarge,exponentDischarge1,exponentDischarge2,coefficientAET,exponentAET1,exponentAET2, minStorageAET,maxStorageAET);
            // The solver receives the previous storage and the ode holding this step's data, and
            // its result becomes the end-of-step storage.
            storage_t		= newtonRaphson.solve(storage, ode);

            // Fluxes use the end-of-step storage, which makes the scheme implicit; the Q(S) and
            // AET(S) forms match the explicit class.
            aet				= Math.min(1.0,coefficientAET*Math.pow((storage_t-minStorageAET)/(maxStorageAET), (exponentAET1+exponentAET2*storage_t)))*etp;
            discharge		= coefficientDischarge*Math.pow(storage_t,(exponentDischarge1+exponentDischarge2*storage_t));

            /* Physical constraint of the state variable */
            if(aet+discharge>=rain+storage){
                // Discharge is served before AET when the outflows exceed rain plus the starting
                // storage, as in the explicit class.
                discharge	= Math.min(rain+storage,discharge);
                aet			= Math.min(rain+storage-discharge,aet);
            }
            // This residual comes after the caps, so it shows how far the solver's storage and the
            // capped fluxes miss the balance; no minimum-storage clamp is applied here.
            error			= storage_t-storage-rain+discharge+aet;

            outStorage.put(ID,new double[]{storage_t});
            outDischarge_mm.put(ID,new double[]{discharge});
            outAET.put(ID,new double[]{aet});
            // Converts mm over the area per step to m3/s: 2 mm on 3 km2 over 30 minutes is 0.002 m
            // * 3e6 m2 / 1800 s ≈ 3.33 m3/s.
            outDischarge.put(ID,new double[]{discharge/1000*area*Math.pow(10.0,6)/(60.0*timeStepMinutes)});
            outMassError.put(ID,new double[]{error});
            // The counter grows by one per processed entry across calls and is only read to
            // trigger the first-entry setup.
            step			= step+1;
        }
    }
}
