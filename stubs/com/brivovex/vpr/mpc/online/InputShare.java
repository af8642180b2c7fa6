// Small replacement for the maker's platform library, which cannot be downloaded.
package com.brivovex.vpr.mpc.online;

import dk.alexandra.fresco.framework.DRes;
import dk.alexandra.fresco.framework.builder.numeric.ProtocolBuilderNumeric;
import dk.alexandra.fresco.framework.builder.numeric.field.FieldDefinition;
import dk.alexandra.fresco.framework.value.SInt;
import dk.alexandra.fresco.suite.spdz.datatypes.SpdzSInt;

/**
 * A client upload masked with a triple's a: the public masked value e = x - a, this party's share
 * of a and its MAC share, each a serialized field element.
 */
public final class InputShare {

  private final byte[] maskedValue;
  private final byte[] share;
  private final byte[] mac;

  private InputShare(byte[] maskedValue, byte[] share, byte[] mac) {
    this.maskedValue = maskedValue;
    this.share = share;
    this.mac = mac;
  }

  public static InputShare create(byte[] maskedValue, byte[] share, byte[] mac) {
    return new InputShare(maskedValue, share, mac);
  }

  /**
   * The secret value x = e + [a].
   */
  public DRes<SInt> toSecret(ProtocolBuilderNumeric builder) {
    FieldDefinition field = builder.getBasicNumericContext().getFieldDefinition();
    return builder.numeric().add(field.convertToUnsigned(field.deserialize(maskedValue)),
        new SpdzSInt(field.deserialize(share), field.deserialize(mac)));
  }
}
