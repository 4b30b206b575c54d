package com.lanravo.model;

/**
 * The body of a refused request: {"name": "PERMISSION_DENIED", "message": "..."}.
 */
public class Error {
    public String name;
    public String message;
}
