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
import java.util.Optional;
import java.util.UUID;

/**
 * Chi-square statistic of the filtered bucket counts against the expected weights scaled to the
 * filtered total; empty when that total is below minimumCount.
 */
public final class ApplicationChiSquare implements Application<Optional<Double>> {

  private final Input<?> input;

  public ApplicationChiSquare(Input<?> input) {
    this.input = input;
  }

  @Override
  public DRes<Optional<Double>> buildComputation(ProtocolBuilderNumeric builder) {
    var opened = ApplicationSupport.open(builder, ApplicationSupport.bucketCounts(builder,
        input.observations(), input.filterBits(), input.variable(), input.boundaries()));
    return () -> {
      List<BigInteger> counts = opened.out();
      double total = counts.stream().mapToDouble(BigInteger::doubleValue).sum();
      if (total < input.minimumCount()) {
        return Optional.empty();
      }
      double weights = input.expected().stream().mapToDouble(Integer::doubleValue).sum();
      double statistic = 0;
      for (int i = 0; i < counts.size(); i++) {
        double expected = input.expected().get(i) / weights * total;
        double difference = counts.get(i).doubleValue() - expected;
        statistic += difference * difference / expected;
      }
      return Optional.of(statistic);
    };
  }

  public record Input<T extends DRes<SInt>>(List<CombinedObservation> observations,
      Map<UUID, T> filterBits, Map<String, VariableDefinition> definitions, String variable,
      List<Double> boundaries, List<Integer> expected, int minimumCount) {
  }
}
