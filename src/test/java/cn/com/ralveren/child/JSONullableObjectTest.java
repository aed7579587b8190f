package cn.com.ralveren.child;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.Date;
import java.util.List;

public class JSONullableObjectTest {

	private final JSONullableObject object = new JSONullableObject(
			"{\"id\":42,\"name\":\"王老师\",\"none\":null,\"ok\":true,\"time\":1500000000000,"
					+ "\"school\":{\"id\":1},\"classes\":[{\"id\":\"1\"},{\"id\":\"2\"}]}");

	@Test
	public void readsPresentValues() {
		assertEquals(42, object.getInt("id"));
		assertEquals("42", object.getString("id"));
		assertEquals("王老师", object.getString("name"));
		assertEquals(new Date(1500000000000L), object.getDate("time"));
		assertEquals(1L, object.getObject("school").getLong("id"));
		List<JSONullableObject> classes = object.getList("classes");
		assertEquals("2", classes.get(1).getString("id"));
	}

	@Test
	public void missingAndNullKeysGiveNothing() {
		for (String key : new String[] { "missing", "none" }) {
			assertNull(object.getString(key));
			assertEquals(0, object.getInt(key));
			assertEquals(0L, object.getLong(key));
			assertFalse(object.getBoolean(key));
			assertNull(object.getDate(key));
			assertNull(object.getObject(key));
			assertNull(object.getList(key));
		}
	}
}
