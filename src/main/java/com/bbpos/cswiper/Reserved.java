/*
 * Declares an empty package-private final class with no members.
 */
package com.bbpos.cswiper;

final class Reserved {
}
