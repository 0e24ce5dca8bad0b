/*
 * Shows a list of TargetModel items in a RecyclerView, one row per item with an icon, a title and
 * an input field. The adapter keeps no data of its own. It reads the list it was given and passes
 * each row's EditText to the listener twice: defaultData at bind time, so the host decides what
 * the field shows, and itemClick when the field is tapped.
 */
package com.cydezo.common.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obbetia.connect.healthmanager.core.json.TargetModel;
import com.cydezo.common.utility.helperClass.callbacks.CommonAdapterListenerInterface;

import de.elmetix.healthcoach.R;

import java.util.ArrayList;

public class TargetListAdapter extends RecyclerView.Adapter<TargetListAdapter.ViewHolder> {
    Context context;
    /**
     * Held by reference rather than copied, and getItemCount reads its size on every call, so a
     * caller that changes this list must notify the adapter.
     */
    ArrayList<TargetModel> targetModelArrayList;
    CommonAdapterListenerInterface commonAdapterListenerInterface;
    public TargetListAdapter(Context context, ArrayList<TargetModel> targetModelArrayList,CommonAdapterListenerInterface commonAdapterListenerInterface) {
        this.context = context;
        this.targetModelArrayList = targetModelArrayList;
        this.commonAdapterListenerInterface = commonAdapterListenerInterface;
    }

    @Override
    public TargetListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
          return new ViewHolder( LayoutInflater.from(context).inflate(R.layout.layout_list_mytarget, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final TargetModel  targetModel = targetModelArrayList.get(position);
        // getIcon is passed straight to setImageResource, so it has to hold a drawable resource
        // id.
        holder.ivCategoryImage.setImageResource(targetModel.getIcon());
        holder.tvTargetTitle.setText(targetModel.getGoalTitle());
        commonAdapterListenerInterface.defaultData(position,holder.etAddDataTarget);

        // A new listener is set on every bind and replaces the one left from the row's previous
        // item. getAdapterPosition is read at click time, so a row that moved after binding
        // reports its current index, and it can be -1 (NO_POSITION) while the list is being
        // updated.
        holder.etAddDataTarget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commonAdapterListenerInterface.itemClick(holder.getAdapterPosition(),holder.etAddDataTarget);
            }
        });

    }

    @Override
    public int getItemCount() {
        return targetModelArrayList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvTargetTitle;
        ImageView ivCategoryImage;
        EditText etAddDataTarget;
        public ViewHolder(View itemView) {
            super(itemView);
            tvTargetTitle = itemView.findViewById(R.id.tvTargetTitle);
            ivCategoryImage = itemView.findViewById(R.id.ivCategoryImage);
            etAddDataTarget = itemView.findViewById(R.id.etAddDataTarget);
        }
    }
    /**
     * There is no bounds check, so an index outside 0..size-1 throws from ArrayList.get.
     */
    public TargetModel getItem(int position){
        return targetModelArrayList.get(position);
    }
}
