/*
 * Checks, under Robolectric, that each int field of the nested R classes resolves through the
 * app's Resources to the name package:type/field. Fields that the resources don't know are
 * skipped. More than 600 must match, so a mostly empty or wrong table cannot pass.
 */
package com.elratix.androidchess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Every resource packaged by aapt carries the id that the hand-kept R.java gives its name. */
@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {

	@Test
	public void packagedIdsMatchRJava() throws Exception {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		int defined = 0;
		for (Class<?> type : R.class.getClasses()) {
			// R.styleable is left out because its fields include int arrays and attribute indexes,
			// which are not resource ids, and getInt cannot read an array field.
			if (type == R.styleable.class)
				continue;
			for (Field f : type.getFields()) {
				int id = f.getInt(null);
				String name;
				try {
					name = res.getResourceName(id);
				} catch (Resources.NotFoundException e) {
					continue;
				}
				assertEquals("com.elratix.androidchess:" + type.getSimpleName() + "/" + f.getName(), name);
				defined++;
			}
		}
		assertTrue("resources found: " + defined, defined > 600);
	}
}
