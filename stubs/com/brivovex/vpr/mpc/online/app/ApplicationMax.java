// Small replacement for the maker's platform library, which cannot be downloaded.
package com.brivovex.vpr.mpc.online.app;

import dk.alexandra.fresco.framework.DRes;
import dk.alexandra.fresco.framework.builder.numeric.ProtocolBuilderNumeric;
import dk.alexandra.fresco.framework.value.SInt;
import dk.alexandra.fresco.lib.common.compare.Comparison;

/**
 * Largest value of the rows with filter bit 1.
 */
public final class ApplicationMax extends ApplicationMinMaxBase {

  public ApplicationMax(Input input) {
    super(input);
  }

  @Override
  DRes<SInt> better(ProtocolBuilderNumeric builder, DRes<SInt> candidate, DRes<SInt> current) {
    return Comparison.using(builder).compareLT(current, candidate);
  }
}
