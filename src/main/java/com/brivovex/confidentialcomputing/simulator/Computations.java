/*
 * Runs simulated secure computations over generated secret-shared data. runFunction picks a helper
 * by name. The helper builds fake observations whose values come from the triple supplier, pairs
 * each observation with a filter bit, wraps both in one application input and hands it to the
 * computer. Input shares are built from uncounted triples, so generating the data adds nothing to
 * the TRIPLES figure. After each application the supplier's toString is logged, which also moves
 * its per-run counters into totals and zeroes them, so each report covers one computation.
 * filterDataset and mergeDatasets are public entry points that build their own data the same way.
 */
package com.brivovex.confidentialcomputing.simulator;

import com.brivovex.vpr.mpc.online.CombinedObservation;
import com.brivovex.vpr.mpc.online.ComputerImpl;
import com.brivovex.vpr.mpc.online.InputShare;
import com.brivovex.vpr.mpc.online.VariableDefinition;
import com.brivovex.vpr.mpc.online.app.Application;
import com.brivovex.vpr.mpc.online.app.ApplicationChiSquare;
import com.brivovex.vpr.mpc.online.app.ApplicationCount;
import com.brivovex.vpr.mpc.online.app.ApplicationEncryption;
import com.brivovex.vpr.mpc.online.app.ApplicationFilter;
import com.brivovex.vpr.mpc.online.app.ApplicationFilterCount;
import com.brivovex.vpr.mpc.online.app.ApplicationHistogram;
import com.brivovex.vpr.mpc.online.app.ApplicationMax;
import com.brivovex.vpr.mpc.online.app.ApplicationMean;
import com.brivovex.vpr.mpc.online.app.ApplicationMin;
import com.brivovex.vpr.mpc.online.app.ApplicationMinMaxBase;
import com.brivovex.vpr.mpc.online.app.ApplicationSum;
import com.brivovex.vpr.mpc.online.app.ApplicationTtest;
import com.brivovex.vpr.mpc.online.app.ApplicationVariance;

import dk.alexandra.fresco.framework.builder.numeric.field.BigIntegerFieldDefinition;
import dk.alexandra.fresco.suite.spdz.datatypes.SpdzSInt;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
This class is the facade between the main method and the actual computations.

If computations are added, they should be added in the runFunction-method.
 */
public final class Computations {

  /**
   * Field used for every share, triple and serialized input made here, and passed by
   * DockerSimulator to both the supplier and the computer config, so changing the modulus changes
   * all of them together.
   */
  public static final BigIntegerFieldDefinition fieldDefinition =
      new BigIntegerFieldDefinition(
          new BigInteger(
              "115792089237316195423570985008687907853269984665640564039457584007913129639349"));

  /**
   * Used only by mergeDatasets; the statistics helpers build VariableDefinition(false, 512) inline
   * for their "value" column instead.
   */
  private static final VariableDefinition MERGE_VARIABLE_DEFINITION =
      new VariableDefinition(false, 32);

  private static final Logger logger = LoggerFactory.getLogger(Computations.class);

  /**
   * Matches the exact, case-sensitive name. An unknown name only prints a message and returns,
   * without throwing or running anything. Every case except count needs filterBitList to hold at
   * least size entries. count ignores size and uses the whole list. filter is read only by
   * prevalence.
   */
  public static void runFunction(
      String function,
      int size,
      List<SpdzSInt> filterBitList,
      ComputerImpl computer,
      HardcodedTripleSupplier tripleSupplier,
      String filter) {
    switch (function) {
      case "sum":
        sum(size, filterBitList, computer, tripleSupplier);
        break;
      case "min":
        min(size, filterBitList, computer, tripleSupplier);
        break;
      case "max":
        max(size, filterBitList, computer, tripleSupplier);
        break;
      case "mean":
        mean(size, filterBitList, computer, tripleSupplier);
        break;
      case "chi":
        chiSquare(size, filterBitList, computer, tripleSupplier);
        break;
      case "histogram":
        histogram(size, filterBitList, computer, tripleSupplier);
        break;
      case "ttest":
        tTest(size, filterBitList, computer, tripleSupplier);
        break;
      case "variance":
        variance(size, filterBitList, computer, tripleSupplier);
        break;
      case "count":
        count(computer, tripleSupplier, filterBitList);
        break;
      case "prevalence":
        prevalence(size, filterBitList, computer, tripleSupplier, filter);
        break;
      default:
        System.out.printf("Unknown functions %s%n", function);
    }
  }

