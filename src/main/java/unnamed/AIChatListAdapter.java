/*
 * Shows a chat as a list of user and AI message rows, with both rendered as Markdown and AI rows
 * getting play and stop buttons. A list diff keyed on each item's sid decides whether a changed
 * row needs a full rebind or only a text refresh. positionMap links sids to list indexes so that
 * setItemPlaying and updateItemPlayState can find a row without a scan. When the map entry is
 * stale or missing, those methods scan the list instead. Button taps go to the listener held in
 * clickListener.
 */
package unnamed;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.selviro.ai.R;
import com.selviro.ai.data.AIChatListItem;

import io.noties.markwon.Markwon;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AIChatListAdapter extends ListAdapter<AIChatListItem, RecyclerView.ViewHolder> {
    public ItemClickListener clickListener;
    public static final String TAG = "rhc";
    public static final int VIEW_TYPE_USER = 1;
    public static final int VIEW_TYPE_AI = 2;
    public Markwon resourceHelper;
    /**
     * Maps each sid to its index in the current list. It is rebuilt only when the list size
     * changes, so an entry can point at a row that now holds another sid; each reader checks the
     * row's sid before trusting it.
     */
    public Map<String, Integer> positionMap = new HashMap<>();

    /**
     * Payload marking a row whose message text changed while its playing flag stayed the same, so
     * only the text view is re-rendered.
     */
    public static final String PAYLOAD_TEXT_ONLY = "text_only";



    public AIChatListAdapter(){
        super(new DiffUtil.ItemCallback<AIChatListItem>() {
            @Override
            public boolean areContentsTheSame(@NonNull AIChatListItem oldItem, @NonNull AIChatListItem newItem) {
                // Contents match only when both the message text and the playing flag match;
                // TextUtils.equals also treats two null messages as equal.
                return TextUtils.equals(oldItem.getMsg(), newItem.getMsg())
                        && oldItem.isPlaying() == newItem.isPlaying();
            }

            @Override
            public boolean areItemsTheSame(@NonNull AIChatListItem oldItem, @NonNull AIChatListItem newItem) {
                // Rows are the same item when their sids match; a null sid on the old item throws
                // a NullPointerException here.
                return oldItem.getSid().equals(newItem.getSid());
            }

            @Override
            public Object getChangePayload(@NonNull AIChatListItem oldItem, @NonNull AIChatListItem newItem) {
                boolean isContentSame  =TextUtils.equals(oldItem.getMsg(), newItem.getMsg());
                boolean isPlayingSame = oldItem.isPlaying() == newItem.isPlaying();

                // For example, a streamed reply growing from "Hel" to "Hello" with playing
                // unchanged gets the text-only payload, but a flip of the playing flag returns
                // null, which leads to a full bind so the buttons update.
                if(!isContentSame && isPlayingSame){// 内容不一样，但播放状态一样，走文本刷新
                    return PAYLOAD_TEXT_ONLY;
                }else {
                    return null;
                }
            }
        });
    }

    public static ItemClickListener getClickListener(AIChatListAdapter adapter) {
        return adapter.clickListener;
    }


    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List<Object> payloads) {

        // Only the first payload is checked. With the text-only payload, just the message view is
        // re-rendered and the buttons keep the visibility they were last bound with; any other
        // payload, or none, falls through to a full bind.
        if (!payloads.isEmpty() && PAYLOAD_TEXT_ONLY.equals(payloads.get(0))) {
            AIChatListItem item = getItem(position);

            if (holder instanceof AiViewHolder) {
                resourceHelper.setMarkdown(
                        ((AiViewHolder) holder).binding.messageText,
                        item.getMsg());
            } else if (holder instanceof UserViewHolder) {
                resourceHelper.setMarkdown(
                        ((UserViewHolder) holder).binding.messageText,
                        item.getMsg());
            }
        } else {
            onBindViewHolder(holder, position);
        }
    }


    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The casts below depend on onCreateViewHolder using the same view-type split, so both
        // methods must change together.
        int viewType = getItemViewType(position);
        AIChatListItem item = getItem(position);

        if (viewType == VIEW_TYPE_AI) {
            bindAiItem((AiViewHolder) holder, item);
        } else {
            bindUserItem((UserViewHolder) holder, item);
        }
    }


    @Override
    public void onCurrentListChanged(@NonNull List<AIChatListItem> previousList, @NonNull List<AIChatListItem> currentList) {
        super.onCurrentListChanged(previousList, currentList);

        // Null guards give a size of 0, so a first list of three items logs 0 against 3 and builds
        // the map.
        int previousSize = previousList == null ? 0 : previousList.size();
        int currentSize = currentList == null ? 0 : currentList.size();

        Logger.d(TAG,"onCurrentListChanged ----->previousSize:"+ previousSize + "currentSize:" + currentSize);

        // Appending a message, say 3 to 4 items, rebuilds the map; replacing an item with another
        // at the same size keeps the old map, and the lookups then fall back to a scan.
        if (previousSize != currentSize){
            rebuildPositionMap(currentList);
        }
    }

    @Override
    public int getItemViewType(int position) {
        AIChatListItem item = getItem(position);
        // Role 1 marks an AI row; every other role value, including unknown ones, is shown as a
        // user row.
        if (item.getRole() == 1) {
            return VIEW_TYPE_AI;
        } else {
            return VIEW_TYPE_USER;
        }
    }

    /**
     * 绑定AI项视图
     */
    public final void bindAiItem(AiViewHolder holder, AIChatListItem item) {
        AiItemBinding binding = holder.binding;

        // 设置头像
        binding.avatarView.setImageResource(R.drawable.ai_voice_assistant_avatar);

        // resourceHelper is created in onCreateViewHolder, which runs before any row is bound.
        resourceHelper.setMarkdown(binding.messageText, item.getMsg());

        // 根据播放状态控制按钮显示
        binding.stopButton.setVisibility(item.isPlaying() ? View.VISIBLE : View.INVISIBLE);
        binding.playButton.setVisibility(item.isPlaying() ? View.INVISIBLE : View.VISIBLE);

        // 播放按钮点击事件
        binding.playButton.setOnClickListener(new ClickAction() {
            @Override
            public void onClick() {
                // The listener field is read at tap time, so a listener set after binding still
                // receives taps, and a null one makes the tap do nothing.
                if (getClickListener(AIChatListAdapter.this)==null)return;
                // Passes the row's current item, or the bound item while no position is known.
                int pos = holder.getAdapterPosition();
                getClickListener(AIChatListAdapter.this).onPlayClick(pos == RecyclerView.NO_POSITION ? item : getItem(pos));
            }
        });

        // 停止按钮点击事件
        binding.stopButton.setOnClickListener(new ClickAction() {
            @Override
            public void onClick() {
                if (getClickListener(AIChatListAdapter.this)==null)return;
                int pos = holder.getAdapterPosition();
                getClickListener(AIChatListAdapter.this).onStopClick(pos == RecyclerView.NO_POSITION ? item : getItem(pos));
            }
        });
    }


    /**
     * 绑定用户项视图
     */
    public final void bindUserItem(UserViewHolder holder, AIChatListItem chatListItem) {

        UserItemBinding binding = holder.binding;

        // User rows have no buttons, so a full bind only renders the message text.
        resourceHelper.setMarkdown(binding.messageText, chatListItem.getMsg());

    }


    private void rebuildPositionMap(List<AIChatListItem> list) {
        // Clearing first keeps sids of removed items out of the map. With duplicate sids the later
        // index overwrites the earlier one, while the fallback scan finds the first.
        positionMap.clear();

        if (list == null || list.isEmpty()){
            return;
        }

        for (int i = 0; i < list.size(); i++){
            AIChatListItem item = list.get(i);
            positionMap.put(item.getSid(), i);
        }
    }

    /**
     * 设置 item 播放状态
     * @param itemId 消息的唯一id
     * @param isPlaying 是否是 播放
     */
    public void setItemPlaying(String itemId, boolean isPlaying) {

        if (TextUtils.isEmpty(itemId)){
            return;
        }

        // The list is read at call time, so the lookup sees the list the adapter shows now.
        List<AIChatListItem> list = getCurrentList();

        if (list == null || list.isEmpty()){
            return;
        }

        // A map position outside the list bounds, a missing entry, or a position whose row has
        // another sid falls back to a scan that takes the first row with a matching sid.
        Integer pos = positionMap.get(itemId);

        // 降级：如果哈希表没找到，用线性查找
        if (pos == null || pos < 0 || pos >= list.size() || !TextUtils.equals(list.get(pos).getSid(), itemId)) {
            Logger.d(TAG, "setItemPlaying ----->哈希表没有找到，降级使用线性查找");
            // Reset so that a scan with no match leaves pos null and no row is notified.
            pos = null;
            for (int i = 0; i < list.size(); i++) {
                if (TextUtils.equals(list.get(i).getSid(), itemId)) {
                    pos = i;
                    break;
                }
            }
        }

        if (pos != null && pos >= 0 && pos < list.size()) {
            AIChatListItem item = list.get(pos);
            // The item is changed in place, and notifyItemChanged without a payload leads to a
            // full bind, so the play and stop buttons switch.
            item.setPlaying(isPlaying);

            notifyItemChanged(pos);
        }

    }

    public void setClickListener(ItemClickListener listener) {
        this.clickListener = listener;
    }

    /**
     * 刷新 item 播放状态
     * @param itemId 消息的唯一id
     */
    public void updateItemPlayState(String itemId) {

        if (TextUtils.isEmpty(itemId)){
            return;
        }

        List<AIChatListItem> list = getCurrentList();

        if (list == null || list.isEmpty()){
            return;
        }

        // Same lookup as setItemPlaying, including the sid check and the fallback scan.
        Integer pos = positionMap.get(itemId);

        // 降级：如果哈希表没找到，用线性查找
        if (pos == null || pos < 0 || pos >= list.size() || !TextUtils.equals(list.get(pos).getSid(), itemId)) {
            Logger.d(TAG, "updateItemPlayState ----->哈希表没有找到，降级使用线性查找");
            pos = null;
            for (int i = 0; i < list.size(); i++) {
                if (TextUtils.equals(list.get(i).getSid(), itemId)) {
                    pos = i;
                    break;
                }
            }
        }

        if (pos != null && pos >= 0 && pos < list.size()) {
            // No data is changed here; the full rebind just shows the playing flag the item
            // already holds.
            notifyItemChanged(pos);
        }

    }

    // ==================== ViewHolder 类 ====================
    public static class UserViewHolder extends RecyclerView.ViewHolder {
        /**
         * Generated view binding for a user row; the holder keeps it so each bind reaches views
         * without findViewById.
         */
        public final UserItemBinding binding;

        public UserViewHolder(@NonNull UserItemBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }
    }

    /**
     * AI项 ViewHolder
     */
    public static class AiViewHolder extends RecyclerView.ViewHolder {

        public final AiItemBinding binding;

        public AiViewHolder(@NonNull AiItemBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }
    }

    /**
     * 按钮点击回调接口
     */
    public interface ItemClickListener {
        /**
         * 播放按钮点击事件
         * @param item 当前项数据
         */
        void onPlayClick(AIChatListItem item);

        /**
         * 停止按钮点击事件
         * @param item 当前项数据
         */
        void onStopClick(AIChatListItem item);
    }


    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Created once from the first parent's context unless assigned earlier, then reused for
        // every bind.
        if (resourceHelper == null){
            resourceHelper = Markwon.create(parent.getContext());
        }

        // View type 2 gets an AI layout; any other type, including 1, gets a user layout.
        if (viewType == VIEW_TYPE_AI) {
            AiItemBinding binding = AiItemBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);
            return new AIChatListAdapter.AiViewHolder(binding);
        } else { // 使用 else 包含其他所有类型
            UserItemBinding binding = UserItemBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);
            return new AIChatListAdapter.UserViewHolder(binding);
        }

    }
}
