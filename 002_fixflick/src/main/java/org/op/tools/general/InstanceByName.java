/*
 * Builds an object from a class name by reflection, using the public constructor that matches
 * argTypes. It returns the given default when the name is null or blank, or when loading or
 * construction fails.
 */
package org.op.tools.general;

import java.lang.reflect.Constructor;

import org.op.tools.logging.Logger;

/** Creates objects from class names given at run time, falling back to a default. */
public class InstanceByName {

	public static Object getInstance(String className, Object defaultIfNullOrFails) {
		return getInstance(className, defaultIfNullOrFails, true, new Object[0], new Class[0]);
	}

	public static Object getInstance(String className, Object defaultIfNullOrFails, boolean logErrors, Object[] args, Class<?>[] argTypes) {
		if (className == null || className.trim().isEmpty()) {
			return defaultIfNullOrFails;
		}
		try {
			Constructor<?> c = Class.forName(className.trim()).getConstructor(argTypes);
			return c.newInstance(args);
		} catch (Throwable t) {
			if (logErrors) {
				Logger.getLogger().log("no instance of " + className + ": " + t);
			}
			return defaultIfNullOrFails;
		}
	}
}
