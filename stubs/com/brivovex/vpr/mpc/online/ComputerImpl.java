// Small replacement for the maker's platform library, which cannot be downloaded: a SPDZ online
// engine of FRESCO that runs one application at a time against the other party.
package com.brivovex.vpr.mpc.online;

import com.brivovex.vpr.mpc.PartyConfig;
import com.brivovex.vpr.mpc.online.app.Application;

import dk.alexandra.fresco.framework.NativeProtocol;
import dk.alexandra.fresco.framework.builder.numeric.ProtocolBuilderNumeric;
import dk.alexandra.fresco.framework.network.CloseableNetwork;
import dk.alexandra.fresco.framework.sce.SecureComputationEngineImpl;
import dk.alexandra.fresco.framework.sce.evaluator.BatchedProtocolEvaluator;
import dk.alexandra.fresco.framework.sce.evaluator.BatchedStrategy;
import dk.alexandra.fresco.framework.util.AesCtrDrbg;
import dk.alexandra.fresco.suite.spdz.SpdzProtocolSuite;
import dk.alexandra.fresco.suite.spdz.SpdzResourcePool;
import dk.alexandra.fresco.suite.spdz.SpdzResourcePoolImpl;
import dk.alexandra.fresco.suite.spdz.storage.SpdzDataSupplier;
import dk.alexandra.fresco.suite.spdz.storage.SpdzOpenedValueStoreImpl;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs applications in SPDZ on the material of the given supplier. Each compute connects to the
 * other party and closes the network after it.
 */
public final class ComputerImpl {

  private static final Logger logger = LoggerFactory.getLogger(ComputerImpl.class);
  /**
   * Leaves room for FRESCO's 40-bit statistical security below the 256-bit modulus.
   */
  private static final int MAX_BIT_LENGTH = 200;
  private static final Duration TIMEOUT = Duration.ofHours(1);

  private final PartyConfig config;
  private final SpdzDataSupplier supplier;
  private final SecureComputationEngineImpl<SpdzResourcePool, ProtocolBuilderNumeric> engine;

  public ComputerImpl(PartyConfig config, SpdzDataSupplier supplier) {
    this.config = config;
    this.supplier = supplier;
    SpdzProtocolSuite suite = new SpdzProtocolSuite(MAX_BIT_LENGTH);
    BatchedStrategy<SpdzResourcePool> strategy = new BatchedStrategy<>();
    this.engine = new SecureComputationEngineImpl<>(suite, new BatchedProtocolEvaluator<>(
        (protocols, pool, network) -> {
          for (NativeProtocol<?, SpdzResourcePool> protocol : protocols) {
            logger.trace(protocol.getClass().getName());
          }
          strategy.processBatch(protocols, pool, network);
        }, suite));
  }

  public <T> T compute(Application<T> application) {
    logger.trace("Running application {}", application);
    try (CloseableNetwork network = config.connect()) {
      SpdzResourcePool pool = new SpdzResourcePoolImpl(config.myId(), 2,
          new SpdzOpenedValueStoreImpl(), supplier, AesCtrDrbg::new);
      return engine.runApplication(application, pool, network, TIMEOUT);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
