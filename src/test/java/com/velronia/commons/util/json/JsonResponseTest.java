package com.velronia.commons.util.json;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class JsonResponseTest {

	@Test
	public void readsTextAndLiteralMembers() {
		JsonResponse r = new JsonResponse("{\"success\":\"false\", \"message\":\"Sub domain \\\"x\\\" is taken\", \"count\": 3}");
		assertEquals("false", r.getValue("success"));
		assertEquals("Sub domain \"x\" is taken", r.getValue("message"));
		assertEquals("3", r.getValue("count"));
	}

	@Test
	public void missingMemberOrNoAnswerGivesEmptyText() {
		assertEquals("", new JsonResponse("{\"success\":\"true\"}").getValue("message"));
		assertEquals("", new JsonResponse(null).getValue("success"));
	}
}
