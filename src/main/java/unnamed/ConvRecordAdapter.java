package unnamed;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.selviro.ai.R;
import com.selviro.ai.data.ChatListItem;

import java.util.ArrayList;
import java.util.List;

/**
 * One half of the face-to-face screen. Both halves get the same records; setLanguage gives the
 * language of the person across. A record spoken in that language is shown as its translation on
 * the start side, the half owner's own sentences as spoken on the end side, so each half reads in
 * its owner's language.
 */
public class ConvRecordAdapter extends RecyclerView.Adapter<ConvRecordAdapter.Holder> {

    private final List<ChatListItem> items = new ArrayList<>();
    private String language;

    public void setData(List<ChatListItem> list) {
        items.clear();
        if (list != null) {
            items.addAll(list);
        }
        notifyDataSetChanged();
    }

    /** The language of the other side. */
    public void setLanguage(String language) {
        this.language = language;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.ai_item_conv_record, parent, false);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        ChatListItem item = items.get(position);
        boolean fromOtherSide = language != null && language.equals(item.getSrcLang());
        if (fromOtherSide) {
            String trans = item.getTrans();
            holder.text.setText(trans == null || trans.isEmpty() ? "…" : trans);
            holder.text.setBackgroundResource(R.drawable.ai_bg_conv_other);
            ((LinearLayout) holder.itemView).setGravity(Gravity.START);
        } else {
            holder.text.setText(item.getSrc());
            holder.text.setBackgroundResource(R.drawable.ai_bg_conv_own);
            ((LinearLayout) holder.itemView).setGravity(Gravity.END);
        }
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView text;

        Holder(View itemView) {
            super(itemView);
            text = itemView.findViewById(R.id.tv_conv_text);
        }
    }
}
