// Small replacement for the maker's platform library, which cannot be downloaded.
package com.brivovex.vpr.mpc.online.app;

import dk.alexandra.fresco.framework.builder.numeric.ProtocolBuilderNumeric;

/**
 * A FRESCO computation that ComputerImpl runs in SPDZ.
 */
public interface Application<T>
    extends dk.alexandra.fresco.framework.Application<T, ProtocolBuilderNumeric> {
}
