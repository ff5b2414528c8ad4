package com.obvimex;

import static org.junit.Assert.*;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

import standin.Backend.Received;

public class BackendJobsTest extends SdkTestBase {

	@Test
	public void initializeRegistersAppAndDevice() throws Exception {
		initialize();
		List<Received> register = backend.received("register");
		assertEquals(1, register.size());
		JSONObject init = register.get(0).message.getJSONObject("init");
		assertTrue(init.getBoolean("new_install"));
		assertTrue(init.getJSONObject("device_state").has("model"));
		assertEquals(app.getPackageName(), register.get(0).params.getString("app_identifier"));
		assertEquals(KEY, VesselSDK.getInstance().getSecretKey());
	}
}
