// Stand-in for the maker's library (com.briberia.commons), which can't be had: called members only.
package com.briberia.commons.management;

/**
 * An MBean that can be poked and told to update itself.
 */
public interface Pokable {
	void poke();

	void update();
}
