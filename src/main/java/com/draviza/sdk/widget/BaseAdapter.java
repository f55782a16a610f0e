/*
 * Shows a list of data items in a RecyclerView, with header views before them and footer views
 * after them, all in one flat run of positions. Headers take positions 0 to headers.size()-1, data
 * items come next, and footers come last. getItemViewType and onBindViewHolder split positions at
 * the same boundaries, so the three lists must not change between a notify call and the binds it
 * triggers. Each header or footer is shown in a FrameLayout holder, while subclasses build and
 * bind data rows through createItemViewHolder and prepareItem, which get a data index with the
 * headers already subtracted.
 */
package com.draviza.sdk.widget;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseAdapter<M> extends RecyclerView.Adapter {

    private final String TAG = this.getClass().getSimpleName();

    /**
     * createItemViewHolder receives TYPE_ITEM unless a subclass overrides getItemViewType, and its
     * own types must avoid 1 and 2, which go to the header/footer holder.
     */
    public static final int TYPE_HEADER = 1;
    public static final int TYPE_FOOTER = 2;
    public static final int TYPE_ITEM = 3;

    /**
     * init can replace this with the caller's list, after which the adapter and the caller work on
     * the same list.
     */
    protected List<M> dataList;

    protected List<View> headers;
    protected List<View> footers;

    public BaseAdapter() {
        dataList = new ArrayList<>();
        headers = new ArrayList<>();
        footers = new ArrayList<>();
    }

    @NonNull
    public abstract RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType);

    public abstract void prepareItem(RecyclerView.ViewHolder holder, int position);

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;
        // The header or footer view is put into this empty frame only at bind time, so a recycled
        // holder can show a different header or footer each time.
        if (viewType == TYPE_HEADER || viewType == TYPE_FOOTER) {
            FrameLayout base = new FrameLayout(parent.getContext());
            base.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            vh = new HeaderFooterViewHolder(base);
        } else {
            vh = createItemViewHolder(parent, viewType);
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (position < headers.size()) {
            View view = headers.get(position);
            prepareHeaderFooter((HeaderFooterViewHolder) holder, view);
        } else if (position >= headers.size() + dataList.size()) {
            // With 2 headers and 5 items, position 8 gives 8 - 5 - 2 = 1, the second footer.
            View view = footers.get(position - dataList.size() - headers.size());
            prepareHeaderFooter((HeaderFooterViewHolder) holder, view);
        } else {
            prepareItem(holder, position - headers.size());
        }

    }

    /**
     * A view can have only one parent, and after recycling that parent may be another holder's
     * frame, so the view is detached from it and this frame is emptied before adding.
     */
    private void prepareHeaderFooter(HeaderFooterViewHolder holder, View view) {
        if (holder.base.getChildCount() > 0) {
            holder.base.removeAllViews();
            if (view.getParent() != null) {

                ((ViewGroup) view.getParent()).removeAllViews();

            }
            holder.base.addView(view);
        } else {
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeAllViews();
            }
            holder.base.addView(view);
        }
    }


    public class HeaderFooterViewHolder extends RecyclerView.ViewHolder {

        FrameLayout base;

        public HeaderFooterViewHolder(View itemView) {
            super(itemView);
            base = (FrameLayout) itemView;
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (position < headers.size())
            return TYPE_HEADER;
        else if (position >= headers.size() + dataList.size())
            return TYPE_FOOTER;
        else return TYPE_ITEM;
    }

    public List<M> getDataList() {
        return dataList;
    }

    /* Header-Footer */

    public void addHeader(View header) {
        if (!headers.contains(header)) {
            headers.add(header);
            notifyItemInserted(headers.size() - 1);
        }
    }

    public void addHeader(View header, int index) {
        if (index >= 0 && index <= headers.size()) {
            if (!headers.contains(header)) {
                headers.add(index, header);
                notifyItemInserted(index);
            }
        }
    }

    public void removeHeader(View header) {
        if (headers.contains(header)) {
            // The position is read before the view leaves the list, since indexOf returns -1
            // afterwards; detaching it from its frame lets it be added again later.
            notifyItemRemoved(headers.indexOf(header));
            headers.remove(header);
            if (header.getParent() != null) {
                ((ViewGroup) header.getParent()).removeView(header);
            }
        }
    }

    public void addFooter(View footer) {
        if (!footers.contains(footer)) {
            footers.add(footer);
            // With 2 headers and 5 items, the first footer goes in at 2 + 5 + 1 - 1 = 7; a footer
            // that is already present is only made visible again.
            notifyItemInserted(headers.size() + dataList.size() + footers.size() - 1);
        } else {
            footer.setVisibility(View.VISIBLE);
        }
    }

    public void showFooter(View footer) {
        if (footers.contains(footer)) {
            footer.setVisibility(View.VISIBLE);
        } else {
            addFooter(footer);
        }
    }

    /**
     * INVISIBLE keeps the footer's row and its space, unlike removeFooter, which drops the row.
     */
    public void hiddenFooter(View footer) {
        if (footers.contains(footer)) {
            footer.setVisibility(View.INVISIBLE);
        }
    }

    public void removeFooter(View footer) {
        if (footers.contains(footer)) {
            notifyItemRemoved(headers.size() + dataList.size() + footers.indexOf(footer));
            footers.remove(footer);
            if (footer.getParent() != null) {
                ((ViewGroup) footer.getParent()).removeView(footer);
            }
        }
    }

    public int getHeaderCount() {
        return headers.size();
    }

    public int getFooterCount() {
        return footers.size();
    }

    public int getContentCount() {
        return dataList.size();
    }


    public List<M> getDatas() {
        return dataList;
    }

    @Override
    public int getItemCount() {
        return headers.size() + dataList.size() + footers.size();
    }

    public M getItem(int position) {
        return dataList.get(position);
    }

    /**
     * A null argument keeps the current list but still refreshes the whole list.
     */
    public void init(List<M> data) {
        if (data != null) {
            dataList = data;
        }
        notifyDataSetChanged();
    }

    public void addItem(final int i, M item) {
        dataList.add(i, item);
        notifyDataSetChanged();
    }

    public void clear() {
        dataList.clear();
        notifyDataSetChanged();
    }

    public void remove(int position) {
        // This takes an adapter position and acts only in the data range: with 2 headers and 5
        // items, only positions 2 to 6 remove anything.
        if (position > headers.size() - 1 && position <= headers.size() + dataList.size() - 1) {
            dataList.remove(position - headers.size());
            notifyItemRemoved(position);
        }
    }

}
