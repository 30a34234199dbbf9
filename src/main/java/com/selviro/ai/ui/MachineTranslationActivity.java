/*
 * Builds its whole layout in code, restores the last language pair and creates one Translator that
 * lives until onDestroy releases it. Every language change, by picker or swap, goes through
 * setLanguages, which updates the fields, the labels and the stored pair together. A translation
 * disables the button until the result or error callback, moved to the UI thread, enables it
 * again.
 */
package com.selviro.ai.ui;

import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.selviro.ai.R;
import com.selviro.ai.data.TranslateData;

import java.util.List;

import unnamed.AppSettings;
import unnamed.LanguageEntry;
import unnamed.LanguageHelper;
import unnamed.LanguageSelectDialog;
import unnamed.OverseaTranslateModel;
import unnamed.PrefsCache;
import unnamed.ToastUtil;
import unnamed.TranslateModelImpl;
import unnamed.Translator;

/**
 * Text machine translation screen, opened from the homes and FeatureAi.startMachineTranslation.
 * The typed text goes from the source to the target language through the Translator of the engine
 * in use (Microsoft Translator, else iFlytek ITS); the translation is shown below. An empty text is
 * refused with a toast. The user picks both languages with the module's language picker (or swaps
 * them); the pair is stored under "mt_lang_in"/"mt_lang_out" (by default LanguageHelper's default
 * and fallback languages).
 */
public class MachineTranslationActivity extends AppCompatActivity {

    public static final String TAG = "MachineTranslation";

    public TextView srcLangView;
    public ImageView swapView;
    public TextView outLangView;
    public EditText inputText;
    public Button translateButton;
    public TextView resultText;
    public Translator translator;
    public String srcLang;
    public String outLang;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.ysai_machine_translation);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(48, 48, 48, 48);
        LinearLayout languages = new LinearLayout(this);
        srcLangView = new TextView(this);
        swapView = new ImageView(this);
        swapView.setImageResource(android.R.drawable.ic_popup_sync);
        outLangView = new TextView(this);
        languages.addView(srcLangView);
        languages.addView(swapView);
        languages.addView(outLangView);
        root.addView(languages);
        inputText = new EditText(this);
        inputText.setHint(R.string.ysai_machine_translation_hint);
        translateButton = new Button(this);
        translateButton.setText(R.string.ysai_machine_translation);
        resultText = new TextView(this);
        root.addView(inputText);
        root.addView(translateButton);
        root.addView(resultText);
        setContentView(root);

        // setLanguages also writes the pair back, so the defaults are stored the first time the
        // screen opens.
        setLanguages(PrefsCache.getInstance().getString("mt_lang_in", LanguageHelper.getDefaultLanguage()),
                PrefsCache.getInstance().getString("mt_lang_out", LanguageHelper.getFallbackLanguage()));
        srcLangView.setOnClickListener(v -> pickLanguage(true));
        outLangView.setOnClickListener(v -> pickLanguage(false));
        // Passes the current pair reversed: English to Chinese becomes Chinese to English, and the
        // new pair is stored.
        swapView.setOnClickListener(v -> setLanguages(outLang, srcLang));
        // The engine is chosen once per screen; a settings change takes effect the next time the
        // screen opens.
        translator = AppSettings.getInstance().isUseMicrosoftTranslation() ? new TranslateModelImpl() : new OverseaTranslateModel();
        translator.initialize();
        // Errors enable the button again, since it would otherwise stay disabled after a failed
        // request.
        translator.setErrorListener((Translator.Listener<com.selviro.ai.data.ErrorMsg>) error -> runOnUiThread(() -> {
            translateButton.setEnabled(true);
            ToastUtil.show(this, getString(R.string.ysai_machine_translation_failed));
        }));
        translateButton.setOnClickListener(v -> translateInput());
    }

    /** Opens the language picker for the source (or target) language, the current one marked. */
    private void pickLanguage(boolean source) {
        LanguageSelectDialog dialog = LanguageSelectDialog.newInstance();
        List<LanguageEntry> list = LanguageHelper.getLanguagesForTranslation();
        for (LanguageEntry entry : list) {
            // Each entry is set true or false, so only the current code is marked.
            entry.setSelected(entry.getCode().equals(source ? srcLang : outLang));
        }
        dialog.setLanguages(list);
        // Only the picked side changes: choosing French as the target while the pair is English to
        // Chinese gives English to French.
        dialog.setListener(entry -> setLanguages(source ? entry.getCode() : srcLang, source ? outLang : entry.getCode()));
        dialog.show(getSupportFragmentManager(), "LanguageSelectorBottomSheet");
    }

    /** Shows the pair and stores it. */
    private void setLanguages(String in, String out) {
        srcLang = in;
        outLang = out;
        PrefsCache.getInstance().putString("mt_lang_in", in);
        PrefsCache.getInstance().putString("mt_lang_out", out);
        srcLangView.setText(LanguageHelper.getLanguageName(this, in));
        outLangView.setText(LanguageHelper.getLanguageName(this, out));
    }

    public void translateInput() {
        String text = inputText.getText().toString().trim();
        // Checked after trimming, so spaces alone are refused; the hint doubles as the toast text.
        if (text.isEmpty()) {
            ToastUtil.show(this, getString(R.string.ysai_machine_translation_hint));
            return;
        }
        // Disabled so that a second tap cannot start another request before this one answers.
        translateButton.setEnabled(false);
        // The callback hops to the UI thread before it touches any view, and a null result counts
        // as a failure.
        translator.translate(TAG, srcLang, outLang, text, (Translator.Listener<TranslateData>) data -> runOnUiThread(() -> {
            translateButton.setEnabled(true);
            if (data == null) {
                ToastUtil.show(this, getString(R.string.ysai_machine_translation_failed));
                return;
            }
            resultText.setText(data.getOutText());
        }));
    }

    @Override
    protected void onDestroy() {
        // Pairs with the initialize call in onCreate.
        translator.release();
        super.onDestroy();
    }
}
