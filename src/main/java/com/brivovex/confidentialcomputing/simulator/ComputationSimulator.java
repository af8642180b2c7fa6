package com.brivovex.confidentialcomputing.simulator;

import com.brivovex.tools.coverage.ExceptionConverter;
import com.brivovex.vpr.mpc.PartyConfig;
import com.brivovex.vpr.mpc.online.ComputerImpl;

import dk.alexandra.fresco.framework.Party;
import dk.alexandra.fresco.framework.builder.numeric.field.FieldDefinition;
import dk.alexandra.fresco.suite.spdz.datatypes.SpdzSInt;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs both parties of the online phase in one JVM, so that NetworkBytesLogger sees the traffic
 * of both.
 */
public final class ComputationSimulator {

  private static final Logger logger = LoggerFactory.getLogger(ComputationSimulator.class);
  /**
   * Party 1 listens on this port and party 2 on the next, so both can share one host.
   */
  private static final int PORT = 9101;
  /**
   * Read by the filter step and by prevalence.
   */
  private static final String FILTER = "value=1";

  /**
   * Expects row count and column count as args 0 and 1; every further argument is a function.
   */
  public static void main(String[] args) {
    int size = Integer.parseInt(args[0]);
    int columns = Integer.parseInt(args[1]);
    Thread partyOne = startParty(1, args, size, columns);
    Thread partyTwo = startParty(2, args, size, columns);
    ExceptionConverter.run(partyOne::join);
    ExceptionConverter.run(partyTwo::join);
  }

  private static Thread startParty(int party, String[] args, int size, int columns) {
    Thread thread = new Thread(() -> {
      HardcodedTripleSupplier supplier = new HardcodedTripleSupplier(Computations.fieldDefinition);
      ComputerImpl computer = new ComputerImpl(
          getConfig(party, Computations.fieldDefinition, "localhost", "localhost"), supplier);
      compute(args, 2, size * columns, computer, supplier, supplier, size);
    });
    thread.start();
    return thread;
  }

  public static PartyConfig getConfig(int party, FieldDefinition fieldDefinition,
      String partyOne, String partyTwo) {
    return new PartyConfig(party, new Party(1, partyOne, PORT), new Party(2, partyTwo, PORT + 1),
        fieldDefinition);
  }

  /**
   * Merges two datasets of mergeSize rows, filters a dataset of size rows, then runs each function
   * named in args from index first on. Last it logs the supplier's total usage, which
   * NetworkBytesLogger reads for its preprocessing estimate.
   */
  public static void compute(String[] args, int first, int mergeSize, ComputerImpl computer,
      HardcodedTripleSupplier firstSupplier, HardcodedTripleSupplier secondSupplier, int size) {
    Computations.mergeDatasets(mergeSize, computer, firstSupplier, secondSupplier);
    List<SpdzSInt> filterBits = Computations.filterDataset(size, computer, firstSupplier, FILTER);
    for (int i = first; i < args.length; i++) {
      Computations.runFunction(args[i], size, filterBits, computer, firstSupplier, FILTER);
    }
    logger.info(firstSupplier.totalToString());
  }
}
