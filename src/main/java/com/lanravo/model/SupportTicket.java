package com.lanravo.model;

import java.io.Serializable;

/**
 * A support ticket: sent from Contact Us and listed in the support messages. Serializable so a
 * ticket can be handed to its details screen in fragment arguments.
 */
public class SupportTicket implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private String subject;
    private String message;
    private String matchId;
    /**
     * Integer rather than int, so an unreported player can be null and left out of the request.
     */
    private Integer reportedPlayerId;
    private String reportedMessageId;
    private String createdAt;
    private boolean unread;

    /**
     * A new ticket from Contact Us. A reportedPlayerId below zero means no player is reported and
     * is left out of the request.
     */
    public static SupportTicket createContactUsSupportTicket(String subject, String message, String matchId,
                                                             int reportedPlayerId, String reportedMessageId) {
        SupportTicket ticket = new SupportTicket();
        ticket.subject = subject;
        ticket.message = message;
        ticket.matchId = matchId;
        // Any negative value, such as -1, becomes null; 0 and above are kept, so 0 is a valid
        // player id.
        ticket.reportedPlayerId = reportedPlayerId < 0 ? null : reportedPlayerId;
        ticket.reportedMessageId = reportedMessageId;
        return ticket;
    }

    public String getSubject() {
        return subject;
    }

    public String getMessage() {
        return message;
    }

    /** When the ticket was made, as the server sends it (may be null for a ticket not yet sent). */
    public String getCreatedAt() {
        return createdAt;
    }

    /** Not yet read by the player (support has written). */
    public boolean isUnread() {
        return unread;
    }
}
