/*
 * Runs a portrait screen that links to a card reader over Bluetooth through the mpos library and
 * passes a typed smart card number back to its caller. A button creates the library object on
 * first use and opens a dialog. Its Connect item connects by the typed address, else by the typed
 * name, else starts a scan shown in a second dialog, and picking a scanned row connects by that
 * row's address. Library callbacks post their screen updates through one shared Handler. Closing
 * Bluetooth or typing into the card number field ends the activity.
 */
package com.norbelor.ezygas;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.norbelor.ezygas.adapter.PageChangeListenter;
import com.norbelor.ezygas.adapter.ViewPager_Adapter;
import com.norbelor.ezygas.fragments.Tab_Demo;
import com.norbelor.ezygas.utils.Constants;

import java.util.ArrayList;
import java.util.List;

import mpos.sdk.lib.BTLib;
import mpos.sdk.lib.CommonLib;
import mpos.sdk.lib.interfaces.BluetoothListener;
import mpos.sdk.lib.interfaces.CommandListener;
import mpos.sdk.lib.model.DevItem;

/**
 * Registers itself with the library as both the Bluetooth and the command listener; only the
 * Bluetooth callbacks do anything, and the command callbacks are empty.
 */
@SuppressLint("NewApi") public class MainActivity extends FragmentActivity implements BluetoothListener,CommandListener{
    public static final String TAG = "Main";
    public static final String BT_TAG = "zzz";
    /**
     * Set in onCreate and used as the context for the library and for both dialog builders.
     */
    private static MainActivity mPosActivity = null;
    /**
     * Refers to the same object as btLib while Bluetooth is open, and is cleared with it in
     * closeBluetooth; being public static, other classes can read it through MainActivity.
     */
    public static CommonLib commonLib = null;
    private ClickHandler click = null;
    public BTLib btLib = null;
    /**
     * Zero means no mode chosen yet: the first library creation reads the library's own mode into
     * it, and any later creation pushes the saved mode back in.
     */
    private int btMode = 0;

    private EditText smartCardNumEdit;

    /***************************Viewpager******************************/
    private ViewPager viewpager_Mpos;
    private ArrayList<Fragment> fragments;
    private ArrayList<String> title;
    private ViewPager_Adapter viewPager_Adapter;
    public PageChangeListenter viewPageChange;
    private Button btn_Bluetooth_Mode;
    public static int page;
    public static TextView tv_Msg;

    /**
     * Creates and starts the library only once: if it already exists the result is true at once,
     * otherwise it is whatever btStart returns. Any exception during setup leaves btLib null and
     * returns false, so the next call tries again from scratch.
     */
    private boolean createBluetooth(){
        boolean ret;
        try{
            if(btLib==null){
                btLib = new BTLib(mPosActivity,true,true);
                commonLib = btLib;
                if(btMode==0)
                    btMode = btLib.getBTMode();
                else
                    btLib.setBTMode(btMode);
                // Listeners are attached before btStart, so any callback fired while starting
                // already has somewhere to go.
                btLib.setCommandListener(this);
                btLib.setBTListener(this);

                Log.v(BT_TAG, "BTlib create!!");
                ret = btLib.btStart();
            }else{
                ret = true;
            }
        }catch(Exception e){
            e.printStackTrace();
            Log.v(BT_TAG, "BT initial failed : "+e.toString());
            btLib = null;
            ret = false;
        }
        return ret;
    }

    private void disconnectBTDevice(){
        if(btLib!=null){
            btLib.disconnectBTDevice();
        }
    }

