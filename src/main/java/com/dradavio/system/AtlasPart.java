package com.dradavio.system;

/**
 * Marker for parts of an Atlas structure.
 */
public interface AtlasPart {
}