  /**
   * Follows the pattern shared by the statistics helpers: fresh observations and filter bits, one
   * application over the "value" column, then one usage report. The extra list arguments are
   * passed unchanged into the chi-square input.
   */
  private static void chiSquare(
      int size,
      List<SpdzSInt> filterBitList,
      ComputerImpl computer,
      HardcodedTripleSupplier tripleSupplier) {

    var filterAndObs = getFilterAndObs(size, filterBitList, tripleSupplier);
    ApplicationChiSquare chiSquare =
        new ApplicationChiSquare(
            new ApplicationChiSquare.Input<>(
                filterAndObs.observations(),
                filterAndObs.filterBitMap(),
                Map.of("value", new VariableDefinition(false, 512)),
                "value",
                List.of(1.00, 2.00, 3.00, 4.00, 5.00),
                List.of(1, 1, 1, 1, 1, 1),
                0));
    runApplication(computer, chiSquare);

    // toString resets the per-run counters, so this line closes the measurement for this
    // computation. It runs even when info logging is off, because the argument is evaluated before
    // logger.info is called.
    logger.info(tripleSupplier.toString());
  }

  /**
   * Same flow as chiSquare; the two extra histogram arguments go straight into its input.
   */
  private static void histogram(
      int size,
      List<SpdzSInt> filterBitList,
      ComputerImpl computer,
      HardcodedTripleSupplier tripleSupplier) {

    var filterAndObs = getFilterAndObs(size, filterBitList, tripleSupplier);
    ApplicationHistogram histogram =
        new ApplicationHistogram(
            new ApplicationHistogram.Input<>(
                filterAndObs.observations(),
                filterAndObs.filterBitMap(),
                Map.of("value", new VariableDefinition(false, 512)),
                "value",
                List.of(1.00, 2.00),
                10));
    runApplication(computer, histogram);

    logger.info(tripleSupplier.toString());
  }

  /**
   * Same flow as chiSquare, with no settings beyond the column name.
   */
  private static void tTest(
      int size,
      List<SpdzSInt> filterBitList,
      ComputerImpl computer,
      HardcodedTripleSupplier tripleSupplier) {

    var filterAndObs = getFilterAndObs(size, filterBitList, tripleSupplier);
    ApplicationTtest ttest =
        new ApplicationTtest(
            new ApplicationTtest.Input<>(
                filterAndObs.observations(),
                filterAndObs.filterBitMap(),
                Map.of("value", new VariableDefinition(false, 512)),
                "value"));
    runApplication(computer, ttest);

    logger.info(tripleSupplier.toString());
  }

  /**
   * Uses ApplicationMinMaxBase.Input, as min does, so only the application class differs between
   * the two.
   */
  private static void max(
      int size,
      List<SpdzSInt> filterBitList,
      ComputerImpl computer,
      HardcodedTripleSupplier tripleSupplier) {

    var filterAndObs = getFilterAndObs(size, filterBitList, tripleSupplier);
    ApplicationMax max =
        new ApplicationMax(
            new ApplicationMinMaxBase.Input(
                filterAndObs.observations(),
                filterAndObs.filterBitMap(),
                Map.of("value", new VariableDefinition(false, 512)),
                "value"));
    runApplication(computer, max);

    logger.info(tripleSupplier.toString());
  }

  /**
   * Same flow as mean; only the application class differs.
   */
  private static void variance(
      int size,
      List<SpdzSInt> filterBitList,
      ComputerImpl computer,
      HardcodedTripleSupplier tripleSupplier) {

    var filterAndObs = getFilterAndObs(size, filterBitList, tripleSupplier);
    ApplicationVariance variance =
        new ApplicationVariance(
            new ApplicationVariance.Input<>(
                filterAndObs.observations(),
                filterAndObs.filterBitMap(),
                Map.of("value", new VariableDefinition(false, 512)),
                "value"));
    runApplication(computer, variance);

    logger.info(tripleSupplier.toString());
  }

