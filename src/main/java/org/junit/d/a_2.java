package org.junit.d;

/**
 * A hook run once at exit.
 */
public interface a_2 {
	void a();
}
