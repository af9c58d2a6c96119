/*
 * Creates a Panel by reflection from a fully qualified class name through its public
 * single-Context constructor; any failure prints the stack trace and returns null.
 */
package com.evleria.traffic.mapper.panel;

import android.content.Context;

import java.lang.reflect.Constructor;

public class PanelConstructor {
	protected static Panel construct(String className, Context context) {
		Panel panel = null;
		try {
			Class<?> classDefinition = Class.forName(className);
			Class<?>[] paramsTypes = { Context.class };
			Constructor<?> con = classDefinition.getConstructor(paramsTypes);
			panel = (Panel) con.newInstance(context);
		} catch (Exception e) {
			e.printStackTrace();
			panel = null;
		}
		return panel;

	}
}
