/*
 * Collects a weight, either read from a paired Bluetooth scale or typed by hand, and passes it on
 * with the order details the screen was started with. onCreate copies the incoming extras into
 * fields, looks for the bonded device named WSI, and then connects on a background thread. Once
 * the link is up, startReader runs a thread that splits the serial stream into newline-ended lines
 * and writes each one into the weight field. The button sends every stored value plus the weight
 * to DisplayActivity or to Payment, depending on payment_type. While resumed, the ACTION_HOME
 * broadcast closes the screen.
 */
package com.norbelor.ezygas.PDC;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.norbelor.ezygas.DisplayActivity;
import com.norbelor.ezygas.Payment;
import com.norbelor.ezygas.R;
import com.norbelor.ezygas.SmartLPG;
import com.norbelor.ezygas.utils.Constants;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;
import java.util.UUID;

public class WeightLPG extends SmartLPG implements View.OnClickListener {
    BluetoothAdapter bluetoothAdapter;
    BluetoothSocket bluetoothSocket;
    BluetoothDevice bluetoothDevice;

    OutputStream outputStream;
    InputStream inputStream;
    Thread readerThread;

    TextView statusLabel;
    /**
     * Bytes of the current, unfinished line; receiveLength counts how many are filled. startReader
     * resets both, and after that only the reader thread touches them.
     */
    byte[] receiveBuffer;
    int receiveLength;

    /**
     * Volatile so that a write from the UI thread in onDestroy, or from the reader itself after an
     * IOException, is seen by the reader loop.
     */
    volatile boolean stopReading;

    private static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 100;

    EditText weightInput;

    /**
     * Order details that onCreate copies from the starting intent, all but PaymentVendor, and that
     * onClick passes unchanged to the next screen.
     */
    String actualProdPrice, consumerNo, consFlag, cashMemoOrInvoiceNo,
            transactionRef, consumerNumber, PaymentVendor, CashMemoDate,
            ucid, discount, smartCardNo, paymentFlag, eligibleDiscount, closeType, availableBalance, quantity, payment_type;
    Button lpgWeightButton;
    TextView cashMemoNoView, cashMemoDateView;

    /**
     * Stores the first bonded device named WSI in bluetoothDevice; if none matches, the field
     * stays null and openConnection later throws an IOException.
     */
    void selectBondedDevice() {
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            statusLabel.setText("No bluetooth adapter available");
            return;
        }

        if (!bluetoothAdapter.isEnabled()) {
            Intent enableBluetooth = new Intent(
                    BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // Asks the user to turn Bluetooth on but does not wait for the answer; the
            // bonded-device lookup below runs straight away.
            startActivityForResult(enableBluetooth, 0);
        }

        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        if (pairedDevices.size() > 0) {
            for (BluetoothDevice pairedDevice : pairedDevices) {
                if (pairedDevice.getName().equals("WSI")) {
                    bluetoothDevice = pairedDevice;
                    statusLabel.setText("Bluetooth Device Found");
                    break;
                }
            }
        }
    }

