/*
 * Supplies SPDZ preprocessing material without an offline phase. Each triple, bit, mask, pipe and
 * random element is built from zero field elements, and the key is a fixed constant. Each kind of
 * request raises a per-run counter. toString reports those counters, adds them into running totals
 * and zeroes them, and totalToString reports the totals.
 */
package com.brivovex.confidentialcomputing.simulator;

import dk.alexandra.fresco.framework.builder.numeric.field.FieldDefinition;
import dk.alexandra.fresco.framework.builder.numeric.field.FieldElement;
import dk.alexandra.fresco.suite.spdz.datatypes.SpdzInputMask;
import dk.alexandra.fresco.suite.spdz.datatypes.SpdzSInt;
import dk.alexandra.fresco.suite.spdz.datatypes.SpdzTriple;
import dk.alexandra.fresco.suite.spdz.storage.SpdzDataSupplier;

import java.math.BigInteger;

public final class HardcodedTripleSupplier implements SpdzDataSupplier {

  /**
   * Per-run counters, zeroed by toString. Each matching Total field holds the sum of the values
   * these had at earlier toString calls.
   */
  private long masks = 0;
  private long masksTotal = 0;
  private long bits = 0;
  private long bitsTotal = 0;
  private long elements = 0;
  private long elementsTotal = 0;
  private long triples = 0;
  private long triplesTotal = 0;
  private long pipes = 0;
  private long pipesTotal = 0;
  private final FieldDefinition fieldDefinition;

  public HardcodedTripleSupplier(FieldDefinition fieldDefinition) {
    this.fieldDefinition = fieldDefinition;
  }

  /**
   * Adds to the per-run triple counter, so the amount shows in the next toString report and then
   * in the totals.
   */
  public void addTriplesUsedForUpload(long amount) {
    triples += amount;
  }

  @Override
  public SpdzTriple getNextTriple() {
    return nextTriple(true);
  }

  /**
   * Passing false skips the counter; Computations does this when drawing triples to build test
   * inputs, while getNextTriple counts every call. Each call returns new objects, so callers never
   * share a triple instance.
   */
  public SpdzTriple nextTriple(boolean count) {
    if (count) {
      this.triples++;
    }
    return new SpdzTriple(
        new SpdzSInt(fieldDefinition.createElement(0L), fieldDefinition.createElement(0L)),
        new SpdzSInt(fieldDefinition.createElement(0L), fieldDefinition.createElement(0L)),
        new SpdzSInt(fieldDefinition.createElement(0L), fieldDefinition.createElement(0L)));
  }

  @Override
  public SpdzSInt[] getNextExpPipe() {
    this.pipes++;
    return new SpdzSInt[] {
      new SpdzSInt(fieldDefinition.createElement(0L), fieldDefinition.createElement(0L))
    };
  }

  @Override
  public SpdzInputMask getNextInputMask(int towardPlayerId) {
    this.masks++;
    return new SpdzInputMask(
        new SpdzSInt(fieldDefinition.createElement(0L), fieldDefinition.createElement(0L)),
        fieldDefinition.createElement(0L));
  }

  @Override
  public SpdzSInt getNextBit() {
    this.bits++;
    return new SpdzSInt(fieldDefinition.createElement(0L), fieldDefinition.createElement(0L));
  }

  @Override
  public FieldDefinition getFieldDefinition() {
    return fieldDefinition;
  }

  @Override
  public FieldElement getSecretSharedKey() {
    // The same constant key is returned on every call and by every instance.
    return fieldDefinition.createElement(BigInteger.valueOf(7));
  }

  @Override
  public SpdzSInt getNextRandomFieldElement() {
    this.elements++;
    return new SpdzSInt(fieldDefinition.createElement(0L), fieldDefinition.createElement(0L));
  }

  /**
   * Reading the report has side effects: it moves each per-run count into its total and zeroes it.
   * For example, after 5 triples the first call reports TRIPLES:5 and adds 5 to the total, and an
   * immediate second call reports TRIPLES:0. Any string concatenation or debugger display that
   * calls it also resets the counts.
   */
  @Override
  public String toString() {
    String formatted =
        "Material usage: {%s:%d,%s:%d,%s:%d,%s:%d,%s:%d}".formatted(
            "MASKS",
            masks,
            "BITS",
            bits,
            "ELEMENTS",
            elements,
            "TRIPLES",
            triples,
            "PIPES",
            pipes);
    this.masksTotal += masks;
    this.triplesTotal += triples;
    this.bitsTotal += bits;
    this.pipesTotal += pipes;
    this.elementsTotal += elements;
    this.masks = 0;
    this.triples = 0;
    this.bits = 0;
    this.pipes = 0;
    this.elements = 0;
    return formatted;
  }

  /**
   * Counts drawn since the last toString are not included until toString runs again.
   */
  public String totalToString() {
    return "Total material usage: {%s:%d,%s:%d,%s:%d,%s:%d,%s:%d}".formatted(
        "MASKS",
        masksTotal,
        "BITS",
        bitsTotal,
        "ELEMENTS",
        elementsTotal,
        "TRIPLES",
        triplesTotal,
        "PIPES",
        pipesTotal);
  }
}
