package com.lanravo.api;

/**
 * The payment server's API, built by the transactions client on the payment URL. The SDK calls
 * none of its methods, so it declares none.
 */
public interface PaymentApi {
}