    /**
     * Runs off the UI thread, since connect() blocks; the reader and the label are started on the
     * UI thread once the link is up.
     */
    void openConnection() throws IOException {
        if (bluetoothDevice == null) {
            throw new IOException("No paired scale");
        }
        UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"); //Standard SerialPortService ID
        bluetoothSocket = bluetoothDevice.createRfcommSocketToServiceRecord(uuid);
        bluetoothSocket.connect();
        outputStream = bluetoothSocket.getOutputStream();
        inputStream = bluetoothSocket.getInputStream();

        // startReader must run on the UI thread because it creates its Handler there, and that is
        // what lets the reader's posts touch the weight field.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                startReader();
                statusLabel.setText("Bluetooth Opened");
            }
        });
    }

    void startReader() {
        // Bound to the looper of the calling thread, the UI thread here, so the posted updates run
        // where views may be changed.
        final Handler handler = new Handler();
        stopReading = false;
        receiveLength = 0;
        receiveBuffer = new byte[1024];
        readerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Polls available() instead of blocking in read, so between checks the loop can
                // notice stopReading or an interrupt.
                while (!Thread.currentThread().isInterrupted() && !stopReading) {
                    try {
                        int count = inputStream.available();
                        if (count > 0) {
                            byte[] buffer = new byte[count];
                            // Reads only the bytes already reported as available; a line can
                            // arrive split over several passes, and its first part waits in
                            // receiveBuffer.
                            inputStream.read(buffer);
                            for (int i = 0; i < count; i++) {
                                final byte b = buffer[i];
                                // A newline ends a line: the bytes 1, 2, '.', 5 and then '\n'
                                // leave receiveLength at 4, give the string "12.5", and reset the
                                // count for the next line. The newline itself is never stored.
                                if (b == '\n') {
                                    byte[] temp = new byte[receiveLength];
                                    System.arraycopy(receiveBuffer, 0, temp, 0, temp.length);
                                    final String str = new String(temp, "US-ASCII");
                                    receiveLength = 0;
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Each complete line replaces the field's whole text,
                                            // so the latest reading wins.
                                            weightInput.setText(str);
                                        }
                                    });
                                } else {
                                    receiveBuffer[receiveLength++] = b;
                                }
                            }
                        }
                    } catch (IOException e) {
                        // Any read failure, including one caused by onDestroy closing the socket,
                        // ends the loop.
                        stopReading = true;
                    }
                }
            }
        });
        readerThread.start();
    }

    public void onClick(View v) {
        String weightofLpg= weightInput.getText().toString();
        // A case-insensitive match on A sends the data to DisplayActivity; any other value goes to
        // Payment.
        if (payment_type.equalsIgnoreCase("A")) {
            Intent intent = new Intent(getApplicationContext(),
                    DisplayActivity.class);
            intent.putExtra("actualProdPrice", actualProdPrice);
            intent.putExtra("consumerNo", consumerNo);
            intent.putExtra("consflag", consFlag);
            intent.putExtra("cashMemoOrinvoiceNo", cashMemoOrInvoiceNo);
            intent.putExtra("transationRef", transactionRef);
            intent.putExtra("Consumer_Number", consumerNumber);
            intent.putExtra("CashMemoDate", CashMemoDate);
            intent.putExtra("smartcardno", smartCardNo);
            intent.putExtra("discount", discount);
            intent.putExtra("eligible_discount", eligibleDiscount);
            intent.putExtra("close_type", closeType);
            intent.putExtra("available_balance", availableBalance);
            intent.putExtra("quantity", quantity);
            intent.putExtra("ucid", ucid);
            intent.putExtra("paymentflag", paymentFlag);
            intent.putExtra("PaymentVendor", PaymentVendor);
            intent.putExtra("payment_type", payment_type);
            // The weight is whatever the field holds now, whether it came from the scale or was
            // typed.
            intent.putExtra("lpgweight", weightofLpg);
            startActivity(intent);
        } else {
            // This branch sends the same extras except PaymentVendor and payment_type.
            Intent intent = new Intent(getApplicationContext(),
                    Payment.class);
            intent.putExtra("actualProdPrice", actualProdPrice);
            intent.putExtra("consumerNo", consumerNo);
            intent.putExtra("consflag", consFlag);
            intent.putExtra("cashMemoOrinvoiceNo", cashMemoOrInvoiceNo);
            intent.putExtra("transationRef", transactionRef);
            intent.putExtra("Consumer_Number", consumerNumber);
            intent.putExtra("CashMemoDate", CashMemoDate);
            intent.putExtra("smartcardno", smartCardNo);
            intent.putExtra("discount", discount);
            intent.putExtra("eligible_discount", eligibleDiscount);
            intent.putExtra("close_type", closeType);
            intent.putExtra("available_balance", availableBalance);
            intent.putExtra("quantity", quantity);
            intent.putExtra("ucid", ucid);
            intent.putExtra("paymentflag", paymentFlag);
            intent.putExtra("lpgweight", weightofLpg);
            startActivity(intent);
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weight_lpg);
        consFlag = getIntent().getStringExtra("consflag");

        actualProdPrice = getIntent().getStringExtra("actualProdPrice");
        lpgWeightButton = findViewById(R.id.lpgweight);
        consumerNo = getIntent().getStringExtra("consumerNo");
        cashMemoOrInvoiceNo = getIntent().getStringExtra(
                "cashMemoOrinvoiceNo");
        transactionRef = getIntent().getStringExtra("transationRef");
        consumerNumber = getIntent().getStringExtra("Consumer_Number");
        CashMemoDate = getIntent().getStringExtra("CashMemoDate");
        smartCardNo = getIntent().getStringExtra("smartcardno");
        discount = getIntent().getStringExtra("discount");
        eligibleDiscount = getIntent().getStringExtra("eligible_discount");
        closeType = getIntent().getStringExtra("close_type");
        availableBalance = getIntent().getStringExtra("available_balance");
        quantity = getIntent().getStringExtra("quantity");
        ucid = getIntent().getStringExtra("ucid");
        paymentFlag = getIntent().getStringExtra("paymentflag");
        payment_type = getIntent().getStringExtra("payment_type");
        cashMemoNoView = findViewById(R.id.wcashmemono);
        cashMemoDateView = findViewById(R.id.wcashmemodate);
        weightInput = findViewById(R.id.elpgweight);
        statusLabel = findViewById(R.id.label);

        cashMemoNoView.setText(":" + cashMemoOrInvoiceNo);
        cashMemoDateView.setText(":" + CashMemoDate);
        // A connection failure, or no paired scale, is swallowed, so the screen still opens and the
        // weight can be typed by hand.
        selectBondedDevice();
        // selectBondedDevice has already run on the UI thread, so bluetoothDevice, or null, is set
        // before this thread reads it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    openConnection();
                } catch (IOException ex) {
                }
            }
        }).start();

        lpgWeightButton.setOnClickListener(this);
    }

    /**
     * Ends this screen when the ACTION_HOME broadcast arrives; it is registered in onResume and
     * unregistered in onDestroy.
     */
    public BroadcastReceiver myReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Tells the reader loop to stop on its next pass.
        stopReading = true;
        // Closing the socket also ends a connect still under way.
        if (bluetoothSocket != null) {
            try {
                bluetoothSocket.close();
            } catch (IOException e) {
            }
        }
        // Needs the receiver that onResume registered; unregistering a receiver that was never
        // registered throws IllegalArgumentException.
        unregisterReceiver(myReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(myReceiver, new IntentFilter(Constants.ACTION_HOME));
    }
}
