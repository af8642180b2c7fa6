// Small replacement for the maker's platform library, which cannot be downloaded.
package com.brivovex.vpr.mpc.online.app;

import com.brivovex.vpr.mpc.online.CombinedObservation;
import com.brivovex.vpr.mpc.online.VariableDefinition;

import dk.alexandra.fresco.framework.DRes;
import dk.alexandra.fresco.framework.builder.numeric.ProtocolBuilderNumeric;
import dk.alexandra.fresco.framework.value.SInt;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One secret bit per observation, 1 where it meets the filter {@code <variable>=<integer>}.
 */
public final class ApplicationFilter implements Application<List<DRes<SInt>>> {

  private final Input input;
  private final ApplicationSupport.Filter filter;

  public ApplicationFilter(Input input) {
    this.input = input;
    this.filter = ApplicationSupport.Filter.parse(input.filter(), input.definitions());
  }

  @Override
  public DRes<List<DRes<SInt>>> buildComputation(ProtocolBuilderNumeric builder) {
    return builder.par(par -> {
      List<DRes<SInt>> bits = new ArrayList<>();
      for (CombinedObservation observation : input.observations()) {
        bits.add(par.seq(seq -> filter.matches(seq,
            observation.getData(filter.variable()).toSecret(seq))));
      }
      return () -> bits;
    });
  }

  public record Input(List<CombinedObservation> observations,
      Map<String, VariableDefinition> definitions, String filter) {
  }
}
