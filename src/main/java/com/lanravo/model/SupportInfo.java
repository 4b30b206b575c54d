package com.lanravo.model;

/** The subjects a support ticket can have; the GDPR ones are offered only where GDPR applies. */
public class SupportInfo {
    private String[] ticketSubjects;
    private String[] gdprTicketSubjects;

    public String[] getTicketSubjects() {
        // Never null: a missing list becomes an empty array, new on each call.
        return ticketSubjects == null ? new String[0] : ticketSubjects;
    }

    public String[] getGDPRTicketSubjects() {
        return gdprTicketSubjects == null ? new String[0] : gdprTicketSubjects;
    }
}
