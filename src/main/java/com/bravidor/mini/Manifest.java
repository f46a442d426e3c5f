/*
 * An empty final class with no members, so it provides nothing at runtime.
 */
package com.bravidor.mini;

public final class Manifest {
}
