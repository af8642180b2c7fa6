/*
 * Collects network traffic and material-usage figures from log events and, through the
 * ShutdownHook, turns them into estimated running times. A TRACE line containing "Running
 * application" starts a new label, and later Send and Receive lines are filed under that label for
 * each party. A "Total material usage:" line sets three counters. printInformation replays each
 * label's two event lists in step: each send is queued, and the other party's receives consume
 * those bytes, which advances per-party clocks using a TCP throughput model. It then prices the
 * used material with the per-thousand constants of TriplesSimulator.
 */
package com.brivovex.confidentialcomputing.simulator;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;

import com.brivovex.tools.thread.ShutdownHook;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class NetworkBytesLogger extends AppenderBase<ILoggingEvent> {

  private static final Logger logger = LoggerFactory.getLogger(NetworkBytesLogger.class);

  /**
   * Finished event lists, keyed by application label. An entry is added only when the next label
   * starts or in printInformation, so the label being logged lives in the two lists below.
   */
  Map<String, List<NetworkInformation>> computationNetworkPartyOne = new HashMap<>();
  Map<String, List<NetworkInformation>> computationNetworkPartyTwo = new HashMap<>();
  List<NetworkInformation> networkInformationPartyOne = new ArrayList<>();
  List<NetworkInformation> networkInformationPartyTwo = new ArrayList<>();
  String currentApplication = null;

  long bitsUsed = 0L;
  long elementsUsed = 0L;
  long triplesUsed = 0L;

  /**
   * Counts how often each distinct full message text containing "gates" was seen.
   */
  Map<String, Integer> protocols = new HashMap<>();

  /**
   * In bits per second, the same unit as the throughput it caps in printInformation.
   */
  private static final long bandwidth = (long) (1.8 * 1000 * 1000 * 1000);
  private static final double roundTrip = 0.042;
  private static final double maxSegmentSize = 1460; //in bytes
  private static final double headerSize = 40;
  private static final double packetLoss = 0.0012;
  private static boolean withPacketLoss = true;
  private static final double windowSize = 131072; //2^17 in bytes

  @Override
  public void start() {
    // The hook reads the fields that append fills, so printInformation reports whatever was
    // collected up to the moment it runs.
    new ShutdownHook().register(this::printInformation);
    super.start();
  }

  @Override
  protected void append(ILoggingEvent event) {

    String message = event.getFormattedMessage();
    if (message.contains("gates")) {
      protocols.put(message, protocols.getOrDefault(message, 0) + 1);
    }
    // Only INFO messages are echoed to standard output; the gate count above and the parsing below
    // apply at every level.
    if (event.getLevel() == Level.INFO) {
      System.out.println(message);
    }

    // Parsed at any level, before the TRACE filter below. Fields 1 to 3 are bits, elements and
    // triples, in that order. Each value is the text after the colon in its comma-separated
    // field.
    if (message.contains("Total material usage:")) {
      String[] preprocessed = message.split(",", -1);

      bitsUsed = Long.parseLong(preprocessed[1].split(":", -1)[1]);
      elementsUsed = Long.parseLong(preprocessed[2].split(":", -1)[1]);
      triplesUsed = Long.parseLong(preprocessed[3].split(":", -1)[1]);
    }

    // Application markers and traffic lines are only taken from TRACE events.
    if (event.getLevel() != Level.TRACE) {
      return;
    }

    // Saves the previous label's lists before fresh ones are swapped in, so events after this line
    // go to the new label.
    if (message.contains("Running application")) {
      if (currentApplication != null) {
        computationNetworkPartyOne.put(currentApplication, networkInformationPartyOne);
        computationNetworkPartyTwo.put(currentApplication, networkInformationPartyTwo);
      }

      networkInformationPartyOne = new ArrayList<>();
      networkInformationPartyTwo = new ArrayList<>();
      String application = message.split("com.brivovex.vpr.mpc.online.app.")[1].split("@")[0];
      // The suffix counts stored labels containing the name, which keeps repeats apart: the first
      // "Foo" becomes "Foo0", and once that is stored the next run becomes "Foo1".
      currentApplication =
          application + computationNetworkPartyOne.keySet().stream().filter(k -> k.contains(application)).count();

    }

    if (message.contains("Receive")) {
      // The byte count is the text between "Receive " and " bytes", and the time is everything
      // after "at time ".
      long bytes = Long.parseLong(message.split("Receive ")[1].split(" bytes")[0]);
      long time = Long.parseLong(message.split("at time ")[1]);

      // The sixth character of the message picks the party: '1' files the event under party one,
      // and anything else under party two.
      if (message.charAt(5) == '1') {
        networkInformationPartyOne
            .add(new NetworkInformation(NetworkType.RECEIVE, (double) bytes, time));
      } else {
        networkInformationPartyTwo
            .add(new NetworkInformation(NetworkType.RECEIVE, (double) bytes, time));
      }
    }

    if (message.contains("Send")) {
      long bytes = Long.parseLong(message.split("Send ")[1].split(" bytes")[0]);
      long time = Long.parseLong(message.split("at time ")[1]);

      if (message.charAt(5) == '1') {
        networkInformationPartyOne
            .add(new NetworkInformation(NetworkType.SEND, (double) bytes, time));
      } else {
        networkInformationPartyTwo
            .add(new NetworkInformation(NetworkType.SEND, (double) bytes, time));
      }
    }
  }

  void printInformation() {
    protocols.forEach((k, v) -> System.out.printf("Protocol %s ran %d times%n", k, v));

    // Only party one's clock is added per label.
    double totalRunningTime = 0;

    //TCP - Throughput ≤  Receiver Advertised Window (in bits) / RTT (in seconds)
    double throughputLossLess = (windowSize * 8) / roundTrip;
    //Throughput limited by packet loss: MSS (in bits) / RTT * sqrt(3 / 2 / loss)
    double throughputLossy = (((maxSegmentSize * 8) / roundTrip)
        * (Math.sqrt(1.5 / packetLoss)));

    // With these constants the lossy bound is 1460*8/0.042*sqrt(1250) ≈ 9.83e6 bit/s and the
    // window bound is 131072*8/0.042 ≈ 2.50e7 bit/s. withPacketLoss is true, so the first is used,
    // and both are below bandwidth.
    double throughput;
    if (withPacketLoss) {
      throughput = throughputLossy;
    } else {
      throughput = throughputLossLess;
    }
    if (throughput > bandwidth) {
      logger.info("The bandwidth caps the throughput. Bandwidth {}, throughput {}",
          bandwidth, throughput);
      throughput = bandwidth;
    }

    // Stores the last label's lists, which no later "Running application" line would save.
    computationNetworkPartyOne.put(currentApplication, networkInformationPartyOne);
    computationNetworkPartyTwo.put(currentApplication, networkInformationPartyTwo);

    for (Map.Entry<String, List<NetworkInformation>> entry : computationNetworkPartyOne.entrySet()) {
      logger.info("Application {}", entry.getKey());

      // Pending sends per sender, with index 0 for party one and index 1 for party two. Each entry
      // keeps the sender's clock at the moment of sending.
      List<List<Unaccounted>> unAcc = new ArrayList<>(List.of(new ArrayList<>(), new ArrayList<>()));

      // Simulated clocks of party one and party two, held in a list so that accountForSent can
      // move them forward.
      List<Double> time = new ArrayList<>(List.of(0d, 0d));
      String application = entry.getKey();

      List<NetworkInformation> valuesPartyOne = entry.getValue();
      List<NetworkInformation> valuesPartyTwo = computationNetworkPartyTwo.get(entry.getKey());

      int j = 0;
      // i and j advance together, except where the inner loops skip ahead over further receive
      // events. The pass ends when either list runs out.
      for (int i = 0; i < valuesPartyOne.size() && j < valuesPartyTwo.size(); i++, j++) {
        NetworkInformation networkInformationOne = valuesPartyOne.get(i);
        NetworkInformation networkInformationTwo = valuesPartyTwo.get(j);

        // A send is stamped with the sender's current clock, which is the earliest time its bytes
        // can arrive.
        if (networkInformationOne.type.equals(NetworkType.SEND)) {
          addUnaccounted(unAcc, networkInformationOne.bytes, 0, time.get(0));
        }
        if (networkInformationTwo.type.equals(NetworkType.SEND)) {
          addUnaccounted(unAcc, networkInformationTwo.bytes, 1, time.get(1));
        }

        // Party one reads from party two's queue. If the head entry holds fewer bytes, the next
        // party-one event is taken, and its byte count is matched against the following queue
        // entry. This stops at party one's last event or when the queue is empty.
        if (networkInformationOne.type.equals(NetworkType.RECEIVE)) {
          boolean unfulfilled = true;
          while (unfulfilled) {
            unfulfilled = accountForSent(unAcc, 0, 1, networkInformationOne.bytes, throughput,
                time) && i + 1 < valuesPartyOne.size();
            if (unfulfilled) {
              i++;
              networkInformationOne = valuesPartyOne.get(i);
            }
          }
        }
        if (networkInformationTwo.type.equals(NetworkType.RECEIVE)) {
          boolean unfulfilled = true;
          while (unfulfilled) {
            unfulfilled = accountForSent(unAcc, 1, 0, networkInformationTwo.bytes, throughput,
                time) && j + 1 < valuesPartyTwo.size();
            if (unfulfilled) {
              j++;
              networkInformationTwo = valuesPartyTwo.get(j);
            }
          }
        }
      }

      logger.info("{} took {} seconds", application, time.get(0));
      logger.info("{} took {} seconds", application, time.get(1));
      totalRunningTime += time.get(0);
    }
    logger.info("");
    logger.info("Total running time {} seconds", totalRunningTime);
    logger.info("");
    // Each count is scaled per thousand, e.g. 2000 bits take 2 * 326.705 ≈ 653.4 s.
    logger.info("Bit triples running time {} seconds", (bitsUsed / 1000.0) * TriplesSimulator.THOUSAND_BITS_SECONDS);
    logger.info("Element triples running time {} seconds", (elementsUsed / 1000.0) * TriplesSimulator.THOUSAND_ELEMENTS_SECONDS);
    logger.info("Triples running time {} seconds", (triplesUsed / 1000.0) * TriplesSimulator.THOUSAND_TRIPLES_SECONDS);
    logger.info("Total running time {} seconds for creating all used preprocessed material",
        ((bitsUsed / 1000.0) * TriplesSimulator.THOUSAND_BITS_SECONDS)
            + ((elementsUsed / 1000.0) * TriplesSimulator.THOUSAND_ELEMENTS_SECONDS)
            + ((triplesUsed / 1000.0) * TriplesSimulator.THOUSAND_TRIPLES_SECONDS));
  }

  /**
   * Bytes of one send that the other party has not yet read, together with the sender's clock at
   * sending.
   */
  record Unaccounted(double bytes, double time) {

  }

  /**
   * Takes up to remaining bytes from the head of sender queue index. It moves receiver clock
   * timeIndex to at least that entry's send time plus the transfer time. An empty queue leaves the
   * clock as is. Returns true when the head entry held fewer bytes than remaining.
   */
  private static boolean accountForSent(List<List<Unaccounted>> unAcc, int timeIndex, int index,
      double remaining, double throughput, List<Double> time) {
    List<Unaccounted> unaccounteds = unAcc.get(index);
    if (unaccounteds.isEmpty()) {
      return false;
    }
    Unaccounted unaccounted = unaccounteds.get(0);
    double available = unaccounted.bytes;
    // Because sent is capped by remaining, one send can serve several receives, and one receive
    // can draw from several sends over successive calls.
    double sent = Math.min(remaining, available);
    remaining -= sent;
    double duration = transferTime(sent, throughput);
    // E.g. receiver at 1.0 s, a send at 0.9 s and a transfer of 0.2 s give 1.1 s.
    time.set(timeIndex, Math.max(time.get(timeIndex), duration + unaccounted.time));
    // Keeps a partly read entry at the head so the next receive continues from it. For example, a
    // 5000-byte head with 3000 remaining leaves 2000 and returns false.
    unaccounteds.set(0, new Unaccounted(available - sent, unaccounted.time));
    if (unaccounteds.get(0).bytes == 0) {
      unaccounteds.remove(0);
    }
    return remaining > 0;
  }

  record NetworkInformation(NetworkType type, Double bytes, long time) {

  }

  enum NetworkType {
    SEND,
    RECEIVE
  }

  /**
   * Adds headerSize for each started segment. For 3000 bytes that is ceil(3000/1460) = 3 segments,
   * so 3120 bytes or 24960 bits, divided by throughput to give seconds.
   */
  private static double transferTime(double bytes, double throughput) {
    double totalBytesSent = Math.ceil(bytes / maxSegmentSize) * headerSize + bytes;
    return (8 * totalBytesSent) / throughput;
  }

  private static void addUnaccounted(List<List<Unaccounted>> unAcc, double bytes, int party,
      double time) {
    // Appends at the tail so that receives consume sends in the order they were made.
    unAcc.get(party).add(new Unaccounted(bytes, time));
  }
}
