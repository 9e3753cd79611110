package it.mivilia.blogspot.hydromodels;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import oms3.ComponentAccess;
import oms3.annotations.Execute;

/**
 * Runs one model of this package in the OMS3 runtime: MODEL FILE name=value ..., where FILE has
 * one "rain,etp" line per time step and the pairs set the model's parameters.
 */
public class Simulation {

	private static final String[] OUTPUTS = {"outStorage", "outDischarge", "outDischarge_mm", "outAET", "outMassError"} ;

	public static void main(String[] args) throws Exception {

		// args[0] is a class simple name resolved in this package, and it needs a public
		// no-argument constructor.
		Object model = Class.forName(Simulation.class.getPackage().getName() + "." + args[0]).getDeclaredConstructor().newInstance() ;
		ComponentAccess access = new ComponentAccess(model) ;

		// OMS3 converts the text values to the types of the @In fields
		Map<String, Object> parameters = new HashMap<String, Object>() ;
		for (int i = 2; i < args.length; i++) {
			// The limit of 2 lets a value contain '='. An argument without '=' throws
			// ArrayIndexOutOfBoundsException.
			String[] pair = args[i].split("=", 2) ;
			parameters.put(pair[0], pair[1]) ;
		}
		ComponentAccess.setInputData(parameters, model, Logger.getLogger(Simulation.class.getName())) ;

		System.out.println("step," + String.join(",", OUTPUTS)) ;
		List<String> lines = Files.readAllLines(Paths.get(args[1])) ;
		// The same model instance runs every step, so whatever it holds carries over to the next
		// line.
		for (int step = 0; step < lines.size(); step++) {
			// Only the first two fields are read and further columns are ignored. A blank line
			// throws.
			String[] values = lines.get(step).split(",") ;
			access.input("inRain").setFieldValue(single(values[0])) ;
			access.input("inETP").setFieldValue(single(values[1])) ;

			ComponentAccess.callAnnotated(model, Execute.class, false) ;

			StringBuilder line = new StringBuilder().append(step) ;
			for (String name : OUTPUTS) {
				@SuppressWarnings("unchecked")
				HashMap<Integer, double[]> output = (HashMap<Integer, double[]>) access.output(name).getFieldValue() ;
				// Only ID 1 is read, the single ID that single() puts in the inputs.
				line.append(',').append(output.get(1)[0]) ;
			}
			System.out.println(line) ;
		}
	}

	// A map with the single ID 1 holding one step's value
	private static HashMap<Integer, double[]> single(String value) {
		HashMap<Integer, double[]> map = new HashMap<Integer, double[]>() ;
		map.put(1, new double[] {Double.parseDouble(value.trim())}) ;
		return map ;
	}

}
