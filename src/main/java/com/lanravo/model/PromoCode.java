package com.lanravo.model;

/** A promo code: checked with GET and claimed with PATCH /v1/promos/{code}. */
public class PromoCode {
    private String code;
    private boolean valid;
    private boolean claimed;
    private String description;
    private double cashAmount;
    private int zAmount;
}
