// Small replacement for the maker's platform library, which cannot be downloaded.
package com.brivovex.vpr.mpc.online.app;

import com.brivovex.vpr.mpc.online.InputShare;
import com.brivovex.vpr.mpc.online.VariableDefinition;

import dk.alexandra.fresco.framework.DRes;
import dk.alexandra.fresco.framework.builder.numeric.ProtocolBuilderNumeric;
import dk.alexandra.fresco.framework.value.SInt;
import dk.alexandra.fresco.lib.common.compare.lt.LessThanOrEquals;
import dk.alexandra.fresco.lib.common.math.AdvancedNumeric;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Turns every input share of every dataset into a secret value and checks by secure comparison
 * that each fits the definition. Throws when any does not; else gives the merged map.
 */
public final class ApplicationEncryption implements Application<Map<UUID, DRes<SInt>>> {

  private final Input input;

  public ApplicationEncryption(Input input) {
    this.input = input;
  }

  @Override
  public DRes<Map<UUID, DRes<SInt>>> buildComputation(ProtocolBuilderNumeric builder) {
    Map<UUID, DRes<SInt>> merged = new HashMap<>();
    VariableDefinition definition = input.definition();
    BigInteger range = BigInteger.ONE.shiftLeft(definition.bitLength());
    BigInteger low = definition.signed() ? range.shiftRight(1).negate() : BigInteger.ZERO;
    BigInteger high = low.add(range).subtract(BigInteger.ONE);
    return builder.par(par -> {
      List<DRes<SInt>> misfits = new ArrayList<>();
      for (Map<UUID, InputShare> dataset : input.datasets()) {
        dataset.forEach((id, share) -> misfits.add(par.seq(seq -> {
          DRes<SInt> value = share.toSecret(seq);
          merged.put(id, value);
          int bits = definition.bitLength() + 1;
          int security = seq.getBasicNumericContext().getStatisticalSecurityParam();
          DRes<SInt> aboveLow = seq.seq(
              new LessThanOrEquals(bits, security, seq.numeric().known(low), value));
          DRes<SInt> belowHigh = seq.seq(
              new LessThanOrEquals(bits, security, value, seq.numeric().known(high)));
          return seq.numeric().sub(1, seq.numeric().mult(aboveLow, belowHigh));
        })));
      }
      return () -> misfits;
    }).seq((seq, misfits) -> seq.numeric().open(AdvancedNumeric.using(seq).sum(misfits)))
        .seq((seq, misfitCount) -> {
          if (misfitCount.signum() != 0) {
            throw new IllegalStateException(misfitCount + " values do not fit the definition");
          }
          return () -> merged;
        });
  }

  public record Input(VariableDefinition definition, List<Map<UUID, InputShare>> datasets) {
  }
}
