/*
 * Non-instantiable holder of one SLF4J logger named "solvelor", which getLogger returns.
 */
package solvelor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Library-wide helpers.
 */
public final class Solvelor {

	private static final Logger LOGGER = LoggerFactory.getLogger("solvelor");

	private Solvelor() {
	}

	public static Logger getLogger() {
		return LOGGER;
	}
}
