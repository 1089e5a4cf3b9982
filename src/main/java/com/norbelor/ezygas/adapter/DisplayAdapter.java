/*
 * Shows a list of SyncData records, one row per record, each row listing the record's consumer,
 * order, cash memo, refill, contact, card, status and update fields. getView inflates a row only
 * when no recycled row is offered, keeping its text views in a ViewHolder stored as the row's tag.
 * On every call it fills those views from the record at that position.
 */
package com.norbelor.ezygas.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.norbelor.ezygas.R;
import com.norbelor.ezygas.data.SyncData;

import java.util.ArrayList;

public class DisplayAdapter extends BaseAdapter {
    Context context;
    /**
     * Keeps the caller's list itself rather than a copy, so changes to it show after
     * notifyDataSetChanged.
     */
    ArrayList<SyncData> items;

    public DisplayAdapter(Context context, ArrayList<SyncData> items) {

        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the ID, so an ID follows the position, not the record, when the
        // list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final SyncData item = items.get(position);
        ViewHolder holder;
        // If holder not exist then locate all view from UI file.
        if (convertView == null) {
            // inflate UI from XML file
            holder = new ViewHolder();
            // attachToRoot is false because the list attaches the row itself; passing parent still
            // lets the layout's own size parameters apply.
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.adapter_displaysyncdataitems, parent, false);
            // get all UI view

            holder.idView = convertView.findViewById(R.id.adapter_id);
            holder.consumerNoView = convertView.findViewById(R.id.adapter_consumerno);
            holder.consumerNameView = convertView.findViewById(R.id.adapter_consumername);
            holder.distributorCodeView = convertView.findViewById(R.id.adapter_distributorcode);
            holder.orderNoView = convertView.findViewById(R.id.adapter_orderno);
            holder.orderDateView = convertView.findViewById(R.id.adapter_orderdate);
            holder.cashMemoNoView = convertView.findViewById(R.id.adapter_cashmemono);
            holder.cashMemoDateView = convertView.findViewById(R.id.adapter_cashmemodate);
            holder.refillQuantityView = convertView.findViewById(R.id.adapter_refillquantity);
            holder.refillPriceView = convertView.findViewById(R.id.adapter_refillprice);
            holder.mobileNoView = convertView.findViewById(R.id.adapter_mobileno);
            holder.emailAddressView = convertView.findViewById(R.id.adapter_emailaddress);
            holder.dacCodeView = convertView.findViewById(R.id.adapter_daccode);
            holder.smartCardNoView = convertView.findViewById(R.id.adapter_smartcardno);
            holder.statusView = convertView.findViewById(R.id.adapter_status);
            holder.remarksView = convertView.findViewById(R.id.adapter_remarks);
            holder.deliveryDateView = convertView.findViewById(R.id.adapter_deliverydate);
            holder.updateView = convertView.findViewById(R.id.adapter_update);

            // The tag is what lets a recycled row skip the findViewById lookups.
            convertView.setTag(holder);
            // The background is set only on new rows; a recycled row keeps the one it got when it
            // was made.
            convertView.setBackgroundResource(R.drawable.rounded_black);
        } else {
            // Load holder
            holder = (ViewHolder) convertView.getTag();
        }
        // set view value
        holder.idView.setText(item.getID());
        holder.consumerNoView.setText(item.getConsumerno());
        holder.consumerNameView.setText(item.getConsumername());
        holder.distributorCodeView.setText(item.getDistributorcode());
        holder.orderNoView.setText(item.getOrderno());
        holder.orderDateView.setText(item.getOrderdate());
        holder.cashMemoNoView.setText(item.getCashmemono());
        holder.cashMemoDateView.setText(item.getCashmemodate());
        holder.refillQuantityView.setText(item.getRefillquantity());
        holder.refillPriceView.setText(item.getRefillprice());
        holder.mobileNoView.setText(item.getMobileno());
        holder.emailAddressView.setText(item.getEmailaddress());
        holder.dacCodeView.setText(item.getDaccode());
        holder.smartCardNoView.setText(item.getSmartCardno());
        holder.statusView.setText(item.getStatus());
        holder.remarksView.setText(item.getRemarks());
        holder.deliveryDateView.setText(item.getDeliverydate());
        holder.updateView.setText(item.getUpdate());
        return convertView;
    }

    /**
     * Holds one row's text views so they are looked up once per inflated row.
     */
    class ViewHolder {
        TextView idView, distributorCodeView, consumerNoView, consumerNameView, orderNoView, orderDateView
                , cashMemoNoView, cashMemoDateView, refillQuantityView, refillPriceView,
                mobileNoView, emailAddressView, dacCodeView, statusView, remarksView, deliveryDateView, smartCardNoView, updateView;
    }
}
