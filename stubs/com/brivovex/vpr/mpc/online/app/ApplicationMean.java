// Small replacement for the maker's platform library, which cannot be downloaded.
package com.brivovex.vpr.mpc.online.app;

import com.brivovex.vpr.mpc.online.CombinedObservation;
import com.brivovex.vpr.mpc.online.VariableDefinition;

import dk.alexandra.fresco.framework.DRes;
import dk.alexandra.fresco.framework.builder.numeric.ProtocolBuilderNumeric;
import dk.alexandra.fresco.framework.value.SInt;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Mean of the values of the rows with filter bit 1; NaN when there are none.
 */
public final class ApplicationMean implements Application<Double> {

  private final Input<?> input;

  public ApplicationMean(Input<?> input) {
    this.input = input;
  }

  @Override
  public DRes<Double> buildComputation(ProtocolBuilderNumeric builder) {
    var sums = ApplicationSupport.columnSums(builder, input.observations(), input.filterBits(),
        input.variable(), (seq, bit, value) -> List.of(seq.numeric().mult(bit, value), bit));
    var opened = ApplicationSupport.open(builder, sums);
    return () -> opened.out().get(0).doubleValue() / opened.out().get(1).doubleValue();
  }

  public record Input<T extends DRes<SInt>>(List<CombinedObservation> observations,
      Map<UUID, T> filterBits, Map<String, VariableDefinition> definitions, String variable) {
  }
}
