// Small replacement for the maker's platform library, which cannot be downloaded: what the
// statistics applications share.
package com.brivovex.vpr.mpc.online.app;

import com.brivovex.vpr.mpc.online.CombinedObservation;
import com.brivovex.vpr.mpc.online.VariableDefinition;

import dk.alexandra.fresco.framework.DRes;
import dk.alexandra.fresco.framework.builder.numeric.ProtocolBuilderNumeric;
import dk.alexandra.fresco.framework.builder.numeric.field.FieldDefinition;
import dk.alexandra.fresco.framework.value.SInt;
import dk.alexandra.fresco.lib.common.compare.Comparison;
import dk.alexandra.fresco.lib.common.math.AdvancedNumeric;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

final class ApplicationSupport {

  private ApplicationSupport() {
  }

  /**
   * The secret terms that one row adds to the column sums.
   */
  @FunctionalInterface
  interface RowTerms {

    List<DRes<SInt>> terms(ProtocolBuilderNumeric builder, DRes<SInt> bit, DRes<SInt> value);
  }

  /**
   * Builds each observation's terms from its filter bit and secret value, rows in parallel, and
   * sums the terms column by column.
   */
  static DRes<List<DRes<SInt>>> columnSums(ProtocolBuilderNumeric builder,
      List<CombinedObservation> observations, Map<UUID, ? extends DRes<SInt>> filterBits,
      String variable, RowTerms row) {
    return builder.par(par -> {
      List<DRes<List<DRes<SInt>>>> rows = new ArrayList<>();
      for (CombinedObservation observation : observations) {
        rows.add(par.seq(seq -> DRes.of(row.terms(seq, filterBits.get(observation.getId()),
            observation.getData(variable).toSecret(seq)))));
      }
      return () -> rows;
    }).seq((seq, rows) -> {
      List<DRes<SInt>> sums = new ArrayList<>();
      int columns = rows.isEmpty() ? 0 : rows.get(0).out().size();
      for (int column = 0; column < columns; column++) {
        int index = column;
        sums.add(AdvancedNumeric.using(seq).sum(
            rows.stream().map(terms -> terms.out().get(index)).collect(Collectors.toList())));
      }
      return () -> sums;
    });
  }

  /**
   * Opens every value to both parties, as signed integers.
   */
  static DRes<List<BigInteger>> open(ProtocolBuilderNumeric builder,
      DRes<List<DRes<SInt>>> values) {
    return builder.seq(seq -> {
      List<DRes<BigInteger>> opened = new ArrayList<>();
      for (DRes<SInt> value : values.out()) {
        opened.add(seq.numeric().open(value));
      }
      FieldDefinition field = seq.getBasicNumericContext().getFieldDefinition();
      return () -> opened.stream().map(DRes::out).map(field::convertToSigned)
          .collect(Collectors.toList());
    });
  }

  /**
   * The count where it is at least minimum, else 0.
   */
  static DRes<SInt> atLeast(ProtocolBuilderNumeric builder, DRes<SInt> count, int minimum) {
    return builder.seq(seq -> seq.numeric().mult(count,
        Comparison.using(seq).compareLEQ(seq.numeric().known(minimum), count)));
  }

  /**
   * Counts of the values of the rows with filter bit 1 per bucket: up to the first boundary,
   * between neighbouring boundaries, above the last.
   */
  static DRes<List<DRes<SInt>>> bucketCounts(ProtocolBuilderNumeric builder,
      List<CombinedObservation> observations, Map<UUID, ? extends DRes<SInt>> filterBits,
      String variable, List<Double> boundaries) {
    // Running counts up to each boundary, and last the count of all.
    var cumulative = columnSums(builder, observations, filterBits, variable,
        (seq, bit, value) -> {
          List<DRes<SInt>> terms = new ArrayList<>();
          for (double boundary : boundaries) {
            DRes<SInt> limit =
                seq.numeric().known(BigInteger.valueOf((long) Math.floor(boundary)));
            terms.add(seq.numeric().mult(bit, Comparison.using(seq).compareLEQ(value, limit)));
          }
          terms.add(bit);
          return terms;
        });
    return builder.seq(seq -> {
      List<DRes<SInt>> running = cumulative.out();
      List<DRes<SInt>> result = new ArrayList<>(List.of(running.get(0)));
      for (int i = 1; i < running.size(); i++) {
        result.add(seq.numeric().sub(running.get(i), running.get(i - 1)));
      }
      return () -> result;
    });
  }

  /**
   * Filter of the form {@code <variable>=<integer>} on a known variable.
   */
  record Filter(String variable, BigInteger value) {

    static Filter parse(String filter, Map<String, VariableDefinition> definitions) {
      String[] parts = filter.split("=", 2);
      if (!definitions.containsKey(parts[0])) {
        throw new IllegalArgumentException("Unknown variable in filter " + filter);
      }
      return new Filter(parts[0], new BigInteger(parts[1].trim()));
    }

    DRes<SInt> matches(ProtocolBuilderNumeric builder, DRes<SInt> value) {
      return Comparison.using(builder).equals(value, builder.numeric().known(this.value));
    }
  }
}
