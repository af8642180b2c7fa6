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
 * Prevalence: among the rows with filter bit 1, the share that meets the filter. A matching count
 * below minimumCount is released as 0; NaN when no row has bit 1.
 */
public final class ApplicationFilterCount implements Application<Double> {

  private final Input<?> input;
  private final ApplicationSupport.Filter filter;

  public ApplicationFilterCount(Input<?> input) {
    this.input = input;
    this.filter = ApplicationSupport.Filter.parse(input.filter(), input.definitions());
  }

  @Override
  public DRes<Double> buildComputation(ProtocolBuilderNumeric builder) {
    var sums = ApplicationSupport.columnSums(builder, input.observations(), input.filterBits(),
        filter.variable(),
        (seq, bit, value) -> List.of(seq.numeric().mult(bit, filter.matches(seq, value)), bit));
    var released = builder.seq(seq -> DRes.of(List.of(
        ApplicationSupport.atLeast(seq, sums.out().get(0), input.minimumCount()),
        sums.out().get(1))));
    var opened = ApplicationSupport.open(builder, released);
    return () -> opened.out().get(0).doubleValue() / opened.out().get(1).doubleValue();
  }

  public record Input<T extends DRes<SInt>>(List<CombinedObservation> observations,
      Map<UUID, T> filterBits, Map<String, VariableDefinition> definitions, String filter,
      int minimumCount) {
  }
}
