/*
 * Builds HMAC-SHA256 checksums, written as lowercase hex, over request fields that are each
 * wrapped in single quotes and joined in a fixed order, with Mcode as the key. The static method
 * does the hashing; the two instance methods only quote and join their arguments before calling
 * it.
 */
package com.norbelor.ezygas;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class MobikwikChecksum {



    public MobikwikChecksum() {
    }
    /**
     * Returns null instead of throwing when the algorithm or key is rejected; a null argument also
     * ends in the catch. Both strings are turned into bytes with the platform default charset.
     */
    public static String calculateCheckSumForService(String post_data,String secret_key)
    {
        try
        {
            Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
            SecretKeySpec secret_key1 = new SecretKeySpec(secret_key.getBytes(),"HmacSHA256");
            sha256_HMAC.init(secret_key1);
            byte[] checksum_byte=sha256_HMAC.doFinal(post_data.getBytes());
            String checksum_string=new String(checksum_byte);

            String result="";
            // Each byte becomes two lowercase hex digits, negative ones included: byte -1 gives
            // "ff" and byte 10 gives "0a", so the 32-byte digest yields 64 characters.
            for(int i = 0, len=checksum_byte.length; i < len; i++) {
                result = result + String.format("%02x", checksum_byte[i]);
            }



            return result;
        }
        catch (Exception e)
        {
            return null;
        }
    }
    public String getChecksumValue(String offersWalletAllowed,String offersMAllowed,String paymentMethod,String amount,String emailId,String txnid,String Mcode)
    {
        // Amount 100 becomes '100'. The hash covers wallet, M, email, txnid, amount, then payment
        // method, which is not the parameter order, so reordering changes the checksum.
        String quotedOffersWalletAllowed = "'"+offersWalletAllowed+"'";
        String quotedOffersMAllowed = "'"+offersMAllowed+"'";
        String quotedEmailId = "'"+emailId+"'";
        String quotedPaymentMethod = "'"+paymentMethod+"'";
        String quotedAmount = "'"+amount+"'";
        String quotedTxnid = "'"+txnid+"'";

        String check_sum = MobikwikChecksum.calculateCheckSumForService((quotedOffersWalletAllowed+quotedOffersMAllowed+quotedEmailId+quotedTxnid+quotedAmount+quotedPaymentMethod), Mcode);

        return check_sum;
    }
    public String getDebitChecksumValue(String offersWalletAllowed,String offersMAllowed,String paymentMethod,String bankId,String amount,String debitType,String debitInfo,String emailId,String txnid,String Mcode)
    {
        // Same quoting, in this order: wallet, M, payment method, amount, debit type, bank id,
        // debit info, email, txnid.
        String quotedOffersWalletAllowed = "'"+offersWalletAllowed+"'";
        String quotedOffersMAllowed = "'"+offersMAllowed+"'";
        String quotedEmailId = "'"+emailId+"'";
        String quotedPaymentMethod = "'"+paymentMethod+"'";
        String quotedAmount = "'"+amount+"'";
        String quotedTxnid = "'"+txnid+"'";
        String quotedBankId = "'"+bankId+"'";
        String quotedDebitType = "'"+debitType+"'";
        String quotedDebitInfo = "'"+debitInfo+"'";
        String check_sum = MobikwikChecksum.calculateCheckSumForService((quotedOffersWalletAllowed+quotedOffersMAllowed+quotedPaymentMethod+quotedAmount+quotedDebitType+quotedBankId+quotedDebitInfo+quotedEmailId+quotedTxnid), Mcode);

        return check_sum;
    }
}
