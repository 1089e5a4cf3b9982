/*
 * Backs an Android list of banks in which each row is inflated from banklistrow and shows the
 * bank's name and bankIINId, plus an icon that Glide loads by that ID. The adapter keeps the
 * caller's list object itself, so addSectionHeaderItem appends to the same list the caller holds.
 * Header positions are kept in a set and reported as view type 1, and all other rows are type 0.
 */
package com.lannonex.merchantsdk;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;
import java.util.TreeSet;

public class CustomAlertAdapter extends BaseAdapter {

    Context context = null;

    ArrayList<BankModel> bankModels = null;

    private LayoutInflater inflater = null;

    /**
     * Holds indexes into bankModels, which stay correct only while items are appended at the end.
     */
    private TreeSet<Integer> sectionHeaderPositions = new TreeSet<Integer>();

    public CustomAlertAdapter(Activity context, ArrayList<BankModel> bankModels) {
        this.context = context;
        this.inflater = context.getLayoutInflater();
        this.bankModels = bankModels;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Appending puts the header at index size minus one, so with three banks it lands at index 3.
     * notifyDataSetChanged makes the list pick up the new count.
     */
    public void addSectionHeaderItem(BankModel item) {
        bankModels.add(item);
        sectionHeaderPositions.add(bankModels.size() - 1);
        notifyDataSetChanged();
    }

    @Override public int getCount() {
        return bankModels.size();
    }

    @Override public Object getItem(int i) {
        return null;
    }

    @Override public long getItemId(int i) {
        return 0;
    }

    /**
     * Two types let the list recycle header rows apart from ordinary rows, and getItemViewType
     * must return only 0 or 1.
     */
    @Override public int getViewTypeCount() {
        return 2;
    }

    @Override public int getItemViewType(int position) {
        return sectionHeaderPositions.contains(position) ? 1 : 0;
    }

    @Override public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        ViewHolder holder = null;

        BankModel model = bankModels.get(position);
        // Inflates only when there is no recycled row, and caches the three child views in the tag
        // so that reused rows skip the lookups.
        if (convertView == null) {
            holder = new ViewHolder();

            convertView = inflater.inflate(R.layout.banklistrow, null);
            holder.bankNameView = convertView.findViewById(R.id.bank_Name);
            holder.bankIINView = convertView.findViewById(R.id.bankIIN);
            holder.bankIconView = convertView.findViewById(R.id.bankiconId);
            System.out.println(
                "Bank INN number=" + model.getBankIINId() + "bank name=" + model.getBankName());
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Sets the text and icon on every call, because a recycled row still shows the previous
        // position's bank.
        holder.bankNameView.setText(model.getBankName());
        holder.bankIINView.setText(model.getBankIINId());
        // The placeholder logo shows until the icon loads, and the source image is cached on disk.
        Glide.with(context)
            .load("https://qa.merchant-sdk.example/images/bankicons/" + model.getBankIINId() + ".png")
            .placeholder(R.drawable.banklogo)
            .diskCacheStrategy(DiskCacheStrategy.SOURCE)
            .into(holder.bankIconView);

        return convertView;
    }

    private static class ViewHolder {
        TextView bankNameView;
        TextView bankIINView;
        ImageView bankIconView;
    }

}
