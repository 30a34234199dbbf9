package com.selviro.ai.ui;

import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.selviro.ai.R;
import com.selviro.ai.data.TranslateData;

import unnamed.AppSettings;
import unnamed.LanguageHelper;
import unnamed.OverseaTranslateModel;
import unnamed.ToastUtil;
import unnamed.TranslateModelImpl;
import unnamed.Translator;

/**
 * Text machine translation screen, opened from the homes and FeatureAi.startMachineTranslation.
 * The typed text goes from the default language to the fallback language (LanguageHelper) through
 * the Translator of the engine in use (Microsoft Translator, else iFlytek ITS); the translation is
 * shown below. An empty text is refused with a toast.
 */
public class MachineTranslationActivity extends AppCompatActivity {

    public static final String TAG = "MachineTranslation";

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
        inputText = new EditText(this);
        inputText.setHint(R.string.ysai_machine_translation_hint);
        translateButton = new Button(this);
        translateButton.setText(R.string.ysai_machine_translation);
        resultText = new TextView(this);
        root.addView(inputText);
        root.addView(translateButton);
        root.addView(resultText);
        setContentView(root);

        srcLang = LanguageHelper.getDefaultLanguage();
        outLang = LanguageHelper.getFallbackLanguage();
        translator = AppSettings.getInstance().isUseMicrosoftTranslation() ? new TranslateModelImpl() : new OverseaTranslateModel();
        translator.initialize();
        translator.setErrorListener((Translator.Listener<com.selviro.ai.data.ErrorMsg>) error -> runOnUiThread(() -> {
            translateButton.setEnabled(true);
            ToastUtil.show(this, getString(R.string.ysai_machine_translation_failed));
        }));
        translateButton.setOnClickListener(v -> translateInput());
    }

    public void translateInput() {
        String text = inputText.getText().toString().trim();
        if (text.isEmpty()) {
            ToastUtil.show(this, getString(R.string.ysai_machine_translation_hint));
            return;
        }
        translateButton.setEnabled(false);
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
        translator.release();
        super.onDestroy();
    }
}
