/*
 * Interface with no methods or constants.
 */
package org.junit.d;

public interface b_2 {
}
