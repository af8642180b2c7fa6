/*
 * Runs preprocessing for two local parties and logs the marker NetworkBytesLogger uses to group
 * their traffic. main builds a PreprocessorImpl for party 1 and one for party 2 from
 * ComputationSimulator.getConfig, then picks the material kinds from the arguments. For each kind,
 * both parties start on their own threads with the same Mascot method and amount. The three
 * constants are seconds per thousand units of material, and NetworkBytesLogger reads them.
 */
package com.brivovex.confidentialcomputing.simulator;

import com.brivovex.tools.coverage.ExceptionConverter;
import com.brivovex.vpr.mpc.preprocess.Mascot;
import com.brivovex.vpr.mpc.preprocess.PreprocessorImpl;

import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class TriplesSimulator {

  private static final Logger logger = LoggerFactory.getLogger(TriplesSimulator.class);
  //in seconds
  public static final double THOUSAND_TRIPLES_SECONDS = 312.4483051511776;
  public static final double THOUSAND_BITS_SECONDS = 326.70502795223035;
  public static final double THOUSAND_ELEMENTS_SECONDS = 168.9949965040131;

  public static void main(String[] args) {
    PreprocessorImpl preprocessor =
        new PreprocessorImpl(ComputationSimulator.getConfig(1, Computations.fieldDefinition,
            "localhost", "localhost"));
    PreprocessorImpl preprocessorOther =
        new PreprocessorImpl(ComputationSimulator.getConfig(2, Computations.fieldDefinition,
            "localhost", "localhost"));

    String preprocess;
    int amount;
    // Exactly two arguments give the mode and the amount; any other count runs "all" with 1000. A
    // non-numeric amount makes Integer.parseInt throw NumberFormatException.
    if (args.length == 2) {
      preprocess = args[0].toLowerCase(Locale.ENGLISH);
      amount = Integer.parseInt(args[1]);
    } else {
      preprocess = "all";
      amount = 1000;
    }
    System.out.printf("Running preprocessing for %s with %d of material to create%n", preprocess,
        amount);

    switch (preprocess) {
      case "triples":
        runPreprocessing("Triples", preprocessor, preprocessorOther, Mascot::getTriples, amount);
        break;
      case "bits":
        runPreprocessing("Random bits", preprocessor, preprocessorOther, Mascot::getRandomBits,
            amount);
        break;
      case "elements":
        runPreprocessing("Random elements", preprocessor, preprocessorOther,
            Mascot::getRandomElements, amount);
        break;
      case "pipes":
        System.out.println("IS DefaultPreprocessedValues SAFE / useful?");
        runPreprocessing("Exp pipes", preprocessor, preprocessorOther, Mascot::getExpPipes,
            amount);
        break;
      // Any unmatched mode, "all" included, runs triples, bits and elements one after another.
      default:
        runPreprocessing("Triples", preprocessor, preprocessorOther, Mascot::getTriples,
            amount);
        runPreprocessing("Random bits", preprocessor, preprocessorOther, Mascot::getRandomBits,
            amount);
        runPreprocessing("Random elements", preprocessor, preprocessorOther,
            Mascot::getRandomElements, amount);
        break;
    }
  }

  private static <T> void runPreprocessing(String name, PreprocessorImpl thisProcessor,
      PreprocessorImpl otherProcessor, MascotFunction<T> function, int amount) {
    System.out.printf("Generating preprocessed material %s with batch size %d%n", name, amount);

    // Emitted at TRACE in the form NetworkBytesLogger splits on, so the label becomes the name,
    // e.g. "Triples" or "Random bits", before either thread logs traffic.
    logger.trace("Running application com.brivovex.vpr.mpc.online.app.{}@", name);
    new Thread(() -> thisProcessor.preprocess(mascot -> function.getPreprocessed(mascot, amount)))
        .start();
    Thread thread = new Thread(() -> otherProcessor
        .preprocess(mascot -> function.getPreprocessed(mascot, amount)));
    thread.start();
    // Returns once the party-two thread has finished, so the next runPreprocessing call in main
    // starts after it.
    ExceptionConverter.run(thread::join);
  }

  @FunctionalInterface
  interface MascotFunction<T> {

    List<T> getPreprocessed(Mascot mascot, Integer amount);
  }


}
