// Small replacement for the maker's platform library, which cannot be downloaded.
package com.brivovex.vpr.mpc.online.app;

import com.brivovex.vpr.mpc.online.CombinedObservation;
import com.brivovex.vpr.mpc.online.VariableDefinition;

import dk.alexandra.fresco.framework.DRes;
import dk.alexandra.fresco.framework.builder.numeric.ProtocolBuilderNumeric;
import dk.alexandra.fresco.framework.value.SInt;

import java.math.BigInteger;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Welch's t between the rows with filter bit 1 and those with bit 0; NaN when a group has fewer
 * than two rows.
 */
public final class ApplicationTtest implements Application<Double> {

  private final Input<?> input;

  public ApplicationTtest(Input<?> input) {
    this.input = input;
  }

  @Override
  public DRes<Double> buildComputation(ProtocolBuilderNumeric builder) {
    var sums = ApplicationSupport.columnSums(builder, input.observations(), input.filterBits(),
        input.variable(), (seq, bit, value) -> {
          DRes<SInt> square = seq.numeric().mult(value, value);
          return List.of(seq.numeric().mult(bit, value), seq.numeric().mult(bit, square), bit,
              value, square);
        });
    var opened = ApplicationSupport.open(builder, sums);
    return () -> {
      List<BigInteger> s = opened.out();
      double sum = s.get(0).doubleValue();
      double squares = s.get(1).doubleValue();
      double count = s.get(2).doubleValue();
      double otherSum = s.get(3).doubleValue() - sum;
      double otherSquares = s.get(4).doubleValue() - squares;
      double otherCount = input.observations().size() - count;
      double error = ApplicationVariance.variance(sum, squares, count) / count
          + ApplicationVariance.variance(otherSum, otherSquares, otherCount) / otherCount;
      return (sum / count - otherSum / otherCount) / Math.sqrt(error);
    };
  }

  public record Input<T extends DRes<SInt>>(List<CombinedObservation> observations,
      Map<UUID, T> filterBits, Map<String, VariableDefinition> definitions, String variable) {
  }
}
