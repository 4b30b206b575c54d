package com.lanravo.model;

import java.math.BigDecimal;

/** The server's record of an in-progress score sent during a match. */
public class Heartbeat {
    private String id;
    /**
     * BigDecimal keeps the score exact, with no binary rounding of decimals.
     */
    private BigDecimal score;
    private String reportedAt;
}
