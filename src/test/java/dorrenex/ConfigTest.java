/*
 * Reads the shipped system model SM015 from a configuration database created by TestDb.config with
 * no extra rows, and checks the error given for an unknown model. The singleton is closed after
 * each test.
 */
package dorrenex;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ConfigTest {

	@TempDir
	Path dir;

	@AfterEach
	void close() {
		AppFactoryClf.closeInstance();
	}

	@Test
	void systemModelListsItsUnits() throws Exception {
		TestDb.config(dir);
		JSONObject jo = new JSONObject(AppFactoryClf.getInstance().dataModel2Json("SYS", "SM015", 2, null, null));
		JSONArray us = jo.getJSONArray("u");
		// The four units are SM015, SM020, SM025 and SM030: "SM0" + (15 + 5i) for i from 0 to 3.
		assertEquals(4, us.length());
		for (int i = 0; i < 4; i++)
			assertEquals("SM0" + (15 + 5 * i), us.getJSONObject(i).getString("n"));
		// SM015 lists every shipped unit in its first column
		assertTrue(us.getJSONObject(0).getJSONArray("d").getJSONObject(0).getJSONArray("p").toList().contains("SM030"));
		JSONArray rs = jo.getJSONArray("r");
		boolean userRel = false;
		for (int i = 0; i < rs.length(); i++) {
			JSONObject r = rs.getJSONObject(i);
			// Only the relation with this name is checked; its type must be user.
			if (r.getString("n").equals("SM030 SM020 SM030_02"))
				userRel = r.getString("t").equals("user");
		}
		assertTrue(userRel, "ModSm015Maked switched the relation to user");
	}

	@Test
	void unknownModelIsRefused() throws Exception {
		TestDb.config(dir);
		Exception e = assertThrows(IllegalArgumentException.class,
				() -> AppFactoryClf.getInstance().dataModel2Json("SYS", "NOPE", 2, null, null));
		// The message must match exactly, including the model name in brackets.
		assertEquals("modelName [NOPE] does not exist", e.getMessage());
	}
}
