package stac.discriminer.callRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * The record that the calls simpleApp inserts write to. It runs inside instrumented code, so it
 * uses only classes the transformer skips.
 */
public class Stack {

	static List<String> record = new ArrayList<String>();

	public static void logMethod(String className, String methodName) {
		record.add("method " + className + " " + methodName);
	}

	public static void logIF(String className, String methodName, String opcode, String line) {
		record.add("condition " + className + " " + methodName + " " + opcode + " " + line);
	}

	public static void logBasicBlock(String className, String methodName, String line, String pos) {
		record.add("bblock " + className + " " + methodName + " " + line + " " + pos);
	}

	/**
	 * Writes the entries recorded since the last print, in the order they were recorded, then
	 * starts a new record.
	 */
	public static void print() {
		for (String entry : record)
			System.out.println(entry);
		record = new ArrayList<String>();
	}
}
