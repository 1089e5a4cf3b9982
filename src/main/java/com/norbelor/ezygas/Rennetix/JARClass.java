/*
 * Runs one card payment through the library's MosCallback and relays the library's replies to the
 * payment screen. startTransaction reads identity values from SharedPreferences and SessionManager
 * and builds a login from the session codes. It then initialises the library with this object as
 * the result listener, sets up the fields and submits the transaction. The library reports
 * progress through onCommand and the outcome through onResult, and both go to static methods of
 * RennetixMainActivity. getReceipt and stopProcess each build new MosCallback objects from the
 * stored context rather than reusing those from an earlier call.
 */
package com.norbelor.ezygas.Rennetix;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.FrameLayout;

import com.norbelor.ezygas.utils.SessionManager;
import com.rennetix.lib.MosCallback;
import com.rennetix.lib.ResultData;
import com.rennetix.lib.TransactionCallback;
import com.rennetix.lib.TransactionResult;

/**
 * Receives the card library's callbacks and forwards them to the static methods of
 * RennetixMainActivity. Call setContext before any other method, because every method builds
 * MosCallback from context.
 */
public class JARClass implements TransactionResult {

    private Context context;
    MosCallback mosCallback;
    TransactionCallback transactionCallback;
    SessionManager sessionManager;
    String email;
    String aggregatorId;
    String distributorName;
    String consumerNo;
    String distributorCode;

    /**
     * Called by the activity only after its amount checks pass; type is one of sale, pwcb or cbwp,
     * and RRN is the order id, or "00" for a sale.
     */
    void startTransaction(String type,FrameLayout frameLayout, String RRN, String Amount,String cashMemoNo,String tokenNo,String consId) {


        // creating the object for the class MosCallback..
        mosCallback = new MosCallback(context);
        // mosCallback and transactionCallback are separate instances: card, field and sleep
        // settings go to one, while initialise, the signature view and processTransaction go to
        // the other.
        transactionCallback = new MosCallback(context);

        System.out.println("-------------"+RRN+"--------------"+Amount);
        sessionManager=new SessionManager(context);
        SharedPreferences prefs = context.getSharedPreferences(
                "Mprojectdetails", Context.MODE_PRIVATE);
        email= prefs.getString("MSPM_ID", " ");
        aggregatorId = prefs.getString("MSPAgreegator_ID", " ");
        distributorName=prefs.getString("MSPDistributor_Name", " ");
        SharedPreferences prrs = context.getSharedPreferences(
                "projectdetailsxyzz", Context.MODE_PRIVATE);
        // Reads the consumer number that the activity's onCreate wrote to these preferences; if it
        // is absent, the default is a single space.
        consumerNo=prrs.getString("SPM_consumerNo", " ");
        distributorCode=sessionManager.getDistributorCode();
        // The login is the delivery boy code followed by the distributor code and a fixed mail
        // suffix.
        email=sessionManager.getDeliveryBoyCode()+sessionManager.getDistributorCode()+"@gas.example";
        // Calling the initialise methods..
        transactionCallback.initialise(email, aggregatorId,this);
        mosCallback.getCardNumber(false);
        transactionCallback.initializeSignatureView(frameLayout,
                "#55004A","#750F5A");
        mosCallback.initialiseFields(type, "0000000000", "YOUR_MERCHANT_PASSWORD",
                false, "merchant.user@payments.example", "merchantRef1", "",
                "09082013101105", RRN);
        mosCallback.setSleepTime(0);

        System.out.println("------clicked");

        // The reference joins a fixed prefix, consumer number, distributor code, amount, cash memo
        // number, token number and consumer id with colons, so a null argument appears as "null".
        // Amount must parse as a double, which the activity's positive-amount checks ensure before
        // calling.
        transactionCallback.processTransaction("123:"+consumerNo+":"+distributorCode+":"+Amount+":"+cashMemoNo+":"+tokenNo+":"+consId, Double.parseDouble(Amount),
                Double.parseDouble("675466"), "879209");

    }

    public void getReceipt(
            String transactionId) {
        mosCallback = new MosCallback(context);
        transactionCallback = new MosCallback(context);
        // A receipt lookup initialises with an empty login and a fixed aggregator id instead of
        // the session values; its result still arrives through onResult.
        transactionCallback.initialise("", "1234", this);
        transactionCallback.getMetaData(transactionId);
    }

    @Override
    public void onCommand(String command) {
        System.out.println("command is--------------------"+command);
        // setCommand relies on the static handler and result view that
        // RennetixMainActivity.onCreate sets, so that activity must have been created first.
        RennetixMainActivity.setCommand(command);
    }

    @Override
    public void onResult(ResultData result) {
        System.out.println("-----"+result.getTransactionData()+"\n"+"-----------" + result.getReason());
        // setData shows the outcome and, when the result is true, opens ResultActivity with the
        // stored order details.
        RennetixMainActivity.setData(result);
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void stopProcess() {
        mosCallback = new MosCallback(context);
        System.out.println("-------------called posReset()");
        // The reset is sent on a newly created instance, not on the one that started the
        // transaction.
        mosCallback.posReset();
    }
}
