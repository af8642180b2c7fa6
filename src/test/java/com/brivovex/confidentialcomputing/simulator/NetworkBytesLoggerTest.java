/*
 * Feeds NetworkBytesLogger hand-made log events in the format TracingNetwork writes and checks the
 * report that printInformation prints. Events that start with "Running application" separate the
 * applications. A protocol class name logged at TRACE is counted. The INFO total line gives the
 * material counts that are turned into preprocessing times with TriplesSimulator's time per
 * thousand.
 */
package com.brivovex.confidentialcomputing.simulator;

import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.LoggingEvent;

import org.junit.jupiter.api.Test;

class NetworkBytesLoggerTest {

  private final NetworkBytesLogger appender = new NetworkBytesLogger();

  private void log(Level level, String message) {
    LoggingEvent event = new LoggingEvent();
    event.setLevel(level);
    event.setMessage(message);
    appender.append(event);
  }

  private void trace(int party, String kind, int bytes) {
    // 3 - party gives the peer, so party 1 talks to 2 and party 2 talks to 1. Every event carries
    // the same time stamp, 5.
    log(Level.TRACE, "Party%d %s %d bytes %s %d at time 5".formatted(party, kind, bytes,
        kind.equals("Send") ? "to" : "from", 3 - party));
  }

  @Test
  void replaysBothPartiesAndEstimatesPreprocessing() {
    log(Level.TRACE, "Running application com.brivovex.vpr.mpc.online.app.ApplicationSum@1");
    trace(1, "Send", 500);
    trace(2, "Send", 1000);
    trace(1, "Receive", 3000); // spans party two's sends of 1000 and 2000 bytes
    trace(2, "Send", 2000);
    trace(1, "Receive", 2000);
    trace(2, "Receive", 500);
    trace(1, "Send", 10);
    log(Level.TRACE, "Running application com.brivovex.vpr.mpc.online.app.ApplicationSum@2");
    trace(1, "Send", 1460);
    trace(2, "Receive", 1460);
    log(Level.TRACE, "Running application com.brivovex.vpr.mpc.online.app.ApplicationMean@3");
    trace(1, "Send", 100);
    trace(2, "Receive", 150); // more than was sent, at party two's last event
    log(Level.TRACE, "Running application com.brivovex.vpr.mpc.online.app.ApplicationMax@4");
    trace(1, "Send", 100);
    trace(2, "Receive", 150); // the rest is read before party one's next send is queued
    trace(2, "Receive", 60);
    trace(1, "Send", 60);
    // This protocol name is logged once, hence "ran 1 times" in the report.
    log(Level.TRACE, "dk.alexandra.fresco.suite.spdz.gates.SpdzMultProtocol");
    log(Level.INFO, "Total material usage: {MASKS:0,BITS:2000,ELEMENTS:1000,TRIPLES:3000,PIPES:0}");

    // Bits per second of the lossy model; a transfer adds 40 header bytes per 1460-byte segment.
    double throughput = 1460 * 8 / 0.042 * Math.sqrt(1.5 / 0.0012);
    // 2000 bytes start two 1460-byte segments, and each adds 40 header bytes, so 2080 bytes, or
    // 16640 bits, are divided by the throughput.
    double twoThousand = 8 * 2080 / throughput;
    String text =
        String.join("\n", ComputationSimulatorTest.linesOf(appender::printInformation, ""));
    // Each expected time is 8 times the bytes plus 40 per started segment, divided by the
    // throughput: 500 gives 540, 1460 gives 1500 and 100 gives 140. The material times scale the
    // per-thousand constants: 2000 bits gives 2 times, 1000 elements gives 1 time and 3000 triples
    // gives 3 times.
    for (String line : new String[] {
        "Protocol dk.alexandra.fresco.suite.spdz.gates.SpdzMultProtocol ran 1 times",
        "ApplicationSum0 took " + twoThousand + " seconds",
        "ApplicationSum0 took " + 8 * 540 / throughput + " seconds", // sent at 0 s
        "ApplicationSum1 took 0.0 seconds",
        "ApplicationSum1 took " + 8 * 1500 / throughput + " seconds",
        "ApplicationMean0 took " + 8 * 140 / throughput + " seconds",
        "ApplicationMax0 took " + 8 * 140 / throughput + " seconds",
        "Total running time " + twoThousand + " seconds",
        "Bit triples running time " + 2 * TriplesSimulator.THOUSAND_BITS_SECONDS + " seconds",
        "Element triples running time " + TriplesSimulator.THOUSAND_ELEMENTS_SECONDS + " seconds",
        "Triples running time " + 3 * TriplesSimulator.THOUSAND_TRIPLES_SECONDS + " seconds"}) {
      // The message includes the whole report, so a failure shows what was printed.
      assertTrue(text.contains(line), line + " in\n" + text);
    }
  }
}
