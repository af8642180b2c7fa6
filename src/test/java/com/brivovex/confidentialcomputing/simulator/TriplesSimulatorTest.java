/*
 * Runs TriplesSimulator for random bits with argument 2. It then inspects the appender named
 * NETWORK on the root logger to check that the appender saw a Random bits application and traffic
 * from both parties.
 */
package com.brivovex.confidentialcomputing.simulator;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.qos.logback.classic.Logger;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

class TriplesSimulatorTest {

  @Test
  void randomBitsTrafficOfBothPartiesReachesTheAppender() {
    TriplesSimulator.main(new String[] {"bits", "2"});
    // The cast to logback's Logger is needed because the slf4j interface has no getAppender. It
    // needs logback as the binding and an appender configured under the name NETWORK.
    NetworkBytesLogger appender = (NetworkBytesLogger) ((Logger) LoggerFactory.getLogger(
        org.slf4j.Logger.ROOT_LOGGER_NAME)).getAppender("NETWORK");
    // These fields are read directly, so they must stay visible to this package.
    assertTrue(appender.currentApplication.startsWith("Random bits"));
    assertFalse(appender.networkInformationPartyOne.isEmpty());
    assertFalse(appender.networkInformationPartyTwo.isEmpty());
  }
}
