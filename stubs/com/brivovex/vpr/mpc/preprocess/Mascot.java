// Small replacement for the maker's platform library, which cannot be downloaded.
package com.brivovex.vpr.mpc.preprocess;

import dk.alexandra.fresco.framework.Application;
import dk.alexandra.fresco.framework.DRes;
import dk.alexandra.fresco.framework.builder.numeric.DefaultPreprocessedValues;
import dk.alexandra.fresco.framework.builder.numeric.ProtocolBuilderNumeric;
import dk.alexandra.fresco.framework.builder.numeric.field.FieldDefinition;
import dk.alexandra.fresco.framework.builder.numeric.field.FieldElement;
import dk.alexandra.fresco.framework.network.Network;
import dk.alexandra.fresco.framework.sce.SecureComputationEngineImpl;
import dk.alexandra.fresco.framework.sce.evaluator.BatchedProtocolEvaluator;
import dk.alexandra.fresco.framework.sce.evaluator.BatchedStrategy;
import dk.alexandra.fresco.framework.util.AesCtrDrbg;
import dk.alexandra.fresco.framework.value.SInt;
import dk.alexandra.fresco.suite.spdz.SpdzProtocolSuite;
import dk.alexandra.fresco.suite.spdz.SpdzResourcePool;
import dk.alexandra.fresco.suite.spdz.SpdzResourcePoolImpl;
import dk.alexandra.fresco.suite.spdz.datatypes.SpdzInputMask;
import dk.alexandra.fresco.suite.spdz.datatypes.SpdzSInt;
import dk.alexandra.fresco.suite.spdz.datatypes.SpdzTriple;
import dk.alexandra.fresco.suite.spdz.preprocessing.MascotFormatConverter;
import dk.alexandra.fresco.suite.spdz.storage.SpdzDataSupplier;
import dk.alexandra.fresco.suite.spdz.storage.SpdzOpenedValueStoreImpl;
import dk.alexandra.fresco.tools.mascot.MascotResourcePool;
import dk.alexandra.fresco.tools.mascot.field.AuthenticatedElement;
import dk.alexandra.fresco.tools.mascot.field.MultiplicationTriple;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The preprocessed material of one MASCOT session with the other party.
 */
public final class Mascot {

  /**
   * Length asked of FRESCO's getExponentiationPipe, which takes one triple more than that and two
   * random elements per pipe; the online phase needs pipes of at most one element.
   */
  public static final int PIPE_LENGTH = 1;

  private final MascotResourcePool pool;
  private final Network network;
  private final FieldElement macKeyShare;
  private final dk.alexandra.fresco.tools.mascot.Mascot mascot;

  Mascot(MascotResourcePool pool, Network network, FieldElement macKeyShare) {
    this.pool = pool;
    this.network = network;
    this.macKeyShare = macKeyShare;
    this.mascot = new dk.alexandra.fresco.tools.mascot.Mascot(pool, network, macKeyShare);
  }

  public List<MultiplicationTriple> getTriples(int amount) {
    return mascot.getTriples(amount);
  }

  public List<AuthenticatedElement> getRandomBits(int amount) {
    return mascot.getRandomBits(amount);
  }

  public List<AuthenticatedElement> getRandomElements(int amount) {
    return mascot.getRandomElements(amount);
  }

  /**
   * Makes pipes of FRESCO's DefaultPreprocessedValues in a SPDZ engine on MASCOT material; each
   * pipe holds the shares of r^-1, r, ..., r^(PIPE_LENGTH + 1) for a secret random r.
   */
  public List<List<SpdzSInt>> getExpPipes(int amount) {
    Iterator<SpdzTriple> triples = mascot.getTriples(amount * (PIPE_LENGTH + 1)).stream()
        .map(MascotFormatConverter::toSpdzTriple).iterator();
    Iterator<SpdzSInt> elements = mascot.getRandomElements(2 * amount).stream()
        .map(MascotFormatConverter::toSpdzSInt).iterator();
    // Pipes need no bits or input masks.
    SpdzDataSupplier supplier = new SpdzDataSupplier() {
      @Override
      public SpdzTriple getNextTriple() {
        return triples.next();
      }

      @Override
      public SpdzSInt getNextRandomFieldElement() {
        return elements.next();
      }

      @Override
      public SpdzSInt[] getNextExpPipe() {
        throw new UnsupportedOperationException();
      }

      @Override
      public SpdzInputMask getNextInputMask(int towardPlayerId) {
        throw new UnsupportedOperationException();
      }

      @Override
      public SpdzSInt getNextBit() {
        throw new UnsupportedOperationException();
      }

      @Override
      public FieldDefinition getFieldDefinition() {
        return pool.getFieldDefinition();
      }

      @Override
      public FieldElement getSecretSharedKey() {
        return macKeyShare;
      }
    };
    Application<List<List<SpdzSInt>>, ProtocolBuilderNumeric> application = builder -> builder
        .par(par -> {
          List<DRes<List<DRes<SInt>>>> pipes = new ArrayList<>();
          for (int i = 0; i < amount; i++) {
            pipes.add(new DefaultPreprocessedValues(par).getExponentiationPipe(PIPE_LENGTH));
          }
          return () -> pipes;
        }).seq((seq, pipes) -> () -> pipes.stream().map(pipe -> pipe.out().stream()
            .map(element -> (SpdzSInt) element.out()).toList()).toList());
    // The bit length bounds comparisons, which pipes do not make.
    SpdzProtocolSuite suite = new SpdzProtocolSuite(200);
    SecureComputationEngineImpl<SpdzResourcePool, ProtocolBuilderNumeric> engine =
        new SecureComputationEngineImpl<>(suite,
            new BatchedProtocolEvaluator<>(new BatchedStrategy<>(), suite));
    try {
      return engine.runApplication(application, new SpdzResourcePoolImpl(pool.getMyId(), 2,
          new SpdzOpenedValueStoreImpl(), supplier, AesCtrDrbg::new), network);
    } finally {
      engine.close();
    }
  }
}
