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
 * Sample variance of the values of the rows with filter bit 1; NaN below two rows.
 */
public final class ApplicationVariance implements Application<Double> {

  private final Input<?> input;

  public ApplicationVariance(Input<?> input) {
    this.input = input;
  }

  @Override
  public DRes<Double> buildComputation(ProtocolBuilderNumeric builder) {
    var sums = ApplicationSupport.columnSums(builder, input.observations(), input.filterBits(),
        input.variable(), (seq, bit, value) -> {
          DRes<SInt> filtered = seq.numeric().mult(bit, value);
          return List.of(filtered, seq.numeric().mult(filtered, value), bit);
        });
    var opened = ApplicationSupport.open(builder, sums);
    return () -> variance(opened.out().get(0).doubleValue(), opened.out().get(1).doubleValue(),
        opened.out().get(2).doubleValue());
  }

  /**
   * Sample variance from the sum, the sum of squares and the count.
   */
  static double variance(double sum, double squares, double count) {
    return count < 2 ? Double.NaN : (squares - sum * sum / count) / (count - 1);
  }

  public record Input<T extends DRes<SInt>>(List<CombinedObservation> observations,
      Map<UUID, T> filterBits, Map<String, VariableDefinition> definitions, String variable) {
  }
}
