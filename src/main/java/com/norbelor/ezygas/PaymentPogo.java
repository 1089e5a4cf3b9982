/*
 * Runs the card-payment step of a cylinder delivery. onCreate reads the order from the launching
 * intent, subtracts the discount to get a net amount, adds a card fee and shows the figures.
 * onClick passes the net amount to the card-reader activity. When that activity returns a card
 * number, callProcessURL builds a query URL from that number, the session values and a location
 * fix, and callPaymentWebservice either posts it through PaymentPostTask or queues it offline.
 * postResult reads the server's "#"-separated reply and shows a success dialog, an error dialog or
 * a retry prompt. The fields cardNumber, paymentUrl, retryCount and pendingCardNumber are shared
 * along this path, so the retry dialogs and the offline store reuse what the earlier steps set.
 */
package com.norbelor.ezygas;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.norbelor.ezygas.data.OfflineData;
import com.norbelor.ezygas.data.OfflineDatabaseHelper;
import com.norbelor.ezygas.data.SyncDatabaseHelper;
import com.norbelor.ezygas.utils.AppLocationService;
import com.norbelor.ezygas.utils.ConnectionDetector;
import com.norbelor.ezygas.utils.Constants;
import com.norbelor.ezygas.utils.PaymentPostTask;
import com.norbelor.ezygas.utils.PaymentWebserviceCallback;
import com.norbelor.ezygas.utils.SessionManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class PaymentPogo extends SmartLPG implements View.OnClickListener, PaymentWebserviceCallback {

    TextView originalCylinderAmountView;
    TextView cylinderAmountView;
    TextView conveyanceFeeView;
    TextView totalAmountView;
    TextView eligibleDiscountView;

    /**
     * Raw intent extras kept as text. onCreate parses productPrice and eligibleDiscount with
     * Double.parseDouble, so both must hold numeric text or the screen fails to open.
     */
    String productPrice;
    String consumerFlag;
    String consumerNo;
    String selectedCard;
    String smartCardNo;
    String discount;
    String eligibleDiscount;
    Button submitButton;
    /**
     * Set from the card reader's "NUMBER" extra. It is sent as the tranref parameter, reused by
     * both retry dialogs and saved as the offline record's reference.
     */
    String cardNumber;
    String imei;
    /**
     * These stay at 0.0 until callProcessURL gets a network fix, and they keep the last fix across
     * retries when a later fix is null.
     */
    double latitude = 0.0;
    double longitude = 0.0;
    AppLocationService locationService;
    SessionManager sessionManager;
    /**
     * Holds the last full URL built by callProcessURL, which storeFailedTransToOfflineDB saves
     * into the offline record.
     */
    String paymentUrl;
    Double totalAmount;

    String closeType;
    String availableBalance;

    /**
     * Starts at 1 and goes up on each tap of the single-button retry dialog. The dialog is shown
     * while the count is 1, 2 or 3, so three retries are allowed; the next failure at 4 goes to
     * the offline store instead.
     */
    int retryCount = 1;

    /**
     * Product price minus the eligible discount, without the card fee; this is the amount handed
     * to the card reader as "totalAmt".
     */
    double netAmount = 0.0;

    /**
     * Registered in onResume for Constants.ACTION_HOME. Any such broadcast, including the ones
     * this activity sends itself, closes the screen.
     */
    public BroadcastReceiver myReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            finish();

        }
    };


    String transRefNo;
    /**
     * Non-null only while a card number waits for location to be switched on. onResume clears it
     * before calling callProcessURL again, so each pending payment resumes once.
     */
    String pendingCardNumber;

    /**
     * String.valueOf turns a null value into the text "null" before encoding, so a missing extra
     * is sent as that word. UTF-8 is a charset every Java platform must support, so the unencoded
     * fallback is not expected to run.
     */
    private static String encodeParam(String value) {
        String text = String.valueOf(value);
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return text;
        }
    }

    /**
     * Marks the consumer's delivery in the sync database with today's date before the connectivity
     * check, so the local status changes whether the post goes out now or is queued offline.
     */
    private void callPaymentWebservice(String urlString){
        SyncDatabaseHelper localdb = new SyncDatabaseHelper(this);
        String deliveredDate = DateFormat.format("yyyy-MM-dd", new Date()).toString();

        localdb.updateDeliveryStatus(consumerNo, deliveredDate);

        if (ConnectionDetector.isConnected(PaymentPogo.this)) {
            // The activity is both the context and the callback, so the server reply arrives in
            // postResult.
            PaymentPostTask postTask = new PaymentPostTask(PaymentPogo.this,this);
            postTask.execute(urlString);

        }else{
            // Offline path: the URL built just before is stored for later, then the home broadcast
            // reaches myReceiver and finishes this screen.
            storeFailedTransToOfflineDB();

            sendBroadcast(new Intent().setAction(Constants.ACTION_HOME));
            Constants.BACK_PRESSED=true;

            showToastMsg(getResources().getString(R.string.DuetoInternetproblemDatasavedinmobiledatabase));


        }
    }

    /**
     * If both GPS and network providers are off, only the settings prompt is shown and nothing is
     * posted now; onResume calls this method again once a provider is enabled. A null network fix
     * leaves the previous latitude and longitude, which start at 0.0.
     */
    private void callProcessURL(String cardNumber){
        // The network fix is read before the providers are checked, and it is only used if at
        // least one provider is on.
        Location Networklocation = locationService.getLocation(LocationManager.NETWORK_PROVIDER);


        isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        if (!isGPSEnabled && !isNetworkEnabled) {
            // Kept so onResume can continue the payment once the user comes back from the settings
            // screen.
            pendingCardNumber = cardNumber;
            startLocationSettings();
        } else {

            if (Networklocation != null) {
                latitude = Networklocation.getLatitude();
                longitude = Networklocation.getLongitude();
            }

            SessionManager sessionManager = new SessionManager(PaymentPogo.this);
            String uRL = sessionManager.getURL();
            // Coordinates are appended as plain double text without encoding; with no fix this
            // gives "&pc1=0.0&pc2=0.0".
            String pc1 = "&pc1=" + latitude;
            String pc2 = "&pc2=" + longitude;

            // Every piece starts with "&", so the query begins "?&consno=" followed by the
            // delivery boy, PIN and coordinates, then the parts appended below in this order.
            StringBuilder sb = new StringBuilder();

            String paramDeliveryDate = "&param=Y";

            String cashLoadingType= "&cl=F";

            String cashLoadingAmount="&camt=0";

            // wamt carries the undiscounted product price, and the discount is sent on its own in
            // the Discount parameter.
            String wamt="&wamt="+encodeParam(productPrice);

            String consflag="&consflag="+encodeParam(consumerFlag);

            String tranref="&tranref="+encodeParam(cardNumber);

            String paymode="&paymode=CL";

            String imeiNo="&imei="+encodeParam(imei);

            String DelBoy="&DelBoy="+encodeParam(sessionManager.getDeliveryBoyCode());

            String pin="&PIN="+encodeParam(sessionManager.getPinNo());

            String consNo="&consno="+encodeParam(consumerNo);

            String txt="&Discount="+encodeParam(eligibleDiscount);

            String merchantCode = "&merchant="+encodeParam(sessionManager.getDistributorCode());

            String TranType="&TranType=Online";

            sb.append(paramDeliveryDate);
            sb.append(cashLoadingType);
            sb.append(cashLoadingAmount);
            sb.append(wamt);
            sb.append(consflag);
            sb.append(tranref);
            sb.append(imeiNo);
            sb.append(merchantCode);
            sb.append(paymode);
            sb.append(txt);
            sb.append(TranType);
            sb.append("&payCloseType=EZ");

            paymentUrl = uRL+"processex.aspx?"+consNo+DelBoy+pin+pc1+pc2+ sb.toString();
            callPaymentWebservice(paymentUrl);

        }

    }

    /**
     * Used for reply codes 8 and 9, and for E when its third field is "Error". Retry rebuilds and
     * reposts the URL with the same card number and does not touch retryCount, so it can be
     * repeated any number of times. Cancel sends the home broadcast, which closes this screen.
     */
    private void showAlertDialogWithRetryAndCancelButtons() {
        DialogInterface.OnClickListener okOnClickListner = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                callProcessURL(cardNumber);


            }
        };

        DialogInterface.OnClickListener cancelOnClickLister = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                sendBroadcast(new Intent().setAction(Constants.ACTION_HOME));
            }
        };
        showAlertDialogWithPSTVAndNGTVButtons(okOnClickListner,cancelOnClickLister);

    }

    /**
     * Used for reply codes 0 and 2. Trace: the dialog is shown with count 1, and a tap posts again
     * and sets the count to 2; the same happens at 2 and 3. After the third tap the count is 4, so
     * the next failure stores the transaction offline instead of showing the dialog.
     */
    private void showAlertDialogWithRetryButton() {
        DialogInterface.OnClickListener retryListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(retryCount<=3){
                    callProcessURL(cardNumber);
                }
                retryCount++;
            }
        };
        if(retryCount <=3 ){

            showAlertDialogWithPSTVAButton(retryListener);
        }else {
            storeFailedTransToOfflineDB();
        }
    }

    /**
     * The US symbols make the decimal separator '.', which Double.valueOf needs. DecimalFormat
     * rounds half-even by default and drops trailing zeros: 3.375 becomes 3.38, and 12.50 becomes
     * 12.5.
     */
    double roundToTwoDecimals(double d)
    {
        DecimalFormat twoDForm = new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.US));
        return Double.valueOf(twoDForm.format(d));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent imagedata) {
        super.onActivityResult(requestCode, resultCode, imagedata);


        // Any other result code finishes the screen. A matching code with null data does nothing
        // and leaves the screen open.
        if(resultCode == Constants.POGORESULTCODE )
        {
            if(imagedata!=null)
            {
                cardNumber = imagedata.getStringExtra("NUMBER");
                callProcessURL(cardNumber);
            }
        }else {
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        // The reader is only started while online; otherwise only a network alert is shown and no
        // card is read.
        if (ConnectionDetector.isConnected(PaymentPogo.this)) {
            Intent intent = new Intent(PaymentPogo.this, CardReaderPogoAppStartActivity.class);
            intent.putExtra("TYPE_OF_POGO","MAKE_PAYMENT");
            // Passes the net amount without the card fee shown on screen.
            intent.putExtra("totalAmt",netAmount);
            startActivityForResult(intent, Constants.POGOREQUESTCODE);
        }else{

            showCustomAlertDialog(getResources().getString(R.string.NETWORK),getResources().getString(R.string.PleasecheckfortheInternetconnectionandtryagain_),getResources().getString(R.string.Ok));

        }




    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.payment_pogo);

        locationService = new AppLocationService(PaymentPogo.this);
        sessionManager = new SessionManager(PaymentPogo.this);


        conveyanceFeeView = findViewById(R.id.conveyance_fee);
        cylinderAmountView = findViewById(R.id.cylinder_amt);
        totalAmountView = findViewById(R.id.total_amt);
        submitButton = findViewById(R.id.submit);
        originalCylinderAmountView = findViewById(R.id.orginal_cylinder_amt);
        eligibleDiscountView = findViewById(R.id.eligible_discount_amt);

        productPrice = getIntent().getStringExtra("actualProdPrice");
        consumerFlag = getIntent().getStringExtra("consflag");
        consumerNo = getIntent().getStringExtra("consumerNo");
        selectedCard = getIntent().getStringExtra("selectedCard");
        smartCardNo = getIntent().getStringExtra("smartCardno");
        discount = getIntent().getStringExtra("discount");
        eligibleDiscount = getIntent().getStringExtra("eligible_discount");
        closeType = getIntent().getStringExtra("close_type");
        availableBalance = getIntent().getStringExtra("available_balance");

        // Example: a price of "900" with a discount of "50" gives a net amount of 850. A debit
        // card fee is 0.75% of that, 6.375, shown as 6.38, and the total 856.375 is shown as
        // 856.38. Any other card type is charged 1.5%, 12.75, for a total of 862.75. selectedCard
        // must not be null, since equals is called on it.
        double paymentAmount = Double.parseDouble(productPrice);
        netAmount = paymentAmount - Double.parseDouble(eligibleDiscount);
        double conveyanceFee;

        // Card fee: 0.75% for debit cards, 1.5% otherwise
        if(selectedCard.equals("Debit Card")){
            conveyanceFee = (Double.parseDouble("0.75") / 100) * netAmount;
        }else {
            conveyanceFee = (Double.parseDouble("1.5") / 100) * netAmount;
        }

        totalAmount = netAmount + conveyanceFee;


        // The doubles print in Java's default form, so "900" appears as "Rs. 900.0" and the net
        // amount is not rounded; the discount appears as the raw extra text.
        originalCylinderAmountView.setText(": Rs. "+paymentAmount);
        eligibleDiscountView.setText(": Rs. "+eligibleDiscount);
        cylinderAmountView.setText(": Rs. "+(netAmount));
        totalAmountView.setText(": Rs. "+roundToTwoDecimals(totalAmount));
        conveyanceFeeView.setText(": Rs. "+roundToTwoDecimals(conveyanceFee));


        // getDeviceId can throw without phone permission. The session value is read after the
        // catch, so it is used either way.
        try{
            TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
            imei = telephonyManager.getDeviceId();

        }catch(Exception e){
            e.printStackTrace();
        }
        imei = sessionManager.getImei();

        submitButton.setOnClickListener(this);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This undoes the registration made in onResume.
        this.unregisterReceiver(this.myReceiver);

    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(myReceiver,
                new IntentFilter(Constants.ACTION_HOME));
        // The pending payment resumes only when a provider is now on. Otherwise it stays pending
        // and is checked again on the next resume.
        if (pendingCardNumber != null && (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) {
            String cardNumber = pendingCardNumber;
            pendingCardNumber = null;
            callProcessURL(cardNumber);
        }
    }

    @Override
    public void postResult(String result, String status) {
        // Any status other than success skips parsing and writes the transaction to the offline
        // database.
        if(status.equals(Constants.PAYMENT_WEBSERVICECALLBACK_STATUS_SUCCESS)){

            // The reply is read as "SUC#code#message": the first field decides between parsing a
            // code and showing the raw reply as an error.
            String tranResponse = result.split("#")[0];

            StringBuilder sb = new StringBuilder();



            Calendar calendar = Calendar.getInstance();


            // Writes the current time to standard output only; the dialog text uses formattedDate
            // below.
            System.out.println("Current time => " + calendar.getTime());

            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String formattedDate = df.format(calendar.getTime());

            // This footer, with the distributor code, consumer number and current time, is
            // appended to every error message built below.
            String MessageContent=getResources().getString(R.string.distributor_codeone)+sessionManager.getDistributorCode()+"\n";
            MessageContent+=getResources().getString(R.string.ConsumerNoone)+consumerNo+"\n";

            if(formattedDate!= null && !formattedDate.equals("")){

                MessageContent += "Current Date Time:" + formattedDate + "\n";
            }

            if(tranResponse.equalsIgnoreCase("SUC")){
                // The code field is trimmed, so "SUC# 3" still matches case "3".
                String tranRes = result.split("#")[1].trim();

                // Codes 0 and 2 lead to the limited retry, 3, 4 and 5 to a delivery success
                // message, 8 and 9 to the unlimited retry, and the other letters and digits to an
                // error dialog with the footer.
                switch(tranRes){
                    case "0":

                        showAlertDialogWithRetryButton();
                        break;

                    case "1":
                        sb.append(getResources().getString(R.string.AlreadyDelivered)+"\n"+MessageContent);
                        sb.append("Module : Digital payment process\n");
                        showCustomResponseSuccessAlertDialog(getResources().getString(R.string.Errort),String.valueOf(sb),getResources().getString(R.string.Ok));
                        break;

                    case "2":
                        showAlertDialogWithRetryButton();
                        break;

                    case "3":

                        // A 16-character smart card number gets the plain success dialog; any
                        // other length, or no number at all, gets the smart-card success dialog.
                        if(smartCardNo != null){
                            if(smartCardNo.length()==16){
                                showCustomResponseSuccessAlertDialog(getResources().getString(R.string.Success),getResources().getString(R.string.Successfullydelivered),getResources().getString(R.string.Ok));
                            }else {
                                showCustomResponseSuccessAndSmartAlertDialog(PaymentPogo.this,getResources().getString(R.string.Successfullydelivered));
                            }
                        }else {
                            showCustomResponseSuccessAndSmartAlertDialog(PaymentPogo.this,getResources().getString(R.string.Successfullydelivered));

                        }

                        break;

                    case "4":
                        if(smartCardNo != null){
                            if(smartCardNo.length()==16){
                                showCustomResponseSuccessAlertDialog(getResources().getString(R.string.Success),getResources().getString(R.string.Successfullydelivered),getResources().getString(R.string.Ok));
                            }else {
                                showCustomResponseSuccessAndSmartAlertDialog(PaymentPogo.this,getResources().getString(R.string.Successfullydelivered));
                            }
                        }else {
                            showCustomResponseSuccessAndSmartAlertDialog(PaymentPogo.this,getResources().getString(R.string.Successfullydelivered));

                        }

                        break;

                    case "5":
                        if(smartCardNo != null){
                            if(smartCardNo.length()==16){
                                showCustomResponseSuccessAlertDialog(getResources().getString(R.string.Success),getResources().getString(R.string.Successfullydelivered),getResources().getString(R.string.Ok));
                            }else {
                                showCustomResponseSuccessAndSmartAlertDialog(PaymentPogo.this,getResources().getString(R.string.Successfullydelivered));
                            }
                        }else {
                            showCustomResponseSuccessAndSmartAlertDialog(PaymentPogo.this,getResources().getString(R.string.Successfullydelivered));

                        }

                        break;

                    case "6":
                        sb.append(getResources().getString(R.string.TransactionNotAllowed)+"\n"+MessageContent);
                        sb.append("Module : Digital payment process\n");
                        showCustomResponseSuccessAlertDialog(getResources().getString(R.string.Errort),String.valueOf(sb),getResources().getString(R.string.Ok));
                        break;

                    case "7":
                        sb.append(getResources().getString(R.string.PleaseentereitherConsumerNo_orEZYGASCardNo)+"\n"+MessageContent);
                        sb.append("Module : Digital payment process\n");
                        showCustomResponseSuccessAlertDialog(getResources().getString(R.string.Errort),String.valueOf(sb),getResources().getString(R.string.Ok));
                        break;

                    case "8":

                        showAlertDialogWithRetryAndCancelButtons();
                        break;

                    case "9":

                        showAlertDialogWithRetryAndCancelButtons();

                        break;

                    case "A":
                        sb.append(getResources().getString(R.string.Orderalreadydeliveredorcancelled)+"\n"+MessageContent);
                        sb.append("Module : Digital payment process\n");
                        showCustomResponseSuccessAlertDialog(getResources().getString(R.string.Errort),String.valueOf(sb),getResources().getString(R.string.Ok));
                        break;

                    case "B":
                        sb.append(getResources().getString(R.string.Thisisnotavalidcashmemono)+"\n"+MessageContent);
                        sb.append("Module : Digital payment process\n");
                        showCustomResponseSuccessAlertDialog(getResources().getString(R.string.Errort),String.valueOf(sb),getResources().getString(R.string.Ok));
                        break;

                    case "C":
                        sb.append(getResources().getString(R.string.Nosuchdeliveryboy)+"\n"+MessageContent);
                        sb.append("Module : Digital payment process\n");
                        showCustomResponseSuccessAlertDialog(getResources().getString(R.string.Errort),String.valueOf(sb),getResources().getString(R.string.Ok));
                        break;

                    case "D":
                        sb.append(getResources().getString(R.string.InvalidSystemDate)+"\n"+MessageContent);
                        sb.append("Module : Digital payment process\n");
                        showCustomResponseSuccessAlertDialog(getResources().getString(R.string.Errort),String.valueOf(sb),getResources().getString(R.string.Ok));
                        break;

                    case "E":
                        // "Error" in the third field means retry, and any other text is shown as
                        // the message; without a third field the error is shown alone.
                        String[] parts = result.split("#");
                        if(parts.length > 2 && parts[2].equals("Error")){
                            showAlertDialogWithRetryAndCancelButtons();
                        }else{
                            if(parts.length > 2 && !parts[2].equals("")){
                                sb.append(result.split("#")[2] + "\n"+MessageContent);
                                sb.append("Module : Digital payment process\n");
                            }
                            showCustomResponseSuccessAlertDialog(getResources().getString(R.string.Errort),String.valueOf(sb),getResources().getString(R.string.Ok));
                            break;
                        }
                        break;

                    // An unknown code shows the whole raw reply plus the footer in the error
                    // dialog.
                    default:
                        if(result != null && !result.equals("")){
                            sb.append(result + "\n"+MessageContent);
                            sb.append("Module : Digital payment process\n");
                        }
                        showCustomResponseErrorAlertDialog(getResources().getString(R.string.Errort),String.valueOf(sb),getResources().getString(R.string.Ok));
                        break;
                }

            }else{
                // A first field other than SUC, such as "ERR#x", also shows the whole raw reply
                // with the footer.
                if(result != null && !result.equals("")){
                    sb.append(result + "\n"+MessageContent);
                }
                showCustomResponseErrorAlertDialog(getResources().getString(R.string.Errort),String.valueOf(sb),getResources().getString(R.string.Ok));
            }
        }else{
            storeFailedTransToOfflineDB();
        }
    }

    /**
     * The dialog's button opens the system location settings screen. The payment itself continues
     * in onResume through pendingCardNumber.
     */
    public void startLocationSettings() {

        DialogInterface.OnClickListener alertDialogOnClickListner = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(
                        Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intent);
            }

        };
        showCustomAlertDialogWithListener(getResources().getString(R.string.LocationServicesDisabled),getResources().getString(R.string.Pleaseenablelocationservices),getResources().getString(R.string.Enable),alertDialogOnClickListner);

    }

    /**
     * The amount stored is productPrice, before discount and card fee. The timestamp is epoch
     * seconds as text.
     */
    public void storeFailedTransToOfflineDB(){

        // The payment mode is always "Card" and the reference is the card number read from the
        // reader.
        OfflineDatabaseHelper offlineDatabaseHelper = new OfflineDatabaseHelper(PaymentPogo.this);
        OfflineData offlineData = new OfflineData();

        offlineData.setConsumerNo(consumerNo);

        offlineData.setPaymentMode("Card");

        offlineData.setAmount(productPrice);

        offlineData.setTransRefNo(cardNumber);

        offlineData.setUrl(paymentUrl);

        offlineData.setTimeStamp(String.valueOf(System.currentTimeMillis() / 1000L));

        offlineDatabaseHelper.addOfflineItem(offlineData);

        // A "Failed" dialog follows every insert. On the offline path of callPaymentWebservice it
        // is shown alongside the toast there.
        showCustomResponseSuccessAlertDialog("Failed",Constants.PAYMENT_WEBSERVICE_FAILED_MSG,"OK");


    }
}
