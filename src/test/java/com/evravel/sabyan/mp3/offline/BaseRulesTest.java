package com.evravel.sabyan.mp3.offline;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Rules of the base utilities that the music controls rest on.
 */
public class BaseRulesTest {
    @Test
    public void playTimesShowMinutesThenHoursAndNoNegativeTime() {
        assertEquals("0:00", TimeFormat.format(-1));
        assertEquals("59:59", TimeFormat.format(3599999));
        assertEquals("1:00:05", TimeFormat.format(3605000));
    }
}
