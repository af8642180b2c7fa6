// Small replacement for the maker's platform library, which cannot be downloaded.
package com.brivovex.vpr.mpc.online.app;

import com.brivovex.vpr.mpc.online.CombinedObservation;
import com.brivovex.vpr.mpc.online.VariableDefinition;

import dk.alexandra.fresco.framework.DRes;
import dk.alexandra.fresco.framework.builder.numeric.Numeric;
import dk.alexandra.fresco.framework.builder.numeric.ProtocolBuilderNumeric;
import dk.alexandra.fresco.framework.value.SInt;
import dk.alexandra.fresco.lib.common.math.AdvancedNumeric;
import dk.alexandra.fresco.suite.spdz.datatypes.SpdzSInt;

import java.math.BigInteger;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

/**
 * The extreme value of the rows with filter bit 1, found by secure comparison and conditional
 * selection; empty when no row has bit 1.
 */
public abstract class ApplicationMinMaxBase implements Application<Optional<BigInteger>> {

  private final Input input;

  protected ApplicationMinMaxBase(Input input) {
    this.input = input;
  }

  /**
   * 1 where the candidate should replace the current extreme, else 0.
   */
  abstract DRes<SInt> better(ProtocolBuilderNumeric builder, DRes<SInt> candidate,
      DRes<SInt> current);

  @Override
  public DRes<Optional<BigInteger>> buildComputation(ProtocolBuilderNumeric builder) {
    return builder.seq(seq -> {
      Numeric numeric = seq.numeric();
      DRes<SInt> seen = numeric.known(0);
      DRes<SInt> extreme = numeric.known(0);
      for (CombinedObservation observation : input.observations()) {
        DRes<SInt> bit = input.filterBits().get(observation.getId());
        DRes<SInt> value = observation.getData(input.variable()).toSecret(seq);
        // Taken when filtered and either the first filtered row or a better one.
        DRes<SInt> worse = numeric.sub(1, better(seq, value, extreme));
        DRes<SInt> take = numeric.mult(bit, numeric.sub(1, numeric.mult(seen, worse)));
        extreme = AdvancedNumeric.using(seq).condSelect(take, value, extreme);
        seen = numeric.sub(numeric.add(seen, bit), numeric.mult(seen, bit));
      }
      DRes<BigInteger> anySeen = numeric.open(seen);
      DRes<BigInteger> result = numeric.open(extreme);
      return () -> anySeen.out().signum() == 0 ? Optional.empty() : Optional.of(
          seq.getBasicNumericContext().getFieldDefinition().convertToSigned(result.out()));
    });
  }

  public record Input(List<CombinedObservation> observations, Map<UUID, SpdzSInt> filterBits,
      Map<String, VariableDefinition> definitions, String variable) {
  }
}
