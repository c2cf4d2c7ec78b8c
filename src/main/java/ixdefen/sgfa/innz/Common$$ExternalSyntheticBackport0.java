/*
 * Declares an empty final class with no members.
 */
package ixdefen.sgfa.innz;

public final class Common$$ExternalSyntheticBackport0 {
}
