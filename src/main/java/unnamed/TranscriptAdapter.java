/*
 * Feeds transcript rows to a RecyclerView through ListAdapter. ListAdapter diffs each submitted
 * list against the previous one and rebinds only rows whose id matches but whose text changed.
 * Each bind sets both texts and aligns the row by the speaker's role.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.selviro.ai.R;
import com.selviro.ai.data.ChatListItem;

/**
 * Rows of a call translation transcript: what was said and its translation; the other party's
 * utterances are set off by gravity end.
 */
public class TranscriptAdapter extends ListAdapter<ChatListItem, TranscriptAdapter.Holder> {

    public TranscriptAdapter() {
        super(new DiffUtil.ItemCallback<ChatListItem>() {
            @Override
            public boolean areItemsTheSame(@NonNull ChatListItem a, @NonNull ChatListItem b) {
                // Items without an id never match, so they are removed and reinserted instead of
                // updated in place.
                return a.getId() != null && a.getId().equals(b.getId());
            }

            @Override
            public boolean areContentsTheSame(@NonNull ChatListItem a, @NonNull ChatListItem b) {
                // Only the two texts are compared, so a change of role alone does not trigger a
                // rebind.
                return StringUtils.isSame(a.getSrc(), b.getSrc()) && StringUtils.isSame(a.getTrans(), b.getTrans());
            }
        });
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.ai_item_call_transcript, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        ChatListItem item = getItem(position);
        holder.src.setText(item.getSrc());
        holder.trans.setText(item.getTrans());
        // Any role other than ROLE_OTHER, null included, aligns to the start. Gravity is set on
        // every bind because a recycled view keeps the previous row's alignment. The cast needs
        // the row layout's root to be a LinearLayout.
        int gravity = CallTranslationViewModel.ROLE_OTHER.equals(item.getRole()) ? android.view.Gravity.END : android.view.Gravity.START;
        ((android.widget.LinearLayout) holder.itemView).setGravity(gravity);
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView src;
        final TextView trans;

        Holder(View view) {
            super(view);
            src = view.findViewById(R.id.tv_call_src);
            trans = view.findViewById(R.id.tv_call_trans);
        }
    }
}
