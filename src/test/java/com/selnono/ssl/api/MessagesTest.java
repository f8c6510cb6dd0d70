/*
 * Checks the message keys of SSLMessageKey: each public static MessageKey field, found by
 * reflection, must format to text that differs from its key and leaves no placeholder unfilled,
 * and a few keys are compared word for word after formatting.
 */
package com.selnono.ssl.api;

import static org.junit.jupiter.api.Assertions.*;

import com.selnono.util.MessageKey;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import org.junit.jupiter.api.Test;

class MessagesTest {

  @Test
  void everyKeyHasASentence() throws Exception {
    int keys = 0;
    for (Field f : SSLMessageKey.class.getFields()) {
      if (Modifier.isStatic(f.getModifiers()) && f.getType() == MessageKey.class) {
        MessageKey key = (MessageKey) f.get(null);
        // Four arguments fill placeholders {0} to {3}; a higher placeholder would stay in the text
        // and fail the brace check below.
        String text = key.format("x", "y", "z", "w");
        assertNotEquals(key.key(), text);
        assertFalse(text.contains("{"), key.key() + ": " + text);
        keys++;
      }
    }
    // Adding or removing a key without changing this count fails the test.
    assertEquals(66, keys);
  }

  @Test
  void valuesAreFilledIn() {
    assertEquals("Will try to reconnect in 5 seconds.", SSLMessageKey.WILL_TRY_TO_RECONNECT.format("5"));
    Object[] args = {"ItemName", "300", "255"};
    assertEquals("Parameter ItemName is 300 long, more than the maximum of 255.",
                 SSLMessageKey.PARAM_TOO_LONG.format(args));
    assertEquals("Could not connect over TCP to host h port 1.",
                 SSLMessageKey.TCP_CONNECT_FAILED.format("h", "1"));
    assertEquals("Failed to connect.", SSLMessageKey.FAILED_TO_CONNECT.format());
  }
}
