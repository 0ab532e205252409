package org.junit.d;

/**
 * Declares no members.
 */
public interface a_2 {
}
