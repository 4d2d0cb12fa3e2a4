/*
 * Holds one static pressed flag per logical key slot. setKey fills the flags from native key
 * codes, screens read them through isKeyDown or firstPressedKey, and clearKeys wipes them all so a
 * press is acted on only once.
 */
package unnamed;

public final class KeyState
{
  private static boolean[] keyStates;

  static
  {
    // Twelve slots are allocated, but setKey only ever writes slots 0 through 8.
    keyStates = new boolean[12];
  }

  public static void setKey(boolean pressed, int nativeCode)
  {
    int keyIndex = -1;

    // Each slot pairs a negative code with a MIDP digit key code (49 to 57 are KEY_NUM1 to
    // KEY_NUM9). Slots sharing codes share one flag, so releasing either key clears it. An
    // unmatched code changes nothing.
    if ((nativeCode == -1) || (nativeCode == 50))
      keyIndex = 0;
    else if ((nativeCode == -2) || (nativeCode == 53))
      keyIndex = 2;
    else if ((nativeCode == -3) || (nativeCode == 52))
      keyIndex = 3;
    else if ((nativeCode == -4) || (nativeCode == 54))
      keyIndex = 1;
    else if ((nativeCode == -7) || (nativeCode == 51) || (nativeCode == -5)) {
      keyIndex = 4;
    }
    else if ((nativeCode == -6) || (nativeCode == 49))
      keyIndex = 5;
    else if (nativeCode == 55)
      keyIndex = 6;
    else if (nativeCode == 56)
      keyIndex = 7;
    else if (nativeCode == 57) {
      keyIndex = 8;
    }

    if (keyIndex >= 0)
      keyStates[keyIndex] = pressed;
  }

  public static boolean isKeyDown(int keyIndex)
  {
    return keyStates[keyIndex];
  }

  public static byte firstPressedKey()
  {
    byte keyIndex = 0;
    // Returns the lowest pressed slot index, or -1 when no flag is set.
    while ((keyIndex < keyStates.length) && (!keyStates[keyIndex])) {
      keyIndex = (byte)(keyIndex + 1);
    }
    if (keyIndex < keyStates.length) {
      return keyIndex;
    }
    return -1;
  }

  public static void clearKeys()
  {
    for (int i = 0; i < keyStates.length; i++)
      keyStates[i] = false;
  }
}
