// Small replacement for the maker's platform library, which cannot be downloaded: the two-party
// configuration that ComputerImpl and PreprocessorImpl take.
package com.brivovex.vpr.mpc;

import dk.alexandra.fresco.framework.Party;
import dk.alexandra.fresco.framework.builder.numeric.field.FieldDefinition;
import dk.alexandra.fresco.framework.configuration.NetworkConfigurationImpl;
import dk.alexandra.fresco.framework.network.CloseableNetwork;
import dk.alexandra.fresco.framework.network.socket.SocketNetwork;

import java.util.Map;

/**
 * This party's id (1 or 2), both parties' addresses and the field all shares live in.
 */
public record PartyConfig(int myId, Party partyOne, Party partyTwo,
    FieldDefinition fieldDefinition) {

  /**
   * Connects to the other party; every message between the two is traced.
   */
  public CloseableNetwork connect() {
    return new TracingNetwork(myId, new SocketNetwork(
        new NetworkConfigurationImpl(myId, Map.of(1, partyOne, 2, partyTwo))));
  }
}
