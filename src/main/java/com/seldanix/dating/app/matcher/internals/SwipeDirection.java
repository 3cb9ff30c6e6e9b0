/*
 * Side a swiped card leaves by; Right tilts it clockwise.
 */
package com.seldanix.dating.app.matcher.internals;

public enum SwipeDirection {
    Left,
    Right
}
