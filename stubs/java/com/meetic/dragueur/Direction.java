// Stand-in for Dragueur's Direction (the library is not served here).
package com.meetic.dragueur;

/**
 * The side a card leaves by.
 */
public enum Direction {
    LEFT, RIGHT, TOP, BOTTOM
}
