/*
 * Checks that AppInfo.toJSON keeps the values it is given and puts fixed placeholder texts in
 * place of missing ones.
 */
package com.pelvotix.services.erroranalytics.payload.data;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppInfoTest {

	@Test
	public void toJSONKeepsValuesAndFillsPlaceholdersForMissingOnes() throws Exception {
		JSONObject set = new AppInfo("1.2", "122", "com.pelvotix.game").toJSON();
		assertEquals("1.2", set.getString("version"));
		assertEquals("122", set.getString("technicalVersion"));
		assertEquals("com.pelvotix.game", set.getString("bundleId"));

		// Both null and the empty string count as missing here: the empty technical version also
		// gets its placeholder.
		JSONObject missing = new AppInfo(null, "", null).toJSON();
		assertEquals("Unknown", missing.getString("version"));
		assertEquals("<no technical version set>", missing.getString("technicalVersion"));
		assertEquals("<no bundle id set>", missing.getString("bundleId"));
	}
}
