/*
 * Single callback whose execute method takes no arguments and returns nothing.
 */
package com.briberia.executive.service;

public interface PostRestartExecutor  {
	public void execute();
	
}
