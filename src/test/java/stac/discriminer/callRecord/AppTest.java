/*
 * Calls App's methods directly: strEql must be false for a changed last character, a shorter
 * string or null on either side, and sample must map 5, 15 and 20 to -5, 25 and 50.
 */
package stac.discriminer.callRecord;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class AppTest {

	@Test
	void strEqlIsTrueOnlyForTheSameString() {
		assertTrue(App.strEql("mypassword", "mypassword"));
		assertFalse(App.strEql("mypassword", "mypasswore"));
		assertFalse(App.strEql("mypassword", "mypass"));
		assertFalse(App.strEql("mypassword", null));
		assertFalse(App.strEql(null, "mypassword"));
	}

	@Test
	void sampleMapsEachRange() {
		assertEquals(-5, App.sample(5));
		assertEquals(25, App.sample(15));
		assertEquals(50, App.sample(20));
	}
}
