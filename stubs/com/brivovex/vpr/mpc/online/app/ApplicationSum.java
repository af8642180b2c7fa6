// Small replacement for the maker's platform library, which cannot be downloaded.
package com.brivovex.vpr.mpc.online.app;

import com.brivovex.vpr.mpc.online.CombinedObservation;
import com.brivovex.vpr.mpc.online.VariableDefinition;

import dk.alexandra.fresco.framework.DRes;
import dk.alexandra.fresco.framework.builder.numeric.ProtocolBuilderNumeric;
import dk.alexandra.fresco.suite.spdz.datatypes.SpdzSInt;

import java.math.BigInteger;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Sum of the values of the rows with filter bit 1.
 */
public final class ApplicationSum implements Application<BigInteger> {

  private final Input input;

  public ApplicationSum(Input input) {
    this.input = input;
  }

  @Override
  public DRes<BigInteger> buildComputation(ProtocolBuilderNumeric builder) {
    var sums = ApplicationSupport.columnSums(builder, input.observations(), input.filterBits(),
        input.variable(), (seq, bit, value) -> List.of(seq.numeric().mult(bit, value)));
    var opened = ApplicationSupport.open(builder, sums);
    return () -> opened.out().get(0);
  }

  public record Input(List<CombinedObservation> observations, Map<UUID, SpdzSInt> filterBits,
      Map<String, VariableDefinition> definitions, String variable) {
  }
}