    /**
     * Needs click to be set beforehand, since the mode button receives it here; onCreate creates
     * the ClickHandler just before calling this.
     */
    private void findView() {
        tv_Msg = findViewById(R.id.tv_msg);
        btn_Bluetooth_Mode = findViewById(R.id.btn_bluetooth_mode);
        btn_Bluetooth_Mode.setOnClickListener(click);

        /*************Viewpager*****************/
        viewpager_Mpos=findViewById(R.id.vp_mpos);

        fragments=new ArrayList<Fragment>();
        fragments.add(new Tab_Demo());

        title=new ArrayList<String>();
        title.add("Demo");

        viewPager_Adapter=new ViewPager_Adapter(
                getSupportFragmentManager(),fragments,title);
        // The offscreen limit equals the page count (one here), so every page stays alive when
        // another page is shown.
        viewpager_Mpos.setOffscreenPageLimit(fragments.size());
        viewpager_Mpos.setAdapter(viewPager_Adapter);

        viewPageChange = new PageChangeListenter();
        viewpager_Mpos.setOnPageChangeListener(viewPageChange);
    }


    /**
     * Face 0 asks for landscape and any other value asks for portrait, so the 1 passed by onCreate
     * gives portrait.
     */
    public void SetScreen(Activity act,int face){
        if(face==0)
            act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        else
            act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /*****************"Connect" button and "State" dialog*******************/
    Handler handler = new Handler();
    AlertDialog scanDialog = null;
    /**
     * Scan rows are "name address" strings shown by the scan list; scanSignals holds the matching
     * signal text at the same index, but the adapter does not display it.
     */
    List<String> scanNames = new ArrayList<String>();
    List<String> scanSignals = new ArrayList<String>();
    ArrayAdapter<String> scanAdapter;
    EditText btNameEdit;
    EditText btAddressEdit;
    /**
     * Name and address of the device last picked from the scan list, used to refill the Connect
     * dialog fields; closeBluetooth clears them.
     */
    public String mBt_name = null;
    public String mBt_address = null;
    /**
     * The open Connect/Disconnect dialog, or null; callbacks test it before touching its fields.
     */
    AlertDialog btDialog = null;


    /**
     * Adds a found device only while the scan dialog is open, and only if the same name-address
     * string is not listed yet. For example, two reports of "Reader AA:BB:CC:DD:EE:FF" produce one
     * row.
     */
    public void addToScaningWindow(String bt_info, String bt_rssi){
        if(scanDialog!=null){
            if(!scanNames.contains(bt_info)){
                scanNames.add(bt_info);
                scanSignals.add(bt_rssi);
                scanAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Does nothing if Bluetooth was never opened. Otherwise it detaches the command listener
     * before stopping the library and the Bluetooth listener after, drops both library references
     * and the remembered device, then finishes the activity.
     */
    public void closeBluetooth(){
        if(btLib!=null){
            tv_Msg.setText("Bluetooth Mode  -  Close !!");
            btLib.setCommandListener(null);
            btLib.btStop();
            btLib.setBTListener(null);

            btLib = null;
            commonLib = null;
            mBt_name = null;
            mBt_address = null;

            finish();
        }
    }

    /**
     * Builds the scan dialog over scanNames, so rows that addToScaningWindow adds later appear
     * after notifyDataSetChanged; assigning scanDialog is what lets those additions through.
     */
    public void createScanningWindow(){
        AlertDialog.Builder builder = new AlertDialog.Builder(mPosActivity);
        builder.setTitle("Bluetooth Scanning");

        LayoutInflater layoutInflater = getLayoutInflater();
        View addLayout = layoutInflater.inflate(R.layout.scandialog, null);
        ListView lv2 = addLayout.findViewById(R.id.lv2);

        scanAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,scanNames);
        lv2.setAdapter(scanAdapter);
        lv2.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
                if(btLib==null)
                    return;
                String bt_info = scanNames.get(position);
                try{
                    // entries are "<name> <address>"
                    int index = bt_info.lastIndexOf(" ");
                    // Splitting at the last space keeps names that contain spaces whole: "My
                    // Reader AA:BB:CC:DD:EE:FF" gives the name "My Reader" and the address
                    // "AA:BB:CC:DD:EE:FF". A row with no space is ignored.
                    if(index==-1)
                        return;
                    mBt_name = bt_info.substring(0, index);
                    mBt_address = bt_info.substring(index+1);
                    Log.d(TAG, "-------BT_name="+mBt_name+" BT_address="+mBt_address+"----------");
                }catch(NullPointerException e){
                    e.printStackTrace();
                    return;
                }
                // Only the address is used to connect, and the status line changes only when the
                // library accepts the request; the connected callback later closes this dialog.
                if(btLib.connectBTDeviceByAddress(mBt_address)){
                    tv_Msg.setText("Bluetooth Mode  -  Connectting..." + bt_info);
                }
            }
        });

        builder.setView(addLayout);
        builder.setNegativeButton("Cancel",new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                destroyScanningWindow();
            }
        });

        scanDialog = builder.create();
        scanDialog.show();
        tv_Msg.setText("Bluetooth Mode  - Scanning....");
    }

    /**
     * Clearing both lists makes the next scan start empty, and nulling scanDialog makes
     * addToScaningWindow drop any late results.
     */
    public void destroyScanningWindow(){
        if(scanDialog!=null){
            scanNames.clear();
            scanSignals.clear();
            scanDialog.dismiss();
            scanDialog = null;
        }
    }

    /***********Bluetooth mode button********************/
    private class ClickHandler implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if(v == btn_Bluetooth_Mode){
                // If no library exists and creating one fails, the status line reports it and
                // creation is tried once more with its result unused. The dialog therefore opens
                // only on a later press.
                if(btLib==null && !createBluetooth()){
                    tv_Msg.setText("Bluetooth Mode - not support Bluetooth or BT-Mode error!");
                    createBluetooth();
                }else{
                    String[] items = new String[]{"Connect","Disconnect"};

                    AlertDialog.Builder builder = new AlertDialog.Builder(mPosActivity);
                    builder.setTitle("Bluetooth Mode");

                    LayoutInflater inflater = getLayoutInflater();
                    View addLayout = inflater.inflate(R.layout.btdialog, null);
                    ListView lv = addLayout.findViewById(R.id.lv);
                    lv.setAdapter(new ArrayAdapter<String>(MainActivity.this,
                            android.R.layout.simple_list_item_1,items));

                    btNameEdit = addLayout.findViewById(R.id.et_bt_name);
                    btAddressEdit = addLayout.findViewById(R.id.et_bt_address);

                    // Prefills the fields with the device chosen in an earlier scan, if there was
                    // one.
                    if(mBt_name!=null)
                        btNameEdit.setText(mBt_name);
                    if(mBt_address!=null)
                        btAddressEdit.setText(mBt_address);

                    lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
                        @Override
                        public void onItemClick(AdapterView<?> parent,
                                                View view, int position, long id) {
                            if(position==0){
                                String connect_name = btNameEdit.getText().toString();
                                String connect_address = btAddressEdit.getText().toString();
                                if(btLib==null)
                                    createBluetooth();
                                // A typed address takes precedence over a typed name. With both
                                // fields empty a scan starts, and its dialog opens only if the
                                // library accepted the scan.
                                if(!connect_address.isEmpty()){
                                    if(!btLib.connectBTDeviceByAddress(connect_address))
                                        tv_Msg.setText("Bluetooth Mode - Connect to " + connect_address + " fail");
                                }else if(!connect_name.isEmpty()){
                                    if(!btLib.connectBTDeviceByName(connect_name))
                                        tv_Msg.setText("Bluetooth Mode - Connect to " + connect_name + " fail");
                                    else
                                        tv_Msg.setText("Bluetooth Mode - Connectting to name ");
                                }else{
                                    // The scan uses btMode, which createBluetooth filled from the
                                    // library the first time it ran.
                                    if(!btLib.scanBTDevice(btMode))
                                        tv_Msg.setText("Bluetooth Mode - Scan failed ");
                                    else
                                        createScanningWindow();
                                }
                            }else if(position==1){
                                disconnectBTDevice();
                            }
                        }
                    });

                    builder.setView(addLayout);
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancel tears everything down: closeBluetooth stops the library and
                            // finishes the activity, then any scan dialog and this dialog are
                            // closed.
                            closeBluetooth();
                            destroyScanningWindow();
                            dialog.dismiss();
                            btDialog = null;
                        }
                    });

                    btDialog = builder.create();
                    // Clearing these flags lets the name and address fields take focus and the
                    // soft keyboard. The input mode below keeps the keyboard hidden when the
                    // dialog opens and pans the window instead of resizing it.
                    btDialog.getWindow().clearFlags(WindowManager.
                            LayoutParams.FLAG_NOT_FOCUSABLE|
                            WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                    btDialog.getWindow().setSoftInputMode(WindowManager.
                            LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN|
                            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                    btDialog.show();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Assigned before anything else uses it, since createBluetooth and the dialog builders
        // take it as their context.
        this.mPosActivity = this;
        SetScreen(mPosActivity, 1);
        smartCardNumEdit = findViewById(R.id.et_smartcartnum);
        // Keeps the screen on while this activity is shown.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.getWindow().setSoftInputMode(WindowManager.
                LayoutParams.SOFT_INPUT_STATE_HIDDEN|
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Must come before findView, which hands this listener to the mode button.
        click = new ClickHandler();
        findView();

        // Any edit, even a single character, returns the field's current text under NUMBER with
        // result code MPSERESULTCODE, shuts Bluetooth down and finishes. closeBluetooth finishes
        // only when a library exists, so the later finish covers the case where none does.
        smartCardNumEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Intent intent = new Intent();
                intent.putExtra("NUMBER", smartCardNumEdit.getText().toString());
                setResult(Constants.MPSERESULTCODE, intent);
                closeBluetooth();
                finish();

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Command callbacks from the library are accepted here but take no action.
     */
    @Override public void onTerminalStatus(int id, String s){}
    @Override public void onGetPIN(String pinBlock){}
    @Override public void onGetTerminalVersion(String version){}
    @Override public void onGetDeviceSN(String sn){}
    @Override public void onGetDeviceBattery(int level,String version){}
    @Override public void onGetDeviceSleepTime(int time){}
    @Override public void onICCardStatus(int slot,String status){}
    @Override public void onICCardPowerOn(String ATRdata){}
    @Override public void onICCardAccess(String status){}
    @Override public void onGetMagCardData(String trackData1, String trackData2,String trackData3,String fieldSize123){}
    @Override public void onGetCardInfo(String cardInfo,String cardNumber, String hashedCardNumber,String maskedCardNumber) {}
    @Override public void onTransactionAid(String[] allAID){}
    @Override public void onTransactionRequestDisplay(int statusID,String status){}
    @Override public void onTransactionPinEnter(){}
    @Override public void onTransactionRequestCheckServerConnectivity(){}
    @Override public void onTransactionRequestPin(){}
    @Override public void onTransactionBatchData(String batchData){}
    @Override public void onTransactionRequestOnlineProcess(String tlvData){}

    @Override
    public void onTransactionResult(int transResult, String decodeData) {
    }

    @Override
    public void onTransactionLogGetCount(int networkID) {
    }

    @Override
    public void onTransactionLogGet(String logData) {
    }

    /**
     * Like every Bluetooth callback below, this posts its work to handler, so the status line
     * changes on the UI thread that created the activity.
     */
    @Override
    public void onBluetoothDeviceBounding() {
        handler.post(new Runnable(){
            @Override
            public void run() {
                tv_Msg.setText("Bluetooth Mode  -  Bounding...");
                Log.v(BT_TAG, "onBluetoothDeviceBounding()");
            }
        });
    }

    @Override
    public void onBluetoothDeviceBoundSuccess() {
        handler.post(new Runnable(){
            @Override
            public void run() {
                tv_Msg.setText("Bluetooth Mode  -  Bounded");
                Log.v(BT_TAG, "onBluetoothDeviceBoundSuccess()");
            }
        });
    }

    @Override
    public void onBluetoothDeviceBoundFailed() {
        handler.post(new Runnable(){
            @Override
            public void run() {
                tv_Msg.setText("Bluetooth Mode  -  Bound failed");
                Log.v(BT_TAG, "onBluetoothDeviceBoundFailed()");
            }
        });
    }

    @Override
    public void onBluetoothDeviceConnected() {
        handler.post(new Runnable(){
            @Override
            public void run() {
                // Closes any scan dialog and shows the remembered device in a still-open Connect
                // dialog. It then leaves the filled fields visible for 600 ms before closing that
                // dialog.
                destroyScanningWindow();
                if(btDialog!=null){
                    btNameEdit.setText(mBt_name);
                    btAddressEdit.setText(mBt_address);
                }
                tv_Msg.setText("Bluetooth Mode  -  Connected");
                Log.v(BT_TAG, "onBluetoothDeviceConnected()");
                handler.postDelayed(new Runnable(){
                    @Override
                    public void run() {
                        // Checks btDialog again, because Cancel or another callback may have
                        // closed it during the delay.
                        if(btDialog!=null){
                            btDialog.dismiss();
                            btDialog = null;
                        }
                    }
                }, 600);
            }
        });
    }

    @Override
    public void onBluetoothDeviceConnecting() {
        handler.post(new Runnable(){
            @Override
            public void run() {
                tv_Msg.setText("Bluetooth Mode  -  Connectting....");
                Log.v(BT_TAG, "onBluetoothDeviceConnecting()");
            }
        });
    }

    @Override
    public void onBluetoothDeviceConnectFailed() {
        handler.post(new Runnable(){
            @Override
            public void run() {
                // A failed connect closes the Connect dialog but leaves any scan dialog open for
                // another pick.
                if(btDialog!=null){
                    btDialog.dismiss();
                    btDialog = null;
                }
                tv_Msg.setText("Bluetooth Mode  -  Connect failed");
                Log.v(BT_TAG, "onBluetoothDeviceConnectFailed()");
            }
        });
    }

    @Override
    public void onBluetoothDeviceFound(DevItem item) {

        // Copied to a final local so the posted Runnable can read it.
        final DevItem item_device = item;
        handler.post(new Runnable(){
            @Override
            public void run() {
                String bt_info = item_device.dev_name;
                // A missing or empty name is shown as the text null, which keeps the
                // name-space-address shape that the scan list's click handler splits.
                if(bt_info==null||bt_info.isEmpty())
                    bt_info = "null";
                // The signal strength goes into scanSignals as text with a db suffix.
                addToScaningWindow(bt_info+" "+item_device.dev_address,
                        item_device.dev_rssi+"db");
                Log.v(BT_TAG, "onBluetoothDeviceFound()"+bt_info+" "+item_device.dev_address);
            }
        });
    }

    @Override
    public void onBluetoothDeviceDisconnected() {
        handler.post(new Runnable(){
            @Override
            public void run() {
                // A disconnect closes the Connect dialog, just as a failed connect does.
                if(btDialog!=null){
                    btDialog.dismiss();
                    btDialog = null;
                }
                tv_Msg.setText("Bluetooth Mode  -  Not connect");
                Log.v(BT_TAG, "onBluetoothDeviceDisconnected()");
            }
        });
    }

    @Override
    public void onBluetoothDeviceScaning() {
        handler.post(new Runnable(){
            @Override
            public void run() {
                Log.v(BT_TAG, "onBluetoothDeviceScaning()");
            }
        });
    }

    @Override
    public void onBluetoothDeviceScanOver() {
        handler.post(new Runnable(){
            @Override
            public void run() {
                Log.v(BT_TAG, "onBluetoothDeviceScanOver()");
                tv_Msg.setText("Bluetooth Mode  -  Scan Over");
                // If no device was found the scan dialog is closed; otherwise it stays open so a
                // device can be chosen.
                if(scanNames.isEmpty())
                    destroyScanningWindow();
            }
        });
    }

    @Override
    public void onBluetoothState(final boolean enable) {
        handler.post(new Runnable(){
            @Override
            public void run() {
                // Shows the adapter's on or off state as the library reports it.
                tv_Msg.setText("Bluetooth Mode  -  bluetooth is "+(enable?"enable":"disable"));
            }
        });
    }



}