  /**
   * Same flow as chiSquare, reading the single column "value".
   */
  private static void mean(
      int size,
      List<SpdzSInt> filterBitList,
      ComputerImpl computer,
      HardcodedTripleSupplier tripleSupplier) {

    var filterAndObs = getFilterAndObs(size, filterBitList, tripleSupplier);
    ApplicationMean mean =
        new ApplicationMean(
            new ApplicationMean.Input<>(
                filterAndObs.observations(),
                filterAndObs.filterBitMap(),
                Map.of("value", new VariableDefinition(false, 512)),
                "value"));
    runApplication(computer, mean);

    logger.info(tripleSupplier.toString());
  }

  /**
   * Creates size observations, which consumes size uncounted triples, then maps each observation's
   * random id to the filter bit at the same index. Throws IndexOutOfBoundsException when
   * filterBitList has fewer than size entries; extra entries are ignored. For size 3 and bits [b0,
   * b1, b2, b3], the map has three keys, the ids of observations 0 to 2, bound to b0 to b2. The
   * ids are new on every call, so nothing carries over between functions.
   */
  private static FilterAndObs getFilterAndObs(
      int size, List<SpdzSInt> filterBitList, HardcodedTripleSupplier tripleSupplier) {
    var observations = createCombinedObservation(size, tripleSupplier);
    Map<UUID, SpdzSInt> filterBitMap = new HashMap<>();
    for (int i = 0; i < size; i++) {
      filterBitMap.put(observations.get(i).getId(), filterBitList.get(i));
    }

    return new FilterAndObs(observations, filterBitMap);
  }

  /**
   * Every key of filterBitMap is the id of an entry in observations, because getFilterAndObs
   * builds both from the same list.
   */
  public record FilterAndObs(
      List<CombinedObservation> observations, Map<UUID, SpdzSInt> filterBitMap) {}

  /**
   * Same flow as max, with ApplicationMin in place of ApplicationMax.
   */
  private static void min(
      int size,
      List<SpdzSInt> filterBitList,
      ComputerImpl computer,
      HardcodedTripleSupplier tripleSupplier) {

    var filterAndObs = getFilterAndObs(size, filterBitList, tripleSupplier);
    ApplicationMin min =
        new ApplicationMin(
            new ApplicationMinMaxBase.Input(
                filterAndObs.observations(),
                filterAndObs.filterBitMap(),
                Map.of("value", new VariableDefinition(false, 512)),
                "value"));
    runApplication(computer, min);

    logger.info(tripleSupplier.toString());
  }

  /**
   * Same flow as chiSquare; ApplicationSum.Input takes no type arguments.
   */
  private static void sum(
      int size,
      List<SpdzSInt> filterBitList,
      ComputerImpl computer,
      HardcodedTripleSupplier tripleSupplier) {

    var filterAndObs = getFilterAndObs(size, filterBitList, tripleSupplier);
    ApplicationSum sum =
        new ApplicationSum(
            new ApplicationSum.Input(
                filterAndObs.observations(),
                filterAndObs.filterBitMap(),
                Map.of("value", new VariableDefinition(false, 512)),
                "value"));
    runApplication(computer, sum);

    logger.info(tripleSupplier.toString());
  }

  /**
   * Runs a filter application over size freshly generated observations against filterValue. It
   * then builds a separate list of size shares with getRandomBitmap, runs count over that list and
   * returns it. The returned list has exactly size entries, which is what getFilterAndObs reads
   * when the list is later passed to runFunction.
   */
  public static List<SpdzSInt> filterDataset(
      int size,
      ComputerImpl computer,
      HardcodedTripleSupplier tripleSupplier,
      String filterValue) {
    List<CombinedObservation> observations = createCombinedObservation(size, tripleSupplier);
    ApplicationFilter filter =
        new ApplicationFilter(
            new ApplicationFilter.Input(
                observations, Map.of("value", new VariableDefinition(false, 512)), filterValue));
    runApplication(computer, filter);
    List<SpdzSInt> filterBitList = getRandomBitmap(size);
    count(computer, tripleSupplier, filterBitList);
    return filterBitList;
  }

