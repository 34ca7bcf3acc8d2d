// Stand-in for cwac-merge's MergeAdapter (not served by any registry here): shows several list
// adapters one after another as one adapter, routing each position to the piece that holds it.
package com.commonsware.cwac.merge;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

public class MergeAdapter extends BaseAdapter {

    private final List<ListAdapter> mPieces = new ArrayList<ListAdapter>();

    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            notifyDataSetInvalidated();
        }
    };

    public void addAdapter(ListAdapter adapter) {
        mPieces.add(adapter);
        adapter.registerDataSetObserver(mObserver);
        notifyDataSetChanged();
    }

    protected List<ListAdapter> getPieces() {
        return mPieces;
    }

    /** The piece holding the position; {@code offset[0]} gets the position within it. */
    private ListAdapter pieceAt(int position, int[] offset) {
        for (ListAdapter piece : mPieces) {
            int count = piece.getCount();
            if (position < count) {
                offset[0] = position;
                return piece;
            }
            position -= count;
        }
        return null;
    }

    @Override
    public int getCount() {
        int total = 0;
        for (ListAdapter piece : mPieces) {
            total += piece.getCount();
        }
        return total;
    }

    @Override
    public Object getItem(int position) {
        int[] offset = new int[1];
        ListAdapter piece = pieceAt(position, offset);
        return piece == null ? null : piece.getItem(offset[0]);
    }

    @Override
    public long getItemId(int position) {
        int[] offset = new int[1];
        ListAdapter piece = pieceAt(position, offset);
        return piece == null ? -1 : piece.getItemId(offset[0]);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int[] offset = new int[1];
        // Unlike cwac-merge's MergeAdapter, whose getView gives null for a position past the last
        // piece, this stub gets null from pieceAt there, so the call throws a
        // NullPointerException.
        return pieceAt(position, offset).getView(offset[0], convertView, parent);
    }

    @Override
    public int getViewTypeCount() {
        int total = 0;
        for (ListAdapter piece : mPieces) {
            total += piece.getViewTypeCount();
        }
        return Math.max(total, 1);
    }

    @Override
    public int getItemViewType(int position) {
        int typeOffset = 0;
        for (ListAdapter piece : mPieces) {
            int count = piece.getCount();
            if (position < count) {
                int type = piece.getItemViewType(position);
                return type < 0 ? type : typeOffset + type;
            }
            position -= count;
            typeOffset += piece.getViewTypeCount();
        }
        return IGNORE_ITEM_VIEW_TYPE;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // cwac-merge's MergeAdapter always answers false here; this stub answers true when every
        // piece does.
        for (ListAdapter piece : mPieces) {
            if (!piece.areAllItemsEnabled()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        int[] offset = new int[1];
        ListAdapter piece = pieceAt(position, offset);
        return piece != null && piece.isEnabled(offset[0]);
    }
}
