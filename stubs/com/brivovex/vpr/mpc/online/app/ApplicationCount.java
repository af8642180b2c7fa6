// Small replacement for the maker's platform library, which cannot be downloaded.
package com.brivovex.vpr.mpc.online.app;

import dk.alexandra.fresco.framework.DRes;
import dk.alexandra.fresco.framework.builder.numeric.ProtocolBuilderNumeric;
import dk.alexandra.fresco.framework.value.SInt;
import dk.alexandra.fresco.lib.common.compare.lt.LessThanOrEquals;
import dk.alexandra.fresco.lib.common.math.AdvancedNumeric;
import dk.alexandra.fresco.suite.spdz.datatypes.SpdzSInt;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

/**
 * Number of set bits, released only when at least minimumCount (0 otherwise), decided by a secure
 * comparison over bitLength bits.
 */
public final class ApplicationCount implements Application<BigInteger> {

  private final Input input;

  public ApplicationCount(Input input) {
    this.input = input;
  }

  @Override
  public DRes<BigInteger> buildComputation(ProtocolBuilderNumeric builder) {
    return builder.seq(seq -> {
      DRes<SInt> count = AdvancedNumeric.using(seq).sum(new ArrayList<>(input.bits()));
      DRes<SInt> enough = seq.seq(new LessThanOrEquals(input.bitLength(),
          seq.getBasicNumericContext().getStatisticalSecurityParam(),
          seq.numeric().known(input.minimumCount()), count));
      return seq.numeric().open(seq.numeric().mult(count, enough));
    });
  }

  public record Input(List<SpdzSInt> bits, int minimumCount, int bitLength) {
  }
}
