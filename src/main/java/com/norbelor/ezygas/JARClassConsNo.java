/*
 * Connects the app to the Rennetix card-reader library for card transactions and receipt lookups.
 * setContext must be called first, because each method builds new MosCallback objects from the
 * stored context. startCardTransaction initialises the library with this object as the
 * TransactionResult listener, sets up the signature view and fields, then starts processing. The
 * library's onCommand and onResult callbacks are passed on to Rennetix_card_Reader's static
 * setters.
 */
package com.norbelor.ezygas;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.FrameLayout;

import com.norbelor.ezygas.utils.SessionManager;
import com.rennetix.lib.MosCallback;
import com.rennetix.lib.ResultData;
import com.rennetix.lib.TransactionCallback;
import com.rennetix.lib.TransactionResult;

public class JARClassConsNo implements TransactionResult {

	MosCallback mosCallback;
	TransactionCallback transactionCallback;
	String mspmId, agreegatorId;
	private Context context;
	SessionManager sessionManager;

	/**
	 * Creates two MosCallback instances: the library is initialised through transactionCallback,
	 * while the card-number, field and sleep settings go to mosCallback. amount must be a decimal
	 * string, since Double.parseDouble throws on null or non-numeric text.
	 */
	void startCardTransaction(String Cname, FrameLayout viewWidget, String orderId, String amount) {

		mosCallback = new MosCallback(context);
        transactionCallback = new MosCallback(context);
		System.out.println("-------------" + orderId + "--------------" + amount);
		sessionManager = new SessionManager(context);
		SharedPreferences mProjectDetailsPref = context.getSharedPreferences("Mprojectdetails", context.MODE_PRIVATE);
		mspmId = mProjectDetailsPref.getString("MSPM_ID", " ");
		agreegatorId = mProjectDetailsPref.getString("MSPAgreegator_ID", " ");
        // Replaces the preference value with the delivery boy code, then the distributor code,
        // then a fixed suffix.
        mspmId = sessionManager.getDeliveryBoyCode() + sessionManager.getDistributorCode()+"@gas-company.example";
        transactionCallback.initialise(mspmId, agreegatorId, JARClassConsNo.this);

        mosCallback.getCardNumber(true);
        transactionCallback.initializeSignatureView(viewWidget, "#55004A", "#750F5A");
        mosCallback.initialiseFields(Cname, "5550100199", "YOUR_RENNETIX_PASSWORD", false, "merchant@mail.example",
                "merchantRef1", "", "09082013101105", orderId);
        mosCallback.setSleepTime(0);
        System.out.println("------clicked");
        transactionCallback.processTransaction("123", Double.parseDouble(amount),
                Double.parseDouble("675466"), "879209");

	}

    /**
     * Initialises a new instance with this object as listener, then requests the metadata for
     * requestId.
     */
    public void getReceipt(String requestId)
    {
        mosCallback = new MosCallback(context);
        transactionCallback = new MosCallback(context);
        transactionCallback.initialise("", "1234", JARClassConsNo.this);
        transactionCallback.getMetaData(requestId);
    }

    @Override
    public void onCommand(String command) {
        System.out.println("command is--------------------" + command);
        // Library commands and results are passed to Rennetix_card_Reader's static setters, which
        // display them.
        Rennetix_card_Reader.setCommand(command);
    }

    @Override
    public void onResult(ResultData resultData) {
        System.out.println("-----" + resultData.getTransactionData() + "\n-----------" + resultData.getReason());
        Rennetix_card_Reader.setData(resultData);
    }

    public void setContext(Context context) {
        this.context = context;
    }


    /**
     * Resets the reader through a new MosCallback built from the stored context.
     */
    public void stopProcess() {
        mosCallback = new MosCallback(context);
        System.out.println("-------------called posReset()");
        mosCallback.posReset();
    }

}
