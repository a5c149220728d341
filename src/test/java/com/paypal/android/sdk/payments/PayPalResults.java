package com.paypal.android.sdk.payments;

import android.content.Intent;

import java.math.BigDecimal;

/** What PayPal's PaymentActivity hands back for an approved sale; PayPal can't be reached here. */
public class PayPalResults {

    public static Intent approved(String paymentId, String amount, String title) {
        ProofOfPayment proof = new ProofOfPayment("approved", paymentId, "2026-12-17T10:00:00Z", "sale", null);
        PayPalPayment payment = new PayPalPayment(new BigDecimal(amount), "USD", title, PayPalPayment.PAYMENT_INTENT_SALE);
        return new Intent().putExtra(PaymentActivity.EXTRA_RESULT_CONFIRMATION, new PaymentConfirmation("mock", payment, proof));
    }
}
