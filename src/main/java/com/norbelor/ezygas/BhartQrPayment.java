package com.norbelor.ezygas;

/**
 * AadharPayment's flow with the LannoNex SDK's BharatQR option: the SDK shows the QR and checks
 * its status; a paid QR closes the delivery the same way.
 */
public class BhartQrPayment extends AadharPayment {
    {
        paymentOption = "bharatqr";
        offlinePaymentMode = "BharatQR Payment";
    }
}
