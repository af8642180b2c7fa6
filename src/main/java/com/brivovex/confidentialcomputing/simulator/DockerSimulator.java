/*
 * Starts one party of a two-party run. It takes the party number, row count and column count from
 * the first three arguments and both party addresses from system properties, builds a computer,
 * and hands control to ComputationSimulator.compute.
 */
package com.brivovex.confidentialcomputing.simulator;

import com.brivovex.vpr.mpc.online.ComputerImpl;

/*
This is currently a developer testing class, that is run from docker.
 */
public final class DockerSimulator {

  public static void main(String[] args) {

    final HardcodedTripleSupplier supplier =
        new HardcodedTripleSupplier(Computations.fieldDefinition);

    int party = Integer.parseInt(args[0]);
    String partyOne = System.getProperty("simulator.partyOne", "203.0.113.1");
    String partyTwo = System.getProperty("simulator.partyTwo", "203.0.113.2");
    System.out.printf("Party 1 is %s%n", partyOne);
    System.out.printf("Party 2 is %s%n", partyTwo);

    ComputerImpl computer =
        new ComputerImpl(
            ComputationSimulator.getConfig(party, Computations.fieldDefinition, partyOne, partyTwo),
            supplier);

    int size = Integer.parseInt(args[1]);
    int columns = Integer.parseInt(args[2]);
    // The same supplier fills both supplier parameters, so all usage lands in one set of counters.
    // Arguments from index 3 onward are left for compute to read.
    ComputationSimulator.compute(args, 3, size * columns, computer, supplier, supplier, size);
  }
}
