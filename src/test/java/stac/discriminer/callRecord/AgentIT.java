/*
 * Starts App in a separate JVM with the built jar as both agent and classpath, passing a
 * comma-separated agent argument string and one input word, and checks the exact printed record.
 * Each test goes through run, which merges stderr into stdout and fails unless the JVM exits with
 * 0, so stray errors appear in the compared text.
 */
package stac.discriminer.callRecord;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Runs App under the packaged agent jar the way the README does and reads what it prints. */
class AgentIT {

	static final String PREFIX = "stac.discriminer.callRecord.App ";

	static String run(String agentArgs, String word) throws Exception {
		String jar = "target/callRecord.jar";
		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-javaagent:" + jar + "=" + agentArgs, "-cp", jar, "stac.discriminer.callRecord.App", word)
				.redirectErrorStream(true).start();
		// Reads the output to the end before waitFor, so the child never blocks on a full pipe
		// while the test waits for it to exit.
		String output = new String(process.getInputStream().readAllBytes());
		assertEquals(0, process.waitFor(), output);
		return output;
	}

	@Test
	void methodEntriesArePrintedAfterTheNamedMethodOnly() throws Exception {
		// Naming strEql yields method entries for main and strEql, while naming sample yields an
		// empty output.
		assertEquals("method " + PREFIX + "main\nmethod " + PREFIX + "strEql\n", run("none,strEql,method", "mypasswore"));
		assertEquals("", run("none,sample,method", "mypasswore"));
	}

	@Test
	void conditionRecordsEveryCompareWhicheverWayItGoes() throws Exception {
		String lastCharDiffers = run("none,strEql,condition", "mypasswore");
		assertTrue(lastCharDiffers.startsWith("condition " + PREFIX + "strEql if_acmpne 10\ncondition " + PREFIX + "strEql if_icmpeq 26\n"), lastCharDiffers);
		// Counts occurrences: split with limit -1 keeps trailing empty pieces, so "aXbX" split on
		// "X" gives three pieces, meaning two matches, even when the last match ends the text.
		assertEquals(10, lastCharDiffers.split("if_icmpne 35\n", -1).length - 1, lastCharDiffers);
		// A word differing at its first character must give the same condition record as one
		// differing at its last.
		assertEquals(lastCharDiffers, run("none,strEql,condition", "xypassword"));
	}

	@Test
	void basicBlocksAreRecordedWithLineAndPosition() throws Exception {
		String lastCharDiffers = run("none,empty,bblock", "mypasswore");
		assertTrue(lastCharDiffers.startsWith("bblock " + PREFIX + "main 6 0\nbblock " + PREFIX + "strEql 10 0\n"), lastCharDiffers);
		// Unlike conditions, the basic-block record is expected to change with where the input
		// first differs.
		assertNotEquals(lastCharDiffers, run("none,empty,bblock", "xypassword"));
	}

	@Test
	void skipPrefixCoveringAppLeavesNoRecord() throws Exception {
		assertEquals("", run("java-stac.discriminer.callRecord.Ap,empty,method,condition,bblock", "mypasswore"));
	}

	@Test
	void withoutFlagFromTheThirdItemOnOnlyTheMessageIsPrinted() throws Exception {
		assertEquals("You should specify at least one of instrumentation: method, condition, basic block (bblock)\n",
				run("method,method", "mypasswore"));
	}
}
