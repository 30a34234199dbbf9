/*
 * Shows a web page inside the app, loading the URL, title and background flags passed as Intent
 * extras. initView sets up the WebView: the page clients, the settings, and the back-key and
 * long-press listeners. initData reads the extras and loads the page. Microphone requests are
 * granted only to pages whose host matches SITE_HOST or the launch URL's host. Links with other
 * schemes are handed to other apps. Long-pressing an image saves it, and on Android 11 and below
 * it first asks for storage write permission through a confirm dialog.
 */
package com.selviro.ai.ui;

import android.Manifest;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.selviro.ai.R;
import com.selviro.ai.ui.base.BaseActivity;

import unnamed.ActivityWebBinding;
import unnamed.ConfirmDialog;
import unnamed.ImageDownloader;
import unnamed.Logger;
import unnamed.PermissionUtils;
import unnamed.PermissionHintDialog;
import unnamed.ResUtils;
import unnamed.StringUtils;
import unnamed.ThemeUtils;
import unnamed.ToastUtil;
import unnamed.WindowUtils;

public class WebActivity extends BaseActivity<ActivityWebBinding> {
    public static final String SCHEME_HTTP = "http";
    /**
     * Host matched exactly or as a parent domain when granting the microphone, and used to hide
     * page titles that contain it.
     */
    public static final String SITE_HOST = "ai.vendor.example";

    /**
     * Both dialogs are created once and reused; the show methods check isAdded so the same
     * fragment is never shown twice.
     */
    public final ConfirmDialog confirmDialog = new ConfirmDialog();
    public final PermissionHintDialog hintDialog = new PermissionHintDialog();

    /**
     * A non-empty title from the extras is fixed; when it is empty, titles reported by the page
     * fill the title bar instead.
     */
    public String pageTitle;
    public boolean isDayAndNight;
    public boolean isTransparentMode;

    @Override
    public void initData() {
        Intent intent = getIntent();
        pageTitle = intent.getStringExtra("title");
        isDayAndNight = intent.getBooleanExtra("is_day_and_night", false);
        isTransparentMode = intent.getBooleanExtra("is_transparent_mode", false);
        if (!StringUtils.isEmpty(pageTitle)) {
            binding.tvTitle.setText(pageTitle);
        }

        String url = intent.getStringExtra("url");
        // A missing or empty url leaves the WebView blank and the backgrounds unchanged.
        if (!StringUtils.isEmpty(url)) {
            Logger.d(TAG, "URL = " + url);
            // Transparent mode takes priority: with both flags true, the root gets the default
            // drawable and the WebView becomes transparent, so the day/night flag is ignored.
            if (isTransparentMode) {
                /* 透明模式 */
                binding.layoutRoot.setBackground(ResUtils.getDrawable(this, R.drawable.ai_bg_default));
                binding.webView.setBackgroundColor(Color.TRANSPARENT);
            } else {
                binding.layoutRoot.setBackground(null);
                if (isDayAndNight) {
                    binding.webView.setBackgroundColor(ThemeUtils.isDarkMode(this) ? Color.BLACK : Color.WHITE);
                } else {
                    binding.webView.setBackgroundColor(Color.WHITE);
                }
            }
            binding.webView.loadUrl(url);
        }
    }

    @Override
    public void initListener() {
        binding.btnBack.setOnClickListener((view) -> {
            // The back button first walks the page history and closes the activity only when there
            // is nothing to go back to.
            if (binding.webView.canGoBack()) {
                binding.webView.goBack();
            } else {
                finish();
            }
        });
    }

