package com.norbelor.ezygas;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class MobikwikChecksum {



    public MobikwikChecksum() {
    }
    /**
     * HMAC-SHA256 of post_data keyed with secret_key, returned as 64 lowercase hex characters. Any
     * exception, including a null argument, returns null.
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
            // %02x on a byte gives two digits even for negatives: -1 gives "ff" and 10 gives "0a".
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
    /**
     * Each value is wrapped in single quotes; a null becomes 'null'. The concatenation order
     * differs from the parameter order, and changing either changes the checksum.
     */
    public String getChecksumValue(String offersWalletAllowed,String offersMAllowed,String paymentMethod,String amount,String emailId,String txnid,String Mcode)
    {
        String s1 = "'"+offersWalletAllowed+"'";
        String s2 = "'"+offersMAllowed+"'";
        String s3 = "'"+emailId+"'";
        String s4 = "'"+paymentMethod+"'";
        String s5 = "'"+amount+"'";
        String s6 = "'"+txnid+"'";

        String check_sum = MobikwikChecksum.calculateCheckSumForService((s1+s2+s3+s6+s5+s4), Mcode);

        return check_sum;
    }
    public String getDebitChecksumValue(String offersWalletAllowed,String offersMAllowed,String paymentMethod,String bankId,String amount,String debitType,String debitInfo,String emailId,String txnid,String Mcode)
    {
        String s1 = "'"+offersWalletAllowed+"'";
        String s2 = "'"+offersMAllowed+"'";
        String s3 = "'"+emailId+"'";
        String s4 = "'"+paymentMethod+"'";
        String s5 = "'"+amount+"'";
        String s6 = "'"+txnid+"'";
        String s7 = "'"+bankId+"'";
        String s8 = "'"+debitType+"'";
        String s9 = "'"+debitInfo+"'";
        // Order: wallet flag, M flag, method, amount, debit type, bank id, debit info, email,
        // txnid.
        String check_sum = MobikwikChecksum.calculateCheckSumForService((s1+s2+s4+s5+s8+s7+s9+s3+s6), Mcode);

        return check_sum;
    }
}
