/*
 * Agent entry point that reads comma-separated options and registers a simpleApp transformer for
 * classes loaded later, provided at least one recording kind is chosen. Positions 0 and 1 are
 * always read, as skip prefixes and print-after method names.
 */
package stac.discriminer.callRecord;

import java.lang.instrument.Instrumentation;

public class SimpleAgent {

    public static void premain(String args,
            Instrumentation instrumentation) {
    	
    	String[] arguments = args.split(",");
    	String noInclude = arguments[0];
    	String lastCalls = arguments[1];
    	boolean method = false;
    	boolean condition = false;
    	boolean bb = false;
    	int i=0;
    	// Only tokens after the first two select kinds, e.g. "com.x,empty,method,bblock" enables
    	// method and basic-block recording.
    	for (String arg : arguments) {
    		if (i > 1 && arg.equals("method"))
    			method = true;
    		if (i > 1 && arg.equals("condition"))
    			condition = true;
    		if (i > 1 && arg.equals("bblock"))
    			bb = true;
    		i++;
        }
    		
    	if(!method && !condition && !bb){
    		System.out.println("You should specify at least one of instrumentation: method, condition, basic block (bblock)");
    		return;
    	}
    	
        simpleApp transformer = new simpleApp(noInclude,lastCalls,method, condition, bb);
        instrumentation.addTransformer(transformer);
    }
}
