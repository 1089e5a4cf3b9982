package com.norbelor.ezygas.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.SpinnerAdapter;

/**
 * Adds a "nothing selected" row at position 0 in front of a delegate adapter. Any other position p
 * maps to delegate position p - 1.
 */
public class Spinner_NothingSelected_Adapter implements SpinnerAdapter,
        ListAdapter {
    protected Context context;
    protected SpinnerAdapter delegateAdapter;
    protected int nothingSelectedLayout;
    protected int nothingSelectedDropDownLayout;
    protected LayoutInflater layoutInflater;

    /* Constructor for Spinner_NothingSelected_Adapter.
	 * 
	 * 	@param	spinnerAdapter
	 * 				original SpinnerAdapter (as is into your Spinner)
	 * 	@param	nothingSelectedLayout
	 * 				layout for nothing selected (simple TextView)
	 * 	@param	context
	 * 				context
	 */

    public Spinner_NothingSelected_Adapter(SpinnerAdapter spinnerAdapter,
                                       int nothingSelectedLayout, Context context) {
        // -1 means there is no drop-down layout.
        this(spinnerAdapter, nothingSelectedLayout, -1, context);
    }

	/*
	 * Constructor for Spinner_NothingSelected_Adapter.
	 * 
	 * @param spinnerAdapter original SpinnerAdapter (as is into your Spinner)
	 * 
	 * @param nothingSelectedLayout layout for nothing selected
	 * 
	 * @param nothingSelectedDropDownLayout layout for nothing selected
	 * (dropdown)
	 * 
	 * @param context context
	 */

    public Spinner_NothingSelected_Adapter(SpinnerAdapter spinnerAdapter,
                                       int nothingSelectedLayout, int nothingSelectedDropDownLayout,
                                       Context context) {
        this.delegateAdapter = spinnerAdapter;
        this.context = context;
        this.nothingSelectedLayout = nothingSelectedLayout;
        this.nothingSelectedDropDownLayout = nothingSelectedDropDownLayout;
        this.layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        // This provides the View for the Selected Item in the Spinner, not
        // the dropdown (unless dropdownView is not set).
        if (position == 0) {
            return getNothingSelectedView(parent);
        }
        // Passing null stops a recycled view of one kind from being reused for the other.
        return delegateAdapter.getView(position - 1, null, parent);
    }

    /**
     * Inflates nothingSelectedLayout.
     *
     * @see #getView(int, View, ViewGroup)
     */
    protected View getNothingSelectedView(ViewGroup parent) {
        return layoutInflater.inflate(nothingSelectedLayout, parent,
                false);
    }

    @Override
    public int getCount() {
        int count = delegateAdapter.getCount();
        return ((count == 0) ? 0 : count + 1);
        // We don't want to return a nothing selected when
        // there are no items
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Without a drop-down layout the nothing selected row is an empty View.
        return (position == 0) ? ((nothingSelectedDropDownLayout == -1) ? new View(
                context) : getNothingSelectedDropDownView(parent)) : delegateAdapter
                .getDropDownView(position - 1, null, parent);
    }

    /**
     * Inflates nothingSelectedDropDownLayout.
     *
     * @see #getDropDownView(int, View, ViewGroup)
     */
    protected View getNothingSelectedDropDownView(ViewGroup parent) {
        return layoutInflater.inflate(nothingSelectedDropDownLayout,
                parent, false);
    }

    @Override
    public Object getItem(int position) {
        // Row 0 has no item, so null is returned.
        return (position == 0) ? null : delegateAdapter.getItem(position - 1);
    }

    @Override
    public long getItemId(int position) {
        return delegateAdapter.getItemId(position - 1);
    }

    @Override
    public boolean hasStableIds() {
        return delegateAdapter.hasStableIds();
    }

    @Override
    public boolean isEmpty() {
        // Matches getCount, which is 0 exactly when the delegate is empty.
        return delegateAdapter.isEmpty();
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        // Observers go to the delegate so that its data changes refresh the spinner.
        delegateAdapter.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        delegateAdapter.unregisterDataSetObserver(observer);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
        // Prevent onItemClick from being called for the nothing selected row
    }

    @Override
    public boolean isEnabled(int position) {
        return position != 0;
        // Don't allow the nothing selected row to be selected
    }

    @Override
    public int getItemViewType(int position) {
        // Row 0 takes the extra, highest view type. For example, a delegate with 1 type gives
        // items type 0 and row 0 type 1.
        return (position == 0) ? getViewTypeCount() - 1 : delegateAdapter
                .getItemViewType(position - 1);
    }

    @Override
    public int getViewTypeCount() {
        return delegateAdapter.getViewTypeCount() + 1;
        // Increment because we also added an View
    }
}
