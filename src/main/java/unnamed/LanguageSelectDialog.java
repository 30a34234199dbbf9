/*
 * Bottom-sheet dialog for choosing a language, with suggestions and a searchable full list.
 * onViewCreated builds two LanguageAdapters: the suggestions live inside a header view that is the
 * first item of a ConcatAdapter, ahead of the full list. buildSuggestions reads the list given to
 * setLanguages, so setLanguages and setListener belong before the view is created. Typing filters
 * the full list and hides the header; tapping an item or confirming notifies the listener and
 * dismisses.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.selviro.ai.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LanguageSelectDialog extends BottomSheetDialogFragment {
	/**
	 * Tags containing a hyphen must match an entry exactly; bare tags match any entry they prefix.
	 * Example: "zh" matches via "zh-CN", while "fr-CA" matches nothing.
	 */
	public static final List<String> supportedLocales = Arrays.asList("cn",
			"zh-CN",
			"en-US",
			"de-DE",
			"fr-FR",
			"ja-JP",
			"ko-KR",
			"ru-RU",
			"ar-SA",
			"es-ES",
			"pt-BR",
			"hi-IN");
	public LanguageDialogBinding binding;
	public LanguageHeaderBinding searchBinding;

	public List<LanguageEntry> languages;
	public List<LanguageEntry> suggestions;

	public LanguageAdapter suggestedAdapter;
	public LanguageAdapter allAdapter;

	public ConcatAdapter concatAdapter;
	public HeaderAdapter headerAdapter;

	public OnLanguageSelectedListener listener;

	public LanguageEntry selected; // Currently selected language

	public static LanguageSelectDialog newInstance() {
		return new LanguageSelectDialog();
	}

	/**
	 * An empty keyword restores the header and both lists from copies. Otherwise the header is
	 * hidden and the full list keeps languages whose localized name contains the keyword, ignoring
	 * case in the default locale; the suggested adapter is left as is, being hidden with the
	 * header.
	 */
	public final void filter(String keyword) {
		if (StringUtils.isEmpty (keyword)) {
			headerAdapter.setVisible (true);
			suggestedAdapter.setItems (new ArrayList<> (suggestions));
			allAdapter.setItems (new ArrayList<> (languages));
		} else {
			headerAdapter.setVisible (false);
			List<LanguageEntry> filtered = new ArrayList<> ();
			for (LanguageEntry language : languages) {
				if (getString (language.getNameRes ())
						.toLowerCase ()
						.contains (keyword.toLowerCase ())) {
					filtered.add (language);
				}
			}
			allAdapter.setItems (filtered);
		}
	}

	/**
	 * Selecting notifies and dismisses at once, with no need for the confirm button.
	 */
	public final void onItemSelected(LanguageEntry language) {
		selected = language;
		if (listener != null) {
			listener.onLanguageSelected (language);
		}
		dismiss ();
	}

	/**
	 * Only read by buildSuggestions in onViewCreated and by filter; a list set later does not
	 * rebuild the suggestions.
	 */
	public void setLanguages(List<LanguageEntry> languages) {
		this.languages = languages;
	}

	public void setListener(OnLanguageSelectedListener listener) {
		this.listener = listener;
	}

	/**
	 * A null list becomes empty. The last entry reporting isSelected becomes selected, and entries
	 * without a tag are skipped. Adapters get copies, so they never share a list with these
	 * fields.
	 */
	public final void buildSuggestions() {
		if (languages == null) {
			languages = new ArrayList<> ();
		}

		suggestions = new ArrayList<> ();

		// Collect the languages that match one of the supported locales
		for (LanguageEntry lang : languages) {
			if (lang.isSelected ()) {
				selected = lang;
			}

			String tag = lang.getTag ();
			if (tag == null) {
				continue;
			}

			if (tag.contains ("-")) {
				// Check if the tag is in the supported locales
				if (supportedLocales.contains (tag)) {
					suggestions.add (lang);
				}
			} else {
				// Check if a supported locale starts with the tag
				boolean contains = supportedLocales.stream ()
						.anyMatch (s -> s.startsWith (tag));
				if (contains) {
					suggestions.add (lang);
				}
			}
		}

		suggestedAdapter.setItems (new ArrayList<> (suggestions));
		allAdapter.setItems (new ArrayList<> (languages));
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate (savedInstanceState);
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog (savedInstanceState);
		// The sheet is looked up after show, when the design_bottom_sheet view exists; it starts
		// collapsed and sized to its content, hideable, with a transparent background.
		dialog.setOnShowListener (di -> {
			FrameLayout bottomSheet = ((BottomSheetDialog) di).findViewById (R.id.design_bottom_sheet);
			if (bottomSheet != null) {
				// 获取 BottomSheetBehavior
				BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from (bottomSheet);
				behavior.setFitToContents (true);
				// 设置初始状态为折叠
				behavior.setState (BottomSheetBehavior.STATE_COLLAPSED);
				behavior.setHideable (true);
				// 设置背景透明
				bottomSheet.setBackgroundColor (Color.TRANSPARENT);
			}
		});
		return dialog;
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater,
	                         @Nullable ViewGroup container,
	                         @Nullable Bundle savedInstanceState) {
		binding = LanguageDialogBinding.inflate (inflater, container, false);
		return binding.getRoot ();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView ();
		// Both bindings are cleared so the destroyed view hierarchy is not retained.
		binding = null;
		searchBinding = null;
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated (view, savedInstanceState);

		// Bind events
		binding.closeButton.setOnClickListener (v -> dismiss ());

		// Header with the suggested languages
		searchBinding = LanguageHeaderBinding.inflate (getLayoutInflater (), null, false);
		// Adapter
		suggestedAdapter = new LanguageAdapter ();
		allAdapter = new LanguageAdapter ();
		// Suggested
		searchBinding.suggestedList.setLayoutManager (new LinearLayoutManager (requireContext ()));
		searchBinding.suggestedList.setAdapter (suggestedAdapter);
		// Placing the header first makes the suggestions scroll together with the full list.
		concatAdapter = new ConcatAdapter (headerAdapter = new HeaderAdapter (searchBinding.getRoot ()),
				allAdapter);
		// Full list
		binding.languageList.setLayoutManager (new LinearLayoutManager (requireContext ()));
		binding.languageList.setAdapter (concatAdapter);

		suggestedAdapter.setOnItemClickListener (this::onItemSelected);
		allAdapter.setOnItemClickListener (this::onItemSelected);

		// Bottom button
		binding.confirmButton.setOnClickListener (v -> {
			// Confirming without any selection just dismisses; selected may come from an entry's
			// isSelected flag.
			if (listener != null && selected != null) {
				listener.onLanguageSelected (selected);
			}
			dismiss ();
		});

		// Runs after both adapters exist, because it sets their items.
		buildSuggestions ();

		// Search bar
		binding.clearButton.setVisibility (View.GONE);
		binding.clearButton.setOnClickListener (v -> binding.searchInput.setText (""));

		binding.searchInput.addTextChangedListener (new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence charSequence,
			                          int start,
			                          int before,
			                          int count) {
				// Trimmed text is filtered, so whitespace alone shows everything, while the clear
				// button follows the raw length and appears for whitespace.
				String input = charSequence.toString ()
						.stripLeading ()
						.stripTrailing ();
				filter (input);
				binding.clearButton.setVisibility (charSequence.length () > 0 ? View.VISIBLE : View.GONE);
			}

			@Override
			public void afterTextChanged(Editable editable) {

			}
		});
		// Focus
		binding.searchInput.setOnFocusChangeListener ((v, hasFocus) -> {
			if (hasFocus) {
				// Expand BottomSheet
				Dialog dialog = getDialog ();
				if (dialog != null) {
					FrameLayout bottomSheet = dialog.findViewById (R.id.design_bottom_sheet);
					if (bottomSheet != null) {
						BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from (bottomSheet);
						behavior.setState (BottomSheetBehavior.STATE_EXPANDED);
					}
				}
			}
		});
		binding.searchInput.setOnClickListener (v -> {
			// Expand BottomSheet
			Dialog dialog = getDialog ();
			if (dialog != null) {
				FrameLayout bottomSheet = dialog.findViewById (R.id.design_bottom_sheet);
				if (bottomSheet != null) {
					BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from (bottomSheet);
					behavior.setState (BottomSheetBehavior.STATE_EXPANDED);
				}
			}
		});
	}

	/**
	 * Shows one fixed view as zero or one items, reporting an insert or removal at position 0 when
	 * toggled.
	 */
	public static class HeaderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		public final View headerView;
		public       boolean shown = true;

		public HeaderAdapter(View headerView) {
			this.headerView = headerView;
			this.headerView.setLayoutParams (new RecyclerView.LayoutParams (RecyclerView.LayoutParams.MATCH_PARENT,
					RecyclerView.LayoutParams.WRAP_CONTENT));
		}

		public void setVisible(boolean show) {
			// Notifies only on an actual change, keeping the reported count consistent with
			// getItemCount.
			if (shown != show) {
				shown = show;
				if (show) {
					notifyItemInserted (0);
				} else {
					notifyItemRemoved (0);
				}
			}
		}

		@Override
		public int getItemCount() {
			return shown ? 1 : 0;
		}

		/**
		 * Nothing to bind; the header's content is driven through searchBinding.
		 */
		@Override
		public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int i) {

		}

		@NonNull
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
			// A view can have only one parent, so the header is detached before being wrapped
			// again when a new holder is requested.
			if (headerView.getParent () != null) {
				((ViewGroup) headerView.getParent ()).removeView (headerView);
			}
			return new RecyclerView.ViewHolder(this.headerView) {
			};
		}
	}

	public interface OnLanguageSelectedListener {
		void onLanguageSelected(LanguageEntry language);
	}
}