  /**
   * filterValue goes into the filter-count input where the other helpers pass a column name.
   */
  private static void prevalence(
      int size,
      List<SpdzSInt> filterBitList,
      ComputerImpl computer,
      HardcodedTripleSupplier tripleSupplier,
      String filterValue) {
    var filterAndObs = getFilterAndObs(size, filterBitList, tripleSupplier);
    ApplicationFilterCount filterCount =
        new ApplicationFilterCount(
            new ApplicationFilterCount.Input<>(
                filterAndObs.observations(),
                filterAndObs.filterBitMap(),
                Map.of("value", new VariableDefinition(false, 512)),
                filterValue,
                10));
    runApplication(computer, filterCount);

    // The report goes to standard output rather than the logger, but toString still resets the
    // counters.
    System.out.println(tripleSupplier.toString());
  }

  /**
   * Generates no observations and takes no size, so the caller's bit list alone decides the input.
   */
  private static void count(
      ComputerImpl computer, HardcodedTripleSupplier tripleSupplier, List<SpdzSInt> filterBitList) {
    ApplicationCount count = new ApplicationCount(new ApplicationCount.Input(filterBitList, 10, 30));
    runApplication(computer, count);

    logger.info(tripleSupplier.toString());
  }

  /**
   * Builds two maps of size entries each from their own suppliers and passes them to one
   * encryption application. The map from the second supplier is listed first. Only the first
   * supplier's counters are reported and reset afterwards; the second supplier's counters keep
   * accumulating.
   */
  public static void mergeDatasets(
      int size,
      ComputerImpl computer,
      HardcodedTripleSupplier firstTripleSupplier,
      HardcodedTripleSupplier secondTripleSupplier) {
    ApplicationEncryption.Input input =
        new ApplicationEncryption.Input(
            MERGE_VARIABLE_DEFINITION,
            List.of(
                inputShareMap(size, secondTripleSupplier), inputShareMap(size, firstTripleSupplier)));

    ApplicationEncryption applicationEncryption = new ApplicationEncryption(input);
    runApplication(computer, applicationEncryption);

    logger.info(firstTripleSupplier.toString());
  }

  /**
   * Every helper reaches the computer through this method, so it is the single point around all
   * computations.
   */
  private static void runApplication(ComputerImpl computer, Application<?> application) {
    computer.compute(application);
  }

  /**
   * Each observation gets two fresh random UUIDs and null as the third argument. The loop keeps
   * the observation returned by withData, so the stored one is the one holding the "value" share.
   */
  private static List<CombinedObservation> createCombinedObservation(
      int size, HardcodedTripleSupplier triples) {
    List<CombinedObservation> result = new ArrayList<>();
    for (int i = 0; i < size; i++) {
      CombinedObservation observation =
          new CombinedObservation(UUID.randomUUID(), UUID.randomUUID(), null);
      observation = observation.withData("value", createInputShare(triples));
      result.add(observation);
    }
    return result;
  }

  /**
   * Each entry is built from two zero elements of fieldDefinition directly, without the supplier,
   * so no material is counted.
   */
  private static List<SpdzSInt> getRandomBitmap(int size) {
    List<SpdzSInt> result = new ArrayList<>();
    for (int i = 0; i < size; i++) {
      result.add(
          new SpdzSInt(
              fieldDefinition.createElement(0L),
              fieldDefinition.createElement(0L)));
    }
    return result;
  }

  /**
   * Keys are fresh random UUIDs, so the map normally ends with size entries. Each value consumes
   * one uncounted triple from the given supplier.
   */
  public static Map<UUID, InputShare> inputShareMap(int size, HardcodedTripleSupplier triples) {
    Map<UUID, InputShare> result = new HashMap<>();
    for (int i = 0; i < size; i++) {
      result.put(UUID.randomUUID(), createInputShare(triples));
    }
    return result;
  }

  /**
   * Draws a triple with counting turned off and serializes three field elements: the negation of
   * the triple's a share (computed as zero minus it), the a share itself, and its MAC. Because the
   * triple is uncounted, building test inputs leaves the TRIPLES figure unchanged.
   */
  private static InputShare createInputShare(HardcodedTripleSupplier triples) {
    var triple = triples.nextTriple(false);
    return InputShare.create(
        fieldDefinition.serialize(
            fieldDefinition.createElement(0L).subtract(triple.getA().getShare())),
        fieldDefinition.serialize(triple.getA().getShare()),
        fieldDefinition.serialize(triple.getA().getMac()));
  }
}
