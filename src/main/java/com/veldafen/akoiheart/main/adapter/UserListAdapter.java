/*
 * Shows one row per user from the list it holds by reference, reusing the scanned-device row
 * layout with its address line hidden. Each bind attaches click and long-click handlers that pass
 * that row's user to the listener set through setOnMyItemClickListener. The listener is looked up
 * at click time, so a listener set after binding still receives clicks, and with none set a tap
 * does nothing.
 */
package com.veldafen.akoiheart.main.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.veldafen.akoiheart.R;
import com.veldafen.akoiheart.model.UserBleDeviceInfo;

import java.util.ArrayList;

/**
 * A row per user showing the user's name. It keeps the list object it is given, so a caller that
 * changes that list in place only has to call notifyDataSetChanged.
 */
public class UserListAdapter extends RecyclerView.Adapter<UserListAdapter.ViewHolder> {

    public interface OnMyItemClickListener {
        void onItemClick(UserBleDeviceInfo item);

        void onItemLongClick(UserBleDeviceInfo item);
    }

    private ArrayList<UserBleDeviceInfo> mUserList;
    private OnMyItemClickListener mListener;

    public UserListAdapter(ArrayList<UserBleDeviceInfo> userList) {
        mUserList = userList;
    }

    public void setOnMyItemClickListener(OnMyItemClickListener listener) {
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_scanned_device, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Captured as final so both handlers report the user bound at this position; binding the
        // row again after the list changes replaces both handlers.
        final UserBleDeviceInfo item = mUserList.get(position);
        holder.tv_device_name.setText(item.getUserName());
        holder.tv_device_address.setVisibility(View.GONE);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) mListener.onItemClick(item);
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (mListener != null) mListener.onItemLongClick(item);
                // Returning true consumes the long press, so the ordinary click handler does not
                // fire as well.
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list yields zero rows, so onBindViewHolder never reads it.
        return mUserList == null ? 0 : mUserList.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tv_device_name, tv_device_address;

        ViewHolder(View itemView) {
            super(itemView);
            tv_device_name = itemView.findViewById(R.id.tv_device_name);
            tv_device_address = itemView.findViewById(R.id.tv_device_address);
        }
    }
}