    @Override
    public void initView() {
        WindowUtils.setup(this);
        binding.webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(final PermissionRequest request) {
                String[] requestedResources = request.getResources();//获取请求的权限
                Uri origin = request.getOrigin();
                String host = origin == null ? null : origin.getHost();
                // The launch URL is read again from the Intent on every request rather than kept
                // in a field.
                String pageUrl = getIntent().getStringExtra("url");
                // Matches the exact host, any subdomain (x.ai.vendor.example), or the launch URL's
                // host; the leading dot keeps foo-ai.vendor.example from matching.
                boolean isSiteOrigin = host != null && (host.equals(SITE_HOST) || host.endsWith("." + SITE_HOST)
                        || (pageUrl != null && host.equals(Uri.parse(pageUrl).getHost())));
                // Only audio capture is ever granted, and only that resource even if the page also
                // asked for others; the loop stops at the first match.
                for (String res : requestedResources) {
                    if (isSiteOrigin && PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(res)) { //业务需要麦克风权限，若没有麦克风权限，将不执行request.grant()
                        request.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE});//同意授予麦克风权限
                        return;
                    }
                }
                // Requests that reach here get the default WebChromeClient handling, which denies
                // them.
                super.onPermissionRequest(request);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // A page title is shown only when no title came in the extras and the reported
                // title does not contain the site host.
                if (!title.contains(SITE_HOST) && StringUtils.isEmpty(pageTitle)) {
                    binding.tvTitle.setText(title);
                }
            }
        });
        binding.webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                String scheme = uri.getScheme();
                // contains("http") accepts both http and https; the super call returns false, so
                // the WebView loads the link itself.
                if (scheme != null && scheme.contains(SCHEME_HTTP)) {
                    return super.shouldOverrideUrlLoading(view, request);
                } else {
                    // Any other scheme opens through ACTION_VIEW in a new task. A failure, such as
                    // no app handling the scheme, is printed and ignored. Returning true stops the
                    // WebView from loading the link either way.
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return true;
                }
            }
        });
        WebSettings webSettings = binding.webView.getSettings();
        // Pages are always fetched from the network instead of the HTTP cache.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setJavaScriptEnabled(true); /* 启用JS */
        webSettings.setDomStorageEnabled(true); /* 启用localStorage */
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setUseWideViewPort(true); /* 使得页面自适应手机屏幕 */
        webSettings.setTextZoom(100); /* 文字不随系统字体缩放 */
        webSettings.setMediaPlaybackRequiresUserGesture(false); /* 允许无需用户手势自动播放媒体 */
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW); /* 允许加载Https与Http混合内容 */

        // Only the back key on ACTION_DOWN is consumed, and only while there is history; returning
        // false otherwise lets the activity's normal back handling close it.
        binding.webView.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                /* 防止按返回键直接退出当前app */
                if (keyCode == KeyEvent.KEYCODE_BACK && binding.webView.canGoBack()) {
                    binding.webView.goBack();
                    return true;
                } else {
                    return false;
                }
            }
            return false;
        });/* 捕获用户长按点击图片的事件 */
        // Long presses on anything other than an image, or on an image without an http(s) URL,
        // return false so the WebView handles them normally.
        binding.webView.setOnLongClickListener(view -> {
            WebView.HitTestResult result = binding.webView.getHitTestResult();
            if (result.getType() == WebView.HitTestResult.IMAGE_TYPE || result.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                String url = result.getExtra(); /* 获取图片url完整路径 */
                if (!StringUtils.isEmpty(url) && url.startsWith(SCHEME_HTTP)) {
                    Logger.i(TAG, "url " + url);
                    // True only when write permission is missing and the device runs API 30 or
                    // lower; on newer versions the download starts without asking.
                    boolean isPermanentlyDenied = !PermissionUtils.isGranted(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) && Build.VERSION.SDK_INT <= Build.VERSION_CODES.R; /* SDK_INT小于等于30表示Android11及以下 */

                    if (isPermanentlyDenied) {
                        showConfirmDialog(getString(R.string.ysai_storage_permission_write_prompt), new StorageGrantCallback(this, url));
                    } else {
                        downloadImage(url);
                    }
                    // Returning true consumes the long press so no default context action follows.
                    return true;
                }
            }
            return false;
        });
    }

    @Override
    public void onDestroy() {
        // Teardown order: blank the page and clear its history, detach the WebView from its
        // parent, then destroy it, because destroy is meant to be called only after removal from
        // the view hierarchy.
        binding.webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        binding.webView.clearHistory();
        ((ViewGroup) binding.webView.getParent()).removeView(binding.webView);
        binding.webView.destroy();
        super.onDestroy();
    }

    private void hideHintDialog() {
        if (!hintDialog.isAdded()) {
            return;
        }
        hintDialog.dismiss();
    }

    private void showHintDialog(String hintMsg) {
        if (hintDialog.isAdded()) {
            return;
        }
        hintDialog.setTitle(getString(R.string.ysai_permission_hint));
        hintDialog.setMessage(hintMsg);
        hintDialog.show(getSupportFragmentManager(), TAG);
    }

    /**
     * Only success is reported to the user with a toast; a failed download is only logged.
     */
    public final void downloadImage(String url) {
        ImageDownloader.download(this, url, (isSuccess, file) -> {
            Logger.i(TAG, "onDownloadFinished isSuccess " + isSuccess);
            if (isSuccess) {
                ToastUtil.show(WebActivity.this, getString(R.string.ysai_image_save_success_tip));
            }
        });
    }

    private void showConfirmDialog(String message, ConfirmDialog.ConfirmCallback listener) {
        if (confirmDialog.isAdded()) {
            return;
        }
        confirmDialog.setType(0);
        confirmDialog.setShowCancel(true);
        confirmDialog.setTitle(getString(R.string.ysai_tip));
        confirmDialog.setMessage(message);
        confirmDialog.setCallback(listener);
        confirmDialog.show(getSupportFragmentManager(), TAG);
    }

    /**
     * Inner class, so it calls the activity's private dialog and download methods directly. On
     * confirm it shows the hint, requests the permission, hides the hint in the result callback,
     * and downloads only if everything was granted. Cancelling does nothing, so the image is not
     * saved.
     */
    class StorageGrantCallback implements ConfirmDialog.ConfirmCallback {
        private final WebActivity activity;
        private final String url;

        public StorageGrantCallback(final WebActivity activity, final String url) {
            this.activity = activity;
            this.url = url;
        }

        @Override
        public void onConfirm() {
            showHintDialog(getString(R.string.ysai_storage_permission_write_prompt));
            PermissionUtils.with(activity).permissions(Manifest.permission.WRITE_EXTERNAL_STORAGE).request(((allGranted, grantedList, deniedList) -> {
                hideHintDialog();
                if (allGranted) {
                    downloadImage(url);
                }
            }));
        }

        @Override
        public void onCancel() {

        }

    }

    @Override
    public ActivityWebBinding createBinding() {
        // Supplies the view binding that BaseActivity exposes as binding.
        return ActivityWebBinding.inflate(getLayoutInflater());
    }

}
