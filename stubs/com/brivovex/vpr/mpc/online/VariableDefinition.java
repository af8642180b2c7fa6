// Small replacement for the maker's platform library, which cannot be downloaded.
package com.brivovex.vpr.mpc.online;

/**
 * How a variable's values are encoded: signed or not, in bitLength bits.
 */
public record VariableDefinition(boolean signed, int bitLength) {
}
