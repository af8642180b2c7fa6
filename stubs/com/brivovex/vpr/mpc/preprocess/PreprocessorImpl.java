// Small replacement for the maker's platform library, which cannot be downloaded.
package com.brivovex.vpr.mpc.preprocess;

import com.brivovex.vpr.mpc.PartyConfig;

import dk.alexandra.fresco.framework.network.CloseableNetwork;
import dk.alexandra.fresco.framework.util.AesCtrDrbg;
import dk.alexandra.fresco.framework.util.Drbg;
import dk.alexandra.fresco.tools.mascot.MascotResourcePool;
import dk.alexandra.fresco.tools.mascot.MascotResourcePoolImpl;
import dk.alexandra.fresco.tools.mascot.MascotSecurityParameters;
import dk.alexandra.fresco.tools.ot.base.BouncyCastleNaorPinkas;
import dk.alexandra.fresco.tools.ot.base.Ot;
import dk.alexandra.fresco.tools.ot.otextension.RotList;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Runs FRESCO's MASCOT preprocessing against the other party.
 */
public final class PreprocessorImpl {

  private static final int INSTANCE_ID = 1;

  private final PartyConfig config;

  public PreprocessorImpl(PartyConfig config) {
    this.config = config;
  }

  /**
   * Connects to the other party, sets up MASCOT (Naor-Pinkas seed OTs, a fresh MAC key share),
   * applies the function to it and closes the network. Calls on one instance never overlap.
   */
  public synchronized <T> List<T> preprocess(Function<Mascot, List<T>> function) {
    int myId = config.myId();
    int otherId = 3 - myId;
    try (CloseableNetwork network = config.connect()) {
      Drbg drbg = new AesCtrDrbg();
      MascotSecurityParameters parameters = new MascotSecurityParameters();
      RotList seedOts = new RotList(drbg, parameters.getPrgSeedLength());
      Ot ot = new BouncyCastleNaorPinkas(otherId, drbg, network);
      // The lower id sends first, the other receives first.
      if (myId < otherId) {
        seedOts.send(ot);
        seedOts.receive(ot);
      } else {
        seedOts.receive(ot);
        seedOts.send(ot);
      }
      MascotResourcePool pool = new MascotResourcePoolImpl(myId, 2, INSTANCE_ID, drbg,
          Map.of(otherId, seedOts), parameters, config.fieldDefinition());
      return function.apply(new Mascot(pool, network, pool.getLocalSampler().getNext()));
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
