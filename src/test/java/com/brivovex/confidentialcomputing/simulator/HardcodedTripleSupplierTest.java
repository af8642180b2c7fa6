/*
 * Checks that toString reports the usage since its last call and then resets it, while
 * totalToString keeps only the usage that toString has flushed.
 */
package com.brivovex.confidentialcomputing.simulator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class HardcodedTripleSupplierTest {

  @Test
  void toStringFlushesCountsIntoTotals() {
    HardcodedTripleSupplier supplier = new HardcodedTripleSupplier(Computations.fieldDefinition);
    supplier.getNextTriple();
    supplier.nextTriple(false);
    supplier.addTriplesUsedForUpload(3);
    supplier.getNextBit();
    supplier.getNextInputMask(1);
    assertEquals("Material usage: {MASKS:1,BITS:1,ELEMENTS:0,TRIPLES:4,PIPES:0}",
        supplier.toString());
    // The second call shows zeros because the first call moved its counts into the totals.
    assertEquals("Material usage: {MASKS:0,BITS:0,ELEMENTS:0,TRIPLES:0,PIPES:0}",
        supplier.toString());
    supplier.getNextExpPipe();
    supplier.getNextRandomFieldElement();
    // The pipe and the random element fetched after the last toString are not yet flushed, so the
    // totals still match the first report.
    assertEquals("Total material usage: {MASKS:1,BITS:1,ELEMENTS:0,TRIPLES:4,PIPES:0}",
        supplier.totalToString());
  }
}
