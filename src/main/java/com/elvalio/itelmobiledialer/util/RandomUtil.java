/*
 * Draws random ints from one shared Random.
 */
package com.elvalio.itelmobiledialer.util;

import java.util.Random;

public final class RandomUtil
{
    private static final Random RANDOM = new Random();

    private RandomUtil()
    {
    }

    /** A non-negative random int. */
    public static int randomInt()
    {
        // The bound is exclusive, so results run from 0 to Integer.MAX_VALUE - 1.
        return RANDOM.nextInt(Integer.MAX_VALUE);
    }
}
