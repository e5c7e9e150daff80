/*
 * Sign-up screen that loads the registration page in a WebView with JavaScript on. A
 * WebChromeClient feeds load progress into a ProgressBar. A WebViewClient shows that bar when a
 * page starts and hides it once the new page is drawn. Load errors appear as a short toast with
 * the WebView's description.
 */
package it.rendadex.android.login_signup;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import it.rendadex.android.R;

public class SignUpActivity extends AppCompatActivity {

    WebView webView;
    ProgressBar progressBar;
    @Override


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);
        progressBar = findViewById(R.id.progressBar);
        // Hidden at start; it becomes visible only when onPageStarted fires.
        progressBar.setVisibility(View.GONE);
        webView = findViewById(R.id.signup_webview);
        setupWebView();
    }

    private void setupWebView() {
        // The registration page needs JavaScript enabled to work in the WebView.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // newProgress runs from 0 to 100, which suits the bar's range if its max is 100.
                progressBar.setProgress(newProgress);
            }});
        final Activity activity = this;

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // The toast shows the WebView's own error text; the bar is not hidden on this
                // path.
                Toast.makeText(activity, "Oh no! " + description, Toast.LENGTH_SHORT).show();

            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Shown again for each page the WebView starts loading, including redirects and
                // links.
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageCommitVisible(WebView view, String url) {
                super.onPageCommitVisible(view, url);
                // Hidden once the new page's content is first drawn, which can come before the
                // load fully finishes.
                progressBar.setVisibility(View.GONE);
            }
        });

        // Loading starts only after both clients are set, so the first page's progress and errors
        // reach them.
        webView.loadUrl("https://company.example/city/");


    }
}
