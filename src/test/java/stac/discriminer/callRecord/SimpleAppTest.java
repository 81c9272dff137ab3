/*
 * Feeds the compiled bytes of a nested abstract class to simpleApp.transform with null loader,
 * class and domain, and expects non-null bytes back.
 */
package stac.discriminer.callRecord;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.junit.jupiter.api.Test;

class SimpleAppTest {

	/**
	 * Mixes a bodiless abstract method with a concrete one, so the transformer meets both kinds in
	 * a single class.
	 */
	abstract static class Shape {
		abstract int sides();

		int twice() {
			return 2 * sides();
		}
	}

	@Test
	void classWithAnAbstractMethodIsStillInstrumented() throws Exception {
		byte[] original = Shape.class.getResourceAsStream("SimpleAppTest$Shape.class").readAllBytes();
		assertNotNull(new simpleApp("none", "empty", true, true, true)
				.transform(null, "stac/discriminer/callRecord/SimpleAppTest$Shape", null, null, original));
	}
}
