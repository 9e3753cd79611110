/*
 * Runs Simulation.main as the command line would on a two-step input file and captures the console
 * to check the header and printed values.
 */
package it.mivilia.blogspot.hydromodels;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Test;

public class SimulationTest {

	@Test
	public void printsOneLinePerStepOfTheInputFile() throws Exception {
		File input = File.createTempFile("rain_etp", ".csv") ;
		input.deleteOnExit() ;
		// Rain 5 and ETP 2, then a step with neither.
		Files.write(input.toPath(), "5,2\n0,0\n".getBytes()) ;

		ByteArrayOutputStream printed = new ByteArrayOutputStream() ;
		PrintStream console = System.out ;
		System.setOut(new PrintStream(printed)) ;
		try {
			Simulation.main(new String[] {"SIMPLEexplicit", input.getPath(), "maxStorage=100", "initialCondition=10",
					"coefficientDischarge=0.1", "exponentDischarge=1", "area=3.6", "timeStepMinutes=60"}) ;
		} finally {
			// Restored in finally so a failing run cannot leave later tests printing into the
			// buffer.
			System.setOut(console) ;
		}

		// The same first step as ModelsTest, on 3.6 km2 so that 1 mm per hour is 1 m3/s; then
		// Q = 1.398 drains it with no rain
		String[] lines = printed.toString().split("\\R") ;
		// \\R matches any line break, so the header plus one line per step gives 3.
		assertEquals(3, lines.length) ;
		assertEquals("step,outStorage,outDischarge,outDischarge_mm,outAET,outMassError", lines[0]) ;
		String[] first = lines[1].split(",") ;
		assertEquals(13.98, Double.parseDouble(first[1]), 1e-9) ;
		// Column 2 is outDischarge in m3/s, equal to the mm value because of the 3.6 km2 area.
		assertEquals(1.398, Double.parseDouble(first[2]), 1e-9) ;
		// ETP is 0, so AET is 0 and 13.98 - 1.398 = 12.582.
		assertEquals(12.582, Double.parseDouble(lines[2].split(",")[1]), 1e-9) ;
	}

}
