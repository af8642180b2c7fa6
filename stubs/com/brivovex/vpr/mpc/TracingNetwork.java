// Small replacement for the maker's platform library, which cannot be downloaded.
package com.brivovex.vpr.mpc;

import dk.alexandra.fresco.framework.network.CloseableNetwork;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs every send and receive between the two parties at TRACE in the form NetworkBytesLogger
 * reads. A party's messages to itself are not traced.
 */
final class TracingNetwork implements CloseableNetwork {

  private static final Logger logger = LoggerFactory.getLogger(TracingNetwork.class);
  private final int myId;
  private final CloseableNetwork network;

  TracingNetwork(int myId, CloseableNetwork network) {
    this.myId = myId;
    this.network = network;
  }

  @Override
  public void send(int partyId, byte[] data) {
    if (partyId != myId) {
      logger.trace("Party{} Send {} bytes to {} at time {}", myId, data.length, partyId,
          System.nanoTime());
    }
    network.send(partyId, data);
  }

  @Override
  public byte[] receive(int partyId) {
    byte[] data = network.receive(partyId);
    if (partyId != myId) {
      logger.trace("Party{} Receive {} bytes from {} at time {}", myId, data.length, partyId,
          System.nanoTime());
    }
    return data;
  }

  @Override
  public int getNoOfParties() {
    return network.getNoOfParties();
  }

  @Override
  public void close() throws IOException {
    network.close();
  }
}
