/*
 * Single-method logging abstraction that IndexMigrator adapts to SLF4J.
 */
package com.er.dbtool;

public interface Logger {
	
	public void info(String message);
}
