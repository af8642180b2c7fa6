/*
 * Runs the simulators end to end and checks what their parties print, by capturing standard output
 * with linesOf, which NetworkBytesLoggerTest reuses. The first test runs both parties in one JVM
 * through ComputationSimulator.main. The second starts two threads on DockerSimulator.main with
 * both party hosts set to localhost through system properties. It expects each party to report the
 * unknown function once, and both parties to print the same total material usage.
 */
package com.brivovex.confidentialcomputing.simulator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.brivovex.tools.coverage.ExceptionConverter;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import org.junit.jupiter.api.Test;

class ComputationSimulatorTest {

  /**
   * Runs the program and gives the lines it printed that start with prefix.
   */
  static List<String> linesOf(Runnable program, String prefix) {
    PrintStream original = System.out;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    System.setOut(new PrintStream(out, true));
    try {
      // The finally block puts the real stream back even when the program throws, so later tests
      // still print to the console.
      program.run();
    } finally {
      System.setOut(original);
    }
    return out.toString().lines().filter(line -> line.startsWith(prefix)).toList();
  }

  @Test
  void bothPartiesRunAllFunctionsWithTheSameMaterial() {
    // ComputationSimulator.main reads 3 as the row count and 2 as the column count, and every
    // later argument as a function to run.
    List<String> totals = linesOf(() -> ComputationSimulator.main(new String[] {"3", "2", "sum",
        "min", "max", "mean", "chi", "histogram", "ttest", "variance", "count", "prevalence"}),
        "Total material usage:");
    // There is one total line per party, and both parties run the same computation, so the two
    // lines must be equal.
    assertEquals(2, totals.size());
    assertEquals(totals.get(0), totals.get(1));
    // This check fails if the run consumed no preprocessing material at all.
    assertNotEquals("Total material usage: {MASKS:0,BITS:0,ELEMENTS:0,TRIPLES:0,PIPES:0}",
        totals.get(0));
  }

  @Test
  void dockerPartiesOnLocalhostSkipUnknownFunctions() {
    System.setProperty("simulator.partyOne", "localhost");
    System.setProperty("simulator.partyTwo", "localhost");
    List<String> lines = linesOf(() -> {
      List<Thread> parties = List.of("1", "2").stream().map(party -> new Thread(() ->
          DockerSimulator.main(new String[] {party, "3", "1", "sum", "min", "count", "median"})))
          .toList();
      parties.forEach(Thread::start);
      // Thread.join throws a checked InterruptedException, so ExceptionConverter rethrows it
      // unchecked.
      parties.forEach(party -> ExceptionConverter.run(party::join));
    }, "");
    // Clearing the properties keeps them from reaching other tests in the same JVM.
    System.clearProperty("simulator.partyOne");
    System.clearProperty("simulator.partyTwo");
    assertEquals(2, lines.stream().filter("Unknown functions median"::equals).count());
    List<String> totals = lines.stream().filter(l -> l.startsWith("Total material usage")).toList();
    assertEquals(2, totals.size());
    assertEquals(totals.get(0), totals.get(1));
  }
}
