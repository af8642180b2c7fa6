// Small replacement for the maker's platform library, which cannot be downloaded.
package com.brivovex.vpr.mpc.online;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * One row of shared data: its id, the id of its source and its input shares per variable.
 */
public final class CombinedObservation {

  private final UUID id;
  private final UUID sourceId;
  private final Map<String, InputShare> data;

  /**
   * A null data map stands for an observation without data.
   */
  public CombinedObservation(UUID id, UUID sourceId, Map<String, InputShare> data) {
    this.id = id;
    this.sourceId = sourceId;
    this.data = data == null ? Map.of() : Map.copyOf(data);
  }

  public UUID getId() {
    return id;
  }

  /**
   * A new observation that also holds the given data.
   */
  public CombinedObservation withData(String variable, InputShare share) {
    Map<String, InputShare> result = new HashMap<>(data);
    result.put(variable, share);
    return new CombinedObservation(id, sourceId, result);
  }

  public InputShare getData(String variable) {
    return data.get(variable);
  }
}
