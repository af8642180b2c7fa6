// Small replacement for the maker's platform library, which cannot be downloaded.
package com.brivovex.vpr.mpc.online.app;

import com.brivovex.vpr.mpc.online.CombinedObservation;
import com.brivovex.vpr.mpc.online.VariableDefinition;

import dk.alexandra.fresco.framework.DRes;
import dk.alexandra.fresco.framework.builder.numeric.ProtocolBuilderNumeric;
import dk.alexandra.fresco.framework.value.SInt;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Counts of the filtered values per bucket: up to the first boundary, between neighbouring
 * boundaries, above the last. A count below minimumCount is released as 0.
 */
public final class ApplicationHistogram implements Application<List<BigInteger>> {

  private final Input<?> input;

  public ApplicationHistogram(Input<?> input) {
    this.input = input;
  }

  @Override
  public DRes<List<BigInteger>> buildComputation(ProtocolBuilderNumeric builder) {
    var buckets = ApplicationSupport.bucketCounts(builder, input.observations(),
        input.filterBits(), input.variable(), input.boundaries());
    var released = builder.par(par -> {
      List<DRes<SInt>> counts = new ArrayList<>();
      for (DRes<SInt> count : buckets.out()) {
        counts.add(ApplicationSupport.atLeast(par, count, input.minimumCount()));
      }
      return () -> counts;
    });
    return ApplicationSupport.open(builder, released);
  }

  public record Input<T extends DRes<SInt>>(List<CombinedObservation> observations,
      Map<UUID, T> filterBits, Map<String, VariableDefinition> definitions, String variable,
      List<Double> boundaries, int minimumCount) {
  }
}
