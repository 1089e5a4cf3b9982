/*
 * Gives each message its number, 10 to 18, which QRCodeFragment.showMessage looks up in the map
 * from LannoNexSdk.getMessage().
 */
package com.lannonex.merchantsdk.util;

/**
 * Keys of the texts in LannoNexSdk.getMessage().
 */
public enum Message {
    VERIFYERR10(10), VERIFYERR11(11), VERIFYERR12(12), VERIFYERR13(13), VERIFYERR14(14),
    VERIFYERR15(15), VERIFYERR16(16), VERIFYERR17(17), VERIFYERR18(18);

    private final int message;

    Message(int message) {
        this.message = message;
    }

    public int getMessage() {
        return message;
    }
}
