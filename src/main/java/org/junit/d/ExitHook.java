package org.junit.d;

/**
 * A hook run once at exit.
 */
public interface ExitHook {
	void run();
}
