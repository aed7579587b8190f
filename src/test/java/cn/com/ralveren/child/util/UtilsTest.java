/*
 * Unit tests for two helpers: JSONUtils.nullableList must turn JSON array text into a list that
 * keeps null elements, and URLUtils.url must append encoded name=value pairs to a base URL.
 */
package cn.com.ralveren.child.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.List;

import cn.com.ralveren.child.JSONullableObject;

public class UtilsTest {

	@Test
	public void nullableListReadsArraysAndRefusesOtherText() {
		List<JSONullableObject> list = JSONUtils.nullableList("[{\"id\":1},null,{\"id\":3}]");
		assertEquals(3, list.size());
		assertEquals(1L, list.get(0).getLong("id"));
		assertNull(list.get(1));
		assertEquals(0, JSONUtils.nullableList("[]").size());
		// Object text and null input both give null rather than an empty list, while "[]" gives an
		// empty list.
		assertNull(JSONUtils.nullableList("{\"id\":1}"));
		assertNull(JSONUtils.nullableList((String) null));
	}

	@Test
	public void urlAppendsEncodedPairs() {
		assertEquals("http://h/rest/teacher?page=0&classesId=1",
				URLUtils.url("http://h/rest/teacher", "page", "0", "classesId", "1"));
		// When the base already has a query, the new pair is joined with & instead of ?.
		assertEquals("http://h/a?x=1&name=%E7%8E%8B+%26%3D", URLUtils.url("http://h/a?x=1", "name", "王 &="));
		assertEquals("http://h/a?classesId=null", URLUtils.url("http://h/a", "classesId", null));
	}
}
